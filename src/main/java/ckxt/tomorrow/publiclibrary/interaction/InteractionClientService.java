/*
 * Student side of the interaction link. joinInteraction opens a TCP socket to the teacher on PORT,
 * sends a join line and starts a reader thread. Every outgoing write runs on the single writer
 * thread. Each line is one JSON object tagged by "type", and receive turns incoming lines into
 * history entries and broadcasts. mConnection is the shared current link: isInteracting and
 * sendPackage read it, and the reader thread clears it when the socket ends. Listener results
 * always come back on the main thread through deliver.
 */
package ckxt.tomorrow.publiclibrary.interaction;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import ckxt.tomorrow.publiclibrary.common.DataDictionary;
import ckxt.tomorrow.publiclibrary.entity.AccountEntity;
import ckxt.tomorrow.publiclibrary.interaction.iapackage.ActionControlMsg;
import ckxt.tomorrow.publiclibrary.interaction.iapackage.LockScreenMsg;
import ckxt.tomorrow.publiclibrary.interaction.iapackage.PictureMsg;
import ckxt.tomorrow.publiclibrary.interaction.iapackage.QuestionAnsMsg;
import ckxt.tomorrow.publiclibrary.interaction.iapackage.QuestionMsg;
import ckxt.tomorrow.publiclibrary.interaction.iapackage.WelcomeToJoinMsg;

/**
 * 学生端互动服务：通过 TCP 连接教师端，每行一个 JSON 消息，"type" 标明消息种类
 */
public class InteractionClientService extends InteractionService {

	public static final int PORT = 9527;
	/**
	 * In milliseconds; used both as the connect timeout and as the read timeout set while leaving.
	 */
	private static final int TIMEOUT = 3000;

	/**
	 * One daemon thread runs joins, leaves and sends in the order they were submitted.
	 */
	private final ExecutorService mWriter = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "InteractionWriter");
			thread.setDaemon(true);
			return thread;
		}
	});
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final Gson mGson = new Gson();
	/**
	 * Volatile because the writer, reader and main threads all read it. Only the reader thread's
	 * exit sets it back to null.
	 */
	private volatile Connection mConnection;

	/**
	 * 加入互动：连接教师端并发送学生信息，结果在主线程回调
	 */
	public void joinInteraction(final String address, final OnResultListener listener) {
		mWriter.execute(new Runnable() {
			@Override
			public void run() {
				String error = null;
				try {
					Socket socket = new Socket();
					// Blocks up to TIMEOUT for the TCP connect. A failure lands in the catch and
					// is reported to the listener.
					socket.connect(new InetSocketAddress(address, PORT), TIMEOUT);
					Connection connection = new Connection(socket);
					AccountEntity account = DataDictionary.singleton.getAccount();
					JsonObject join = new JsonObject();
					join.addProperty("type", "join");
					// If getAccount returns null, the NullPointerException here is caught and
					// reported as the error.
					join.addProperty("userid", account.userid);
					join.addProperty("name", account.name);
					connection.write(join);
					// Published only after the join line has been written, so isInteracting stays
					// false until then.
					mConnection = connection;
					Thread reader = new Thread(connection, "InteractionReader");
					reader.setDaemon(true);
					reader.start();
				} catch (Exception e) {
					error = e.getMessage() != null ? e.getMessage() : e.toString();
				}
				deliver(listener, error);
			}
		});
	}

	/**
	 * 主动退出互动：通知教师端，教师端回复 close 后连接关闭
	 */
	public void leaveInteraction() {
		// Reads the field once, so the null check and the queued task use the same connection even
		// if the reader clears mConnection in between.
		final Connection connection = mConnection;
		if (connection == null)
			return;
		// Set at once, before the leave line is queued, so isInteracting turns false immediately
		// and the reader later broadcasts when it exits.
		connection.mLeaving = true;
		mWriter.execute(new Runnable() {
			@Override
			public void run() {
				JsonObject leave = new JsonObject();
				leave.addProperty("type", "leave");
				try {
					// Bounds the reader's wait for the teacher's close reply. A read timeout
					// throws into run's catch, which closes the socket.
					connection.mSocket.setSoTimeout(TIMEOUT);
					connection.write(leave);
				} catch (IOException e) {
					// If the leave line cannot be written, the socket is closed directly, which
					// also ends the reader thread.
					connection.close();
				}
			}
		});
	}

	@Override
	public boolean isInteracting() {
		Connection connection = mConnection;
		return connection != null && !connection.mLeaving && !connection.mClosed;
	}

	@Override
	public void sendPackage(final Object msg, final OnResultListener listener) {
		// Captured at call time, not when the writer thread runs the task.
		final Connection connection = mConnection;
		mWriter.execute(new Runnable() {
			@Override
			public void run() {
				String error = null;
				try {
					if (connection == null || connection.mClosed)
						throw new IOException("未加入互动");
					JsonObject json = mGson.toJsonTree(msg).getAsJsonObject();
					// Answers go out with type "answer". Any other message is tagged with its
					// simple class name; for example, a LockScreenMsg is tagged "LockScreenMsg".
					json.addProperty("type", msg instanceof QuestionAnsMsg ? "answer" : msg.getClass().getSimpleName());
					connection.write(json);
					// Only answers are recorded, keyed by question id, and only after the write
					// has succeeded.
					if (msg instanceof QuestionAnsMsg)
						addHistory(HistoryType.send, ((QuestionAnsMsg) msg).mQuestionId, msg);
				} catch (Exception e) {
					error = e.getMessage() != null ? e.getMessage() : e.toString();
				}
				deliver(listener, error);
			}
		});
	}

	private void deliver(final OnResultListener listener, final String error) {
		if (listener == null)
			return;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (error == null)
					listener.onSuccess();
				else
					listener.onFailed(error);
			}
		});
	}

	/**
	 * 把收到的一条消息记入历史并转成广播
	 */
	private void receive(Connection connection, String line) {
		// Runs on the reader thread. A malformed line or a missing "type" throws into run's catch,
		// which ends the loop and the connection.
		JsonObject json = JsonParser.parseString(line).getAsJsonObject();
		String type = json.get("type").getAsString();
		Intent intent;
		if (type.equals("question")) {
			QuestionMsg msg = mGson.fromJson(json, QuestionMsg.class);
			addHistory(HistoryType.receive, msg.mId, msg);
			intent = new Intent(BROADCAST_RECEIVE_QUESTION).putExtra("id", msg.mId);
		} else if (type.equals("picture")) {
			int id = json.get("id").getAsInt();
			addHistory(HistoryType.receive, id, mGson.fromJson(json, PictureMsg.class));
			intent = new Intent(BROADCAST_RECEIVE_PICTURE).putExtra("id", id);
		} else if (type.equals("lock")) {
			intent = new Intent(BROADCAST_ACTION_LOCK).putExtra("msg", mGson.fromJson(json, LockScreenMsg.class));
		} else if (type.equals("control")) {
			intent = new Intent(BROADCAST_ACTION_CONTROL).putExtra("msg", mGson.fromJson(json, ActionControlMsg.class));
		} else if (type.equals("welcome")) {
			intent = new Intent(BROADCAST_WELCOME).putExtra("msg", mGson.fromJson(json, WelcomeToJoinMsg.class));
		} else if (type.equals("close")) {
			// 教师端结束互动（或回复学生的主动退出）
			connection.mClosed = true;
			// Closing the socket makes readLine fail, so the reader loop ends and run's cleanup
			// runs. Because mClosed is already true, that cleanup sends a disconnect broadcast
			// only if mLeaving is set.
			connection.close();
			intent = new Intent(BROADCAST_DISCONNECT);
		} else {
			return;
		}
		sendBroadcast(intent);
	}

	/**
	 * One socket link: the writer thread uses the synchronized write method, and run is the reader
	 * loop.
	 */
	private class Connection implements Runnable {
		final Socket mSocket;
		final Writer mOut;
		volatile boolean mLeaving;
		volatile boolean mClosed;

		Connection(Socket socket) throws IOException {
			mSocket = socket;
			mOut = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
		}

		/**
		 * Synchronized and newline-terminated, so each JSON object goes out as one whole line and
		 * is flushed at once.
		 */
		synchronized void write(JsonObject json) throws IOException {
			mOut.write(json.toString() + "\n");
			mOut.flush();
		}

		void close() {
			try {
				mSocket.close();
			} catch (IOException e) {
			}
		}

		@Override
		public void run() {
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(mSocket.getInputStream(), "UTF-8"));
				String line;
				while ((line = in.readLine()) != null) {
					if (line.trim().length() > 0)
						receive(this, line);
				}
			} catch (Exception e) {
			}
			close();
			// Cleared only if it is still the current connection, so a newer connection from a
			// later join is not wiped.
			if (mConnection == this)
				mConnection = null;
			// 连接断开时广播；教师端的 close 已广播过，主动退出时再广播一次（主界面按两次计数）
			if (mLeaving || !mClosed)
				sendBroadcast(new Intent(BROADCAST_DISCONNECT));
		}
	}
}

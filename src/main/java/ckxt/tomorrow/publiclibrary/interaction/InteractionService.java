/*
 * Abstract base for interaction services bound in-process. bindService hands back the local
 * instance through InteractionBinder, and subclasses implement sending and the interacting state.
 * Shared maps store received and sent messages by integer id. The broadcast action names link the
 * service to screens that listen for disconnect, question, picture, control, lock and welcome
 * events.
 */
package ckxt.tomorrow.publiclibrary.interaction;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 互动服务：收发互动消息，并记录收到和发出的消息
 */
public abstract class InteractionService extends Service {

	public static final String BROADCAST_DISCONNECT = "ckxt.tomorrow.publiclibrary.interaction.BROADCAST_DISCONNECT";
	public static final String BROADCAST_RECEIVE_QUESTION = "ckxt.tomorrow.publiclibrary.interaction.BROADCAST_RECEIVE_QUESTION";
	public static final String BROADCAST_RECEIVE_PICTURE = "ckxt.tomorrow.publiclibrary.interaction.BROADCAST_RECEIVE_PICTURE";
	public static final String BROADCAST_ACTION_CONTROL = "ckxt.tomorrow.publiclibrary.interaction.BROADCAST_ACTION_CONTROL";
	public static final String BROADCAST_ACTION_LOCK = "ckxt.tomorrow.publiclibrary.interaction.BROADCAST_ACTION_LOCK";
	public static final String BROADCAST_WELCOME = "ckxt.tomorrow.publiclibrary.interaction.BROADCAST_WELCOME";

	public enum HistoryType {
		receive, send
	}

	public interface OnBindResultListener {
		void onResult(InteractionService service);
	}

	public interface OnResultListener {
		void onSuccess();

		void onFailed(String error);
	}

	public class InteractionBinder extends Binder {
		public InteractionService getService() {
			return InteractionService.this;
		}
	}

	private final IBinder mBinder = new InteractionBinder();
	/**
	 * Concurrent maps, because the reader and writer threads add entries while the main thread
	 * looks them up. A repeated id replaces the earlier message.
	 */
	private final Map<Integer, Object> mReceived = new ConcurrentHashMap<Integer, Object>();
	private final Map<Integer, Object> mSent = new ConcurrentHashMap<Integer, Object>();

	/**
	 * Binds with BIND_AUTO_CREATE and passes the service to the listener in onServiceConnected.
	 * The cast to InteractionBinder only holds when the service runs in the caller's process. The
	 * returned connection is what the caller later passes to unbindService.
	 */
	public static ServiceConnection bindService(Context context, Class<?> cls, final OnBindResultListener listener) {
		ServiceConnection connection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				listener.onResult(((InteractionBinder) service).getService());
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		};
		context.bindService(new Intent(context, cls), connection, Context.BIND_AUTO_CREATE);
		return connection;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	public Object findHistoryById(HistoryType type, int id) {
		// Returns null when no message with that id is recorded.
		return (type == HistoryType.receive ? mReceived : mSent).get(id);
	}

	protected void addHistory(HistoryType type, int id, Object msg) {
		(type == HistoryType.receive ? mReceived : mSent).put(id, msg);
	}

	public abstract void sendPackage(Object msg, OnResultListener listener);

	public abstract boolean isInteracting();
}

/*
 * Runs the student's interactive-class main screen. It binds the interaction client service and
 * turns that service's broadcasts into actions: opening question, picture or sync screens,
 * changing the lock view, reconnecting, or returning to login. Startup is a chain: the cache check
 * leads to the welcome screen, whose OK result triggers the join button, whose join screen returns
 * an address for onServerStart. Joining and reconnecting share mFrequency, mFirstFrequency and
 * mLastAddress, and failed joins repost through mHandler. mInteractionClient is only set once
 * binding completes, so handlers that call it assume the bind has already finished.
 */
package ckxt.tomorrow.studentapp;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ckxt.tomorrow.publiclibrary.common.CKApplication;
import ckxt.tomorrow.publiclibrary.common.ClearCacheHelper;
import ckxt.tomorrow.publiclibrary.common.DataDictionary;
import ckxt.tomorrow.publiclibrary.common.LoadingDisplayHelper;
import ckxt.tomorrow.publiclibrary.common.ToastMsg;
import ckxt.tomorrow.publiclibrary.common.hdsm.HDStudentAccountManager;
import ckxt.tomorrow.publiclibrary.entity.AccountEntity;
import ckxt.tomorrow.publiclibrary.entity.InteractEntity;
import ckxt.tomorrow.publiclibrary.entity.VersionEntity;
import ckxt.tomorrow.publiclibrary.interaction.InteractionClientService;
import ckxt.tomorrow.publiclibrary.interaction.InteractionService;
import ckxt.tomorrow.publiclibrary.interaction.InteractionSourceLayout;
import ckxt.tomorrow.publiclibrary.interaction.activity.InteractionSyncActivity;
import ckxt.tomorrow.publiclibrary.interaction.iapackage.ActionControlMsg;
import ckxt.tomorrow.publiclibrary.interaction.iapackage.LockScreenMsg;
import ckxt.tomorrow.publiclibrary.interaction.iapackage.QuestionMsg;
import ckxt.tomorrow.publiclibrary.interaction.iapackage.WelcomeToJoinMsg;
import ckxt.tomorrow.publiclibrary.webInterface.AccountInterface;
import ckxt.tomorrow.publiclibrary.webInterface.BaseInfoInterface;
import ckxt.tomorrow.publiclibrary.webInterface.StudentInteractInterface;
import ckxt.tomorrow.publiclibrary.webInterface.WebInterfaceGetResult;
import ckxt.tomorrow.publiclibrary.webInterface.WebInterfaceResult;
import ckxt.tomorrow.publiclibrary.whiteboard.Whiteboard;
import ckxt.tomorrow.studentapp.common.DataSharedPreferencesUtil;
import ckxt.tomorrow.studentapp.common.LockViewHelper;
import ckxt.tomorrow.studentapp.common.WifiConnected;

import java.util.ArrayList;
import java.util.List;

/**
 * 互动课 子界面 主界面
 */
public class InteractionMainActivity extends Activity {

	/**
	 * Request code for the overlay-permission settings screen; its result continues the join flow
	 * in onActivityResult.
	 */
	public static final int OVERLAY_PERMISSION_REQ_CODE = 1234;
	private TextView mOpenBtn, mCloseBtn, mGroupBtn;
	private static final int SET_DIALOG_CODE = 0;
	/**
	 * Request codes matched in onActivityResult. A RESULT_WELCOME result of OK simulates a tap on
	 * the join button.
	 */
	private static final int RESULT_WELCOME = 257;
	private static final int RESULT_START_INTERACTION = 258;
	/**
	 * Shared by every child interaction screen, so whenever any of them returns, the last lock
	 * state is reapplied.
	 */
	private static final int RESULT_INTERACTION = 259;
	private InteractionSourceLayout mSourceLayout;
	/**
	 * Public static so the values outlive this instance; set when a join returns with a teacher
	 * name and when a welcome broadcast arrives.
	 */
	public static String mTeacherNameValue;
	public static String mGroupNameValue;
	private ImageView mSetBtn;
	private Whiteboard mWhiteboard;
	private InteractionClientService mInteractionClient;
	private Context mContext;
	private ServiceConnection mServiceConnection;
	/**
	 * Threshold in MB that getMemorySizeDialog compares the cache size against; a larger cache
	 * shows the cleanup dialog first.
	 */
	private final String mMemoryWarningSize = "100.00";
	private String mMemorySize = null;
	/**
	 * Address of the last successful join, used for retries. The user's own exit clears it, so
	 * theConnectionFails then offers no reconnect dialog.
	 */
	private String mLastAddress;
	/**
	 * Last lock state received from the teacher, reapplied when a child screen returns.
	 */
	private boolean mLock;
	private boolean mInitiativeExit = false;  //标识是否是主动退出互动
	/**
	 * Number of disconnect broadcasts to absorb after the user leaves on purpose. For example,
	 * with 2, the second broadcast resets this to 2 and clears mInitiativeExit, so later
	 * disconnects reconnect again.
	 */
	private int mTime = 2;         //控制用户主动退出互动，服务器也会返回close的广播
	/**
	 * Retry budget for one round of join attempts; 6 means a fresh round, and the loading view is
	 * only shown at that value.
	 */
	private int mFrequency = 6;    //连接的频率
	private ArrayList<String> mActivityList;
	private Handler mHandler = new Handler();
	private String mTeacherAddress;  //服务器的IP地址
	private PowerManager powerManager = null;
	private PowerManager.WakeLock wakeLock = null;
	private List<InteractEntity> mInteractServers;
	private String mLastGroupId;
	private AlertDialog mReconnectAlert;
	/**
	 * Separator placed between fields of the saved interaction data string.
	 */
	private final String mInteractionDataSpaceMark = "&HDKT&";
	@Override
	protected void onDestroy() {
		// Pairs with registerReceiver in onCreate; the service connection is only unbound if
		// binding returned one.
		unregisterReceiver(mReceiver);
		if (mWhiteboard != null)
			mWhiteboard.onDestroy();
		if(mServiceConnection!=null)
			unbindService(mServiceConnection);

		super.onDestroy();
	}

	/**
	 * Counts retry rounds and is decremented on the first retry of each round; when it reaches 0
	 * the round stops at once and the counter resets to 3. Success resets mFrequency but not this
	 * counter.
	 */
	private int mFirstFrequency = 3;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_interaction_main);
		mContext = this;
		//绑定互动信息上传服务
		mServiceConnection = InteractionService.bindService(this, InteractionClientService.class, new InteractionService.OnBindResultListener() {
			@Override
			public void onResult(InteractionService service) {
				mInteractionClient = (InteractionClientService) service;
			}
		});

		initView();

		// Either opens the welcome screen directly or shows the cache dialog, whose buttons both
		// open it afterwards.
		getMemorySizeDialog();

		// Intent Filter
		IntentFilter filter = new IntentFilter();
		filter.addAction(InteractionService.BROADCAST_DISCONNECT);
		filter.addAction(InteractionService.BROADCAST_RECEIVE_QUESTION);
		filter.addAction(InteractionService.BROADCAST_RECEIVE_PICTURE);
		filter.addAction(InteractionService.BROADCAST_ACTION_CONTROL);
		filter.addAction(InteractionService.BROADCAST_ACTION_LOCK);
		filter.addAction(InteractionService.BROADCAST_WELCOME);
		filter.addAction(CKApplication.BROADCAST_LOGIN);
		// The receiver stays registered for the whole activity lifetime, so broadcasts are handled
		// even while a child screen covers this one.
		registerReceiver(mReceiver, filter);

		//锁屏控制
		LockViewHelper.singleton.bindActivity(this);

		// Any exception while reading the cached account falls back to the stored credentials and
		// starts a new login with no result callback.
		try {
			AccountEntity user = DataDictionary.singleton.getAccount();
			if(user.sessionid == null && user.sessionid.length() == 0 ){
				Log.e("AccountEntity","应用崩溃");
			}
		} catch (Exception e) {
			AccountEntity user = HDStudentAccountManager.singleton.getAccount();
			AccountInterface.login(user.username, user.password, null);
		}
		powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// A full wake lock keeps the screen on. Because it is not reference-counted, the extra
		// acquire in onResume does not stack, and one release in onPause frees it.
		wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "My Lock");
		wakeLock.setReferenceCounted(false);
		wakeLock.acquire();
		jumpToNewVersionActivity();
	}

	/**
	 * 用户授予权限，若未授予则提示用户开启权限
	 * @return 是否授予权限
	 */
	public boolean askForPermission() {
		// Returns true only if overlay permission is already granted. Otherwise it shows a dialog
		// that sends the user to settings, and the OVERLAY_PERMISSION_REQ_CODE result resumes the
		// join there. Callers check the SDK level first, because this settings call needs API 23.
		boolean askForPermissionAble = true;
		if (!Settings.canDrawOverlays(mContext)) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setTitle("温馨提示");
			dialog.setMessage("互动课堂学生端需要相关权限，否则无法使用，请你授予。");
			dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
							Uri.parse("package:" + getPackageName()));
					startActivityForResult(intent, OVERLAY_PERMISSION_REQ_CODE);
				}
			});
			dialog.create();
			dialog.show();
			askForPermissionAble=false;
		}
		return askForPermissionAble;
	}

	/**
	 * 判断是否应该跳转到新特性页面
	 * return 是否被跳转到
	 */
	boolean jumpToNewVersionActivity(){
		SharedPreferences preference = getSharedPreferences("ckxt_student_app_data", MODE_PRIVATE);
		// The flag defaults to true when never stored; this method only reads it, so the version
		// query runs on every start until something else writes false.
		boolean isFirstInTipNewVersion = preference.getBoolean("isFirstInTipNewVersion", true);
		if (isFirstInTipNewVersion){
			getVersion();
			return isFirstInTipNewVersion;
		}
		return false;
	}

	void getVersion(){
		BaseInfoInterface.getLatestVersion(VersionEntity.VersionType.Student.toString(), new WebInterfaceGetResult(this) {

			@Override
			protected void onSuccess(WebInterfaceResult result)
			{

				//获取服务器发布的新版本实体
				VersionEntity version = result.ResultObject(VersionEntity.class);
				String title = version.name;
				String info = version.info;
				// The new-features screen is opened only when the server's info text is non-empty.
				if (info.length() != 0){
					Intent intent = new Intent(InteractionMainActivity.this, NewVersionFunctionPromptsActivity.class);
					intent.putExtra("title",title);
					intent.putExtra("info",info);
					InteractionMainActivity.this.startActivity(intent);
				}
			}

			@Override
			protected void onFailure(int code, String errInfo){
				ToastMsg.show( "错误信息：" + errInfo );
			}

		});
	}

	@Override
	protected void onNewIntent(Intent intent){
		super.onNewIntent(intent);
		// Stores the newest intent so that later getIntent calls see it rather than the launch
		// intent.
		setIntent(intent);
	}

	void clearTopActivity(){
		Intent intent =new Intent(getBaseContext(),InteractionMainActivity.class);
		// CLEAR_TOP finishes every activity above this one in the task, which closes any open
		// question, picture or sync screen before a new one opens.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	/**
	 * 初始化View
	 */
	private void initView() {
		mWhiteboard = (Whiteboard) findViewById(R.id.view);
		// The whiteboard also serves as the source layout; the settings cache-clear branch resets
		// it through this alias.
		mSourceLayout = mWhiteboard;
		mOpenBtn = (TextView) findViewById(R.id.tv_Open);
		mCloseBtn = (TextView) findViewById(R.id.tv_Close);
		mGroupBtn = (TextView) findViewById(R.id.tv_GroupClassName);
		mSetBtn = (ImageView) findViewById(R.id.tv_Set);
		mOpenBtn.setOnClickListener(mOnOpenClick);
		mCloseBtn.setOnClickListener(mOnCloseClick);
		mSetBtn.setOnClickListener(mOnSetClick);
	}

	/**
	 * 获取缓存大小
	 */
	private void getMemorySizeDialog() {
		mMemorySize = ClearCacheHelper.getAutoFileOrFilesSize(CKApplication.StoragePath);
		// An empty cache is reported as ".00MB" and skips the size comparison entirely.
		if (mMemorySize.equals(".00MB")) { // 如果当前大小为.00MB时
			startInteractionWelcomeActivity();
		} else {
			// 当前缓存和预警缓存
			// 是”.00MB”时，按照转换后的double类型比较变成0.00。故转换一下
			if (mMemorySize.substring(0 , 1).equals( "." ) ) {
				mMemorySize = "0" + mMemorySize;
			}
			// Strips the unit before parsing; for example "150.20MB" becomes 150.20, which exceeds
			// 100.00 and shows the cleanup dialog.
			double currentSize = Double.parseDouble(mMemorySize.replace(
					"MB", ""));
			double warningSize = Double.parseDouble(mMemoryWarningSize);
			if (currentSize > warningSize) { // 超过预警缓存时提示清理
				showEmptyCacheDialog(mMemorySize);

			} else { // 否则，直接开启欢迎界面
				startInteractionWelcomeActivity();
			}
		}
	}

	/**
	 * 警告弹框
	 * 
	 * @param memorySize
	 */
	private void showEmptyCacheDialog(String memorySize) {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				InteractionMainActivity.this);
		builder.setTitle("温馨提示");
		builder.setMessage("缓存已经达到" + memorySize + "，请及时清理");
		builder.setPositiveButton("确定",
				new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Clears the cache and blank the whiteboard, then continue to the welcome
						// screen; cancelling also continues, so startup always proceeds either
						// way.
						ClearCacheHelper.clearCache(InteractionMainActivity.this);
						if (mWhiteboard != null)
							mWhiteboard.reset();
						startInteractionWelcomeActivity();
					}
				});
		builder.setNegativeButton("取消",
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						startInteractionWelcomeActivity();
					}
				});
		AlertDialog dialog = builder.create();
		// Touching outside the dialog does not dismiss it, so the user must choose one of the two
		// buttons.
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		dialog.setOnDismissListener(null);
	}

	/**
	 * 开启欢迎界面
	 */
	private void startInteractionWelcomeActivity() {
		Intent intent = new Intent(getBaseContext(),InteractionWelcomeActivity.class);
		// An OK result from the welcome screen leads on to the join flow in onActivityResult.
		startActivityForResult(intent, RESULT_WELCOME);
	}

	private void leaveInteraction() {
		// Only asks the service to leave while it reports an active interaction; the buttons
		// switch back to the not-joined state either way.
		if (mInteractionClient.isInteracting()) {
			mInteractionClient.leaveInteraction();
		}
		mOpenBtn.setVisibility(View.VISIBLE);
		mCloseBtn.setVisibility(View.GONE);
		mGroupBtn.setVisibility(View.GONE);
	}

	/**
	 * 互动广播接收
	 */
	BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A disconnect hides the loading flag. Unless the user left on purpose, the server
			// list is queried and a reconnect follows whether the query succeeds or fails; the
			// result itself is not used.
			if (intent.getAction().equals(InteractionService.BROADCAST_DISCONNECT)) {
				LoadingDisplayHelper.singleton.mIsShow = false;    //设置正在加载为false
				if (!mInitiativeExit) {	//非主动退出
					// 重新连接
					StudentInteractInterface.interactServices("", "", new WebInterfaceGetResult(mContext) {
						@Override
						protected void onSuccess(WebInterfaceResult result) {
							reconnectionInteraction();
						}

						@Override
						protected void onFailure(int code, String errInfo) {
							reconnectionInteraction();
						}
					});
				} else {
					mTime--;
					if (mTime == 0) {
						mTime = 2;
						mInitiativeExit = false;
					}
				}
			} else if (intent.getAction().equals(InteractionService.BROADCAST_RECEIVE_QUESTION)) {
				//收到主观题、选择题、图片
				// 锁屏处理、开启主观题、开启选择题、开启拍照界面
				clearTopActivity();
				LockViewHelper.singleton.hide();
				int id = intent.getIntExtra("id", -1);
				// Fetches the received question by id from the service's history and picks the
				// answer screen by its type. Types other than the four handled here open nothing.
				QuestionMsg msg = (QuestionMsg) mInteractionClient.findHistoryById(InteractionService.HistoryType.receive, id);
				if (msg.mType == QuestionMsg.QuestionType.shortAns) {
					Intent intent1 = new Intent(InteractionMainActivity.this,
							InteractionSubjectiveActivity.class);
					intent1.putExtra("questionId", id);
					startActivityForResult(intent1, RESULT_INTERACTION);
				} else if (msg.mType == QuestionMsg.QuestionType.capture) {
					Intent intent1 = new Intent(InteractionMainActivity.this,
							InteractionTakingPicturesActivity.class);
					intent1.putExtra("questionId", id);
					startActivityForResult(intent1, RESULT_INTERACTION);
				} else if (msg.mType == QuestionMsg.QuestionType.choice || msg.mType == QuestionMsg.QuestionType.multiChoice) {
					Intent intent1 = new Intent(InteractionMainActivity.this,
							InteractionChoiceActivity.class);
					intent1.putExtra("questionId", id);
					startActivityForResult(intent1, RESULT_INTERACTION);
				}else if(msg.mType == QuestionMsg.QuestionType.moreQuestion) {
					Intent intent1 = new Intent(InteractionMainActivity.this,
							InteractionMultiplechoiceActivity.class);
					intent1.putExtra("questionId", id);
					startActivityForResult(intent1, RESULT_INTERACTION);
				}
			} else if (intent.getAction().equals(InteractionService.BROADCAST_RECEIVE_PICTURE)) {
				// If the push screen is already on top, the new picture id is passed to it by
				// broadcast instead of restarting the screen.
				if(getTopActivity(InteractionMainActivity.this).contains("InteractionPushScreenActivity")){
					Intent i = new Intent( CKApplication.AUTO_PUSH_SCREEN_ACTIVITY );
					int id = intent.getIntExtra("id", -1);
					i.putExtra("pictureId",id);
					sendBroadcast(i);
				}else {
					clearTopActivity();
					LockViewHelper.singleton.hide();
					int id = intent.getIntExtra("id", -1);
					Intent intent1 = new Intent(InteractionMainActivity.this, InteractionPushScreenActivity.class);
					intent1.putExtra("pictureId", id);
					startActivityForResult(intent1, RESULT_INTERACTION);
				}
			} else if (intent.getAction().equals(InteractionService.BROADCAST_ACTION_CONTROL)) {
				ActionControlMsg msg = intent.getParcelableExtra("msg");
				// Only a positive state opens the sync screen; other values are ignored.
				if (msg.mState > 0) {
					clearTopActivity();
					LockViewHelper.singleton.hide();
					Intent intentSync = new Intent(getBaseContext(),InteractionSyncActivity.class);
					intentSync.putExtra("msg", msg);
					startActivityForResult(intentSync, RESULT_INTERACTION);
				}
			} else if (intent.getAction().equals(InteractionService.BROADCAST_ACTION_LOCK)) {
				// 教师端本机不锁屏
				if (!TextUtils.equals(getWifiIp(), mTeacherAddress)) {
					LockScreenMsg msg = intent.getParcelableExtra("msg");
					lockScreen(msg.mLock == 1);
				}
			} else if (intent.getAction().equals(InteractionService.BROADCAST_WELCOME)) {

				final WelcomeToJoinMsg msg = intent.getParcelableExtra("msg");
				// Updates the group label to the group name followed by the account name, and
				// stores the group name in the static field.
				runOnUiThread(
						new Runnable() {
							@Override
							public void run() {
								AccountEntity entity = DataDictionary.singleton.getAccount();
								String str = msg.mGroupName + " " + entity.name;
								mGroupBtn.setText(str);
								mGroupNameValue=msg.mGroupName;
							}
						});

			} else if (intent.getAction().equals(CKApplication.BROADCAST_LOGIN)) {
				String id = intent.getStringExtra("userid");
				AccountEntity account = DataDictionary.singleton.getAccount();
				// Acts only if the login broadcast names the current user: unlock, finish, and
				// open login in a fresh task that clears this one.
				if (account.userid.equals(id)) {
					ToastMsg.show("当前用户在其他设备上登录");
					lockScreen(false);
					finish();

					//登录
					Intent i = new Intent(getBaseContext(), LoginActivity.class);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(i);
				}
			}
		}
	};

	/**
	 * 加入互动
	 */
	View.OnClickListener mOnOpenClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// On API 23+ overlay permission comes first. isGrantExternalRW returns true when it
			// has just requested storage permission, so the join screen opens only once storage is
			// already granted. The button stays disabled until the RESULT_START_INTERACTION result
			// re-enables it.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && askForPermission()) {
				if (!isGrantExternalRW(InteractionMainActivity.this)) {
					Intent intent = new Intent(getBaseContext(),InteractionJoinActivity.class);
					startActivityForResult(intent, RESULT_START_INTERACTION);
					mOpenBtn.setEnabled(false);
				}
			} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
				if(!isGrantExternalRW(InteractionMainActivity.this)) {
					Intent intent = new Intent(getBaseContext(),InteractionJoinActivity.class);
					startActivityForResult(intent, RESULT_START_INTERACTION);
					mOpenBtn.setEnabled(false);
				}
			}
		}
	};

	/**
	 * 退出互动
	 */
	View.OnClickListener mOnCloseClick = new View.OnClickListener() {
		public void onClick(View view) {
			// 弹出提示框
			new AlertDialog.Builder(InteractionMainActivity.this)
					.setTitle("温馨提示：")
					.setMessage("确定离开互动？")
					.setIcon(android.R.drawable.ic_dialog_info)
					.setPositiveButton("确定",new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							//清空IP，更改主动退出互动的标识
							mLastAddress = null;
							mInitiativeExit = true;
							leaveInteraction();

						}

					})
					.setNegativeButton("取消", null).show();
		}
	};

	View.OnClickListener mOnSetClick = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			Intent intent = new Intent();
			intent.setClass(mContext, InteractionMainSettingDialogActivity.class);
			// The chosen action comes back as the "type" extra, handled under SET_DIALOG_CODE.
			startActivityForResult(intent, SET_DIALOG_CODE);

		}
	};

	/**
	 * 获取当前连接的IP地址
	 * 
	 * @return
	 */
	private String getWifiIp() {
		String str = null;
		WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		if (wifiManager.isWifiEnabled()) {
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			int ipAddress = wifiInfo.getIpAddress();

			// WifiInfo holds the IPv4 address with the first octet in the lowest byte. For
			// example, 0x0101A8C0 becomes 192.168.1.1. Returns null when WiFi is disabled.
			str = (ipAddress & 0xff) + "." + ((ipAddress >> 8) & 0xff) + "."
					+ ((ipAddress >> 16) & 0xff) + "."
					+ (ipAddress >> 24 & 0xff);
		}
		return str;
	}

	/**
	 * 重新连接
	 */
	private void reconnectionInteraction() {
		// Resets the buttons and brings this screen back to the top, closing child screens. It
		// then unlocks, makes sure the service has left, and starts the retry chain quietly
		// (showAble false). The join button stays disabled until a join succeeds or
		// theConnectionFails re-enables it.
		leaveInteraction();
		Intent i = new Intent(getBaseContext(), InteractionMainActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
		lockScreen(false);
		if(mInteractionClient.isInteracting()) {
			mInteractionClient.leaveInteraction();
		}
		reconnectInteraction(false);
		mOpenBtn.setEnabled(false);
	}

	/**
	 * 锁屏
	 * 
	 * @param lock
	 */
	private void lockScreen(boolean lock) {
		// These answer screens are closed before a lock change, so the lock view shows over this
		// main screen.
		mActivityList = new ArrayList<String>();
		mActivityList.add("InteractionChoiceActivity");
		mActivityList.add("InteractionMultiplechoiceActivity");
		mActivityList.add("InteractionSubjectiveActivity");
		mActivityList.add("InteractionTakingPicturesActivity");
        // 识别是否已经锁屏
		if (LockViewHelper.singleton.isShow()){
			clearTopActivity();
		}else {
			for (int i =0 ;i<mActivityList.size();i++){
				if (getTopActivity(this).contains(mActivityList.get(i))){
					clearTopActivity();
				}
			}
		}

		if (lock) {
			LockViewHelper.singleton.show();
		} else {
			LockViewHelper.singleton.hide();
		}
		mLock = lock;
	}

	/**
	 * 启动互动 服务器的IP,服务器返回的数据
	 * 
	 * @param address
	 */
	public void onServerStart(final String address, final boolean showAble) {
		// If the service is not bound yet, the user gets a toast and nothing else; no retry is
		// scheduled.
		if (mInteractionClient == null) {
			ToastMsg.show("互动服务未连接");
		} else {
			// The loading view is shown only on the first attempt of a round, so the retries in
			// the same round do not show it again.
			if (showAble && mFrequency == 6) {
				LoadingDisplayHelper.singleton.show(mContext);
			}
			mInteractionClient.joinInteraction(address, new InteractionService.OnResultListener() {
				@Override
				public void onSuccess() {
					// Success restores the full retry budget. mLastAddress is only set inside the
					// UI runnable that also switches the buttons.
					mFrequency = 6;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (showAble) {
								LoadingDisplayHelper.singleton.hide();
							}
							mOpenBtn.setEnabled(true);
							mOpenBtn.setVisibility(View.GONE);
							mCloseBtn.setVisibility(View.VISIBLE);
							mGroupBtn.setVisibility(View.VISIBLE);
							mLastAddress = address;
						}
					});
				}

				@Override
				public void onFailed(String error) {
					// With showAble, the loading view is hidden and the error shown only on the
					// last attempt, when the budget is spent.
					if (showAble && mFrequency <= 0) {
						LoadingDisplayHelper.singleton.hide();
						ToastMsg.show("互动开启失败，原因：" + error);
					}
					reconnectInteraction(showAble);
				}
			});
		}
	}

	/**
	 * 互动断开情况处理
	 * 处理：如果向服务器发送了加入互动的消息，但是更新UI的时候，突然wifi断开，
	 *       就要在这个时候重新connection，从新发送加入互动的消息
	 */
	private void reconnectInteraction(final boolean showAble) {
		// Each call either ends the round or schedules one more join 500 ms later. A full round is
		// the first attempt plus six retries (mFrequency 5 down to 0); a failure at 0 then reaches
		// theConnectionFails.
		if (mFrequency <= 0) {
			theConnectionFails(showAble);
		} else {
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					mFrequency--;
					Log.e("InteractionReconnect","执行重新连接第" + (6 - mFrequency) + "次");
					// Only the first retry of a round (mFrequency 5) decrements mFirstFrequency.
					// Rounds one and two proceed (3 to 2, 2 to 1); in round three it drops 1 to 0,
					// so that retry skips the join, fails immediately and resets the counter to 3.
					if (6 - mFrequency == 1) {
						mFirstFrequency--;
					}

					if (mFirstFrequency != 0) {
						onServerStart(mLastAddress, showAble);
					} else {
						mFirstFrequency = 3;
						theConnectionFails(showAble);
					}
				}
			}, 500);
		}
	}

	/**
	 * 重新连接均失败
	 */
	private void theConnectionFails(final boolean showAble) {
		// Restores the budget so the next round starts fresh. Without a last address, the user
		// either never joined or left on purpose, so only the join button is re-enabled.
		mFrequency = 6;
		if (mLastAddress == null || mLastAddress.isEmpty()) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mOpenBtn.setEnabled(true);
				}
			});
		} else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mOpenBtn.setEnabled(true);

					Activity activity = InteractionMainActivity.this;
					while (activity.getParent() != null) {
						activity = activity.getParent();
					}
					try {
						// The dialog is built once and reused, and the isShowing check stops
						// duplicate dialogs when several rounds fail.
						if (mReconnectAlert == null) {
							AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
							builder.setTitle("互动断开");
							builder.setMessage("重新加入互动？");
							builder.setPositiveButton("加入互动", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Rejoining needs WiFi and a fresh server list, because the
									// teacher may have closed or moved the group.
									if (WifiConnected.isWifiConnected(mContext)) {    //wifi 连接正常
										// 加载进度条
										LoadingDisplayHelper.singleton.show(mContext);
										LoadingDisplayHelper.singleton.setInfo("连接互动用时最长两分钟，请耐心等待");
										StudentInteractInterface.interactServices("", "", new WebInterfaceGetResult(mContext) {
											@Override
											protected void onSuccess(WebInterfaceResult result) {
												mInteractServers = result.ResultList(InteractEntity.class);
												boolean isExist = false;
												boolean isClose = false;
												if (mInteractServers.size() == 0) {
													isExist = false;
												} else {
													// isExist needs an entry matching both the last
													// group id and the last address; isClose only needs
													// the group id. A group found at a different address
													// asks the user to rejoin, and a missing group
													// reports that the teacher closed it.
													for (InteractEntity interactEntity : mInteractServers) {
														if (interactEntity.groupId.equals(mLastGroupId)) {
															if (interactEntity.ip.equals(mLastAddress)) {
																isExist = true;
															}
														}
														if (interactEntity.groupId.equals(mLastGroupId)) {
															isClose = true;
														}
													}
												}

												if (isExist) {   //按教师模式判断
													// Rejoins with the same showAble as the failed
													// round; the button stays disabled until this join
													// completes.
													onServerStart(mLastAddress, showAble);
													//加载动画2:登录按钮不可点击
													mOpenBtn.setEnabled(false);
												} else {
													if (isClose) {
														ToastMsg.show("请重新选择加入互动");
													} else {
														ToastMsg.show("教师已关闭互动");
													}
												}
												LoadingDisplayHelper.singleton.hide();
												LoadingDisplayHelper.singleton.setInfo("");
											}

											@Override
											protected void onFailure(int code, String errInfo) {
												Log.e("学生端获取群组数据错误", "errInfo：" + errInfo);
												ToastMsg.show("网络错误无法获取群组信息,请检查网络是否正常");
												LoadingDisplayHelper.singleton.hide();
												LoadingDisplayHelper.singleton.setInfo("");
											}
										});
									} else {
										ToastMsg.show("请检查wifi是否已连接");
									}
								}
							});
							builder.setNegativeButton("取消连接", null);
							mReconnectAlert = builder.create();
							mReconnectAlert.setCanceledOnTouchOutside(false);
						}
						if (!mReconnectAlert.isShowing()) {
							mReconnectAlert.show();
						}
					} catch (Exception ex) {
						// Failures while building or showing the dialog are logged and otherwise
						// ignored.
						Log.e("AlertDialog  Exception:", ex.getMessage());
					}
				}
			});
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every result goes to the whiteboard first, before this activity's own handling.
		if (mWhiteboard != null)
			mWhiteboard.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case SET_DIALOG_CODE:
				if (resultCode == Activity.RESULT_OK) {
					int type = 0;
					if (data != null)
						type = data.getIntExtra("type", 2);
					switch (type) {
						case 0:
							ClearCacheHelper.clearCache(mContext);
							if (mSourceLayout instanceof Whiteboard)
								((Whiteboard) mSourceLayout).reset();
							break;
						case 1:
							Intent intent = new Intent();
							intent.setClass(mContext, InteractionMainChangePasswordDialogActivity.class);
							startActivity(intent);
							break;
						case 3:
							Intent intent2 = new Intent(mContext, LoginActivity.class);
							startActivity(intent2);
							finish();
							break;
					}
				}
				break;
			case RESULT_WELCOME:
				if (resultCode == RESULT_OK) {
					// Passes a null view, which the click handler never uses.
					mOnOpenClick.onClick(null);
				}
				break;
			case RESULT_START_INTERACTION:
				if (resultCode == RESULT_OK) {

					// Reads the join screen's extras: address, teacher name, group id and group
					// name.
					Bundle b = data.getExtras(); // data为加入互动界面回传的Intent
					AccountEntity entity = DataDictionary.singleton.getAccount();

					String address = b.getString("address");
					mTeacherAddress = address;
					String name = b.getString("name");
					String groupId = b.getString("groupId");
					String groupName = b.getString("groupName");
					// Starts the join with the loading view; the label and saved data below are
					// set before the asynchronous join finishes.
					onServerStart(address,true);
					// With no teacher name, the label shows the address and the saved interaction
					// data is reset to an empty string. Otherwise the fields are saved joined by
					// the separator, e.g. "groupId&HDKT&groupName&HDKT&address&HDKT&name", and
					// mLastGroupId is kept for the rejoin check.
					if (name == null) {
						String str = address + " " + entity.name;
						mGroupBtn.setText(str);
						DataSharedPreferencesUtil.saveInteractionData(mContext, "");
					} else {
						String str = name + " " + entity.name;
						mGroupBtn.setText(str);
						mTeacherNameValue = name;
						mLastGroupId = groupId;
						String interactionData = groupId + mInteractionDataSpaceMark + groupName + mInteractionDataSpaceMark + address + mInteractionDataSpaceMark + name;
						DataSharedPreferencesUtil.saveInteractionData(mContext, interactionData);
					}
				}
				//加载动画2:登录按钮可以点击
				mOpenBtn.setEnabled(true);
				break;
			case RESULT_INTERACTION:
				// Reapplies the teacher's last lock state once a child screen closes.
				lockScreen(mLock);
				break;
			case OVERLAY_PERMISSION_REQ_CODE:
				// Back from overlay settings: if now granted, the join flow continues just as a
				// tap on the open button would.
				if (Settings.canDrawOverlays(this)) {
					if(!isGrantExternalRW(this)) {
						Intent intent = new Intent(getBaseContext(), InteractionJoinActivity.class);
						startActivityForResult(intent, RESULT_START_INTERACTION);
						mOpenBtn.setEnabled(false);
					}
				} else {
					ToastMsg.show("应用未获取相关权限" );
				}
				break;
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean res = false;
		// Back is always consumed. While interacting it only shows a toast; otherwise it asks
		// before finishing.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			res = true;
			if (mInteractionClient.isInteracting()) {
				ToastMsg.show("返回键已屏蔽");
			} else {
				finishDialog();
			}
		}
		return res;
	}

	private void finishDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("确认退出吗？");
		builder.setTitle("温馨提示");
		builder.setPositiveButton("确认", new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});

		builder.setNegativeButton("取消", null);
		builder.create().show();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with the release in onPause; the lock is not reference-counted, so repeated
		// acquires are harmless.
		wakeLock.acquire();
		Log.d("--------->", "wl.acquire();");
	}

	@Override
	protected void onPause() {
		super.onPause();
		wakeLock.release();
		Log.d("--------->", " wl.release();");
	}

	String getTopActivity(Activity context) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Asks for a single task and returns its top component as a string; callers match it by
		// substring.
		List<ActivityManager.RunningTaskInfo> runningTaskInfos = manager.getRunningTasks(1);
		return runningTaskInfos != null ? runningTaskInfos.get(0).topActivity.toString() : null;
	}

	/**
	 * 检查写入的权限，未授予时发起请求
	 * @param activity
	 * @return 是否发起了权限请求
	 */
	public static boolean isGrantExternalRW(Activity activity) {
		// Checks only write access but requests both read and write. It returns true when a
		// request was just issued, which callers treat as a reason not to open the join screen
		// yet.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && activity.checkSelfPermission(
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			activity.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
					Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
			return true;
		}
		return false;
	}
}

/*
 * Lets a student pick an interaction to join and returns the chosen address to the calling
 * activity. On creation it builds a subject spinner from the cached base data for the account's
 * period and starts loading the student's groups in the background. Picking a subject or typing a
 * teacher name queries the server for interactions and fills the grid with the results. A grid tap
 * is accepted only if the item's group is among the loaded groups. A typed IP, a scanned QR code
 * or an accepted grid item each end in finishWithResult, which sets RESULT_OK with address, name,
 * group id and group name and closes the screen.
 */
package ckxt.tomorrow.studentapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;

import ckxt.tomorrow.publiclibrary.common.DataDictionary;
import ckxt.tomorrow.publiclibrary.common.LoadingDisplayHelper;
import ckxt.tomorrow.publiclibrary.common.ToastMsg;
import ckxt.tomorrow.publiclibrary.entity.AccountEntity;
import ckxt.tomorrow.publiclibrary.entity.BaseDataEntity;
import ckxt.tomorrow.publiclibrary.entity.GroupEntity;
import ckxt.tomorrow.publiclibrary.entity.GroupMyGroupsEntity;
import ckxt.tomorrow.publiclibrary.entity.InteractEntity;
import ckxt.tomorrow.publiclibrary.qrcode.zxing.helper.QrCodeHelper;
import ckxt.tomorrow.publiclibrary.webInterface.BaseInfoInterface;
import ckxt.tomorrow.publiclibrary.webInterface.StudentInteractInterface;
import ckxt.tomorrow.publiclibrary.webInterface.TeacherGroupInterface;
import ckxt.tomorrow.publiclibrary.webInterface.WebInterfaceGetResult;
import ckxt.tomorrow.publiclibrary.webInterface.WebInterfaceResult;
import ckxt.tomorrow.studentapp.adapter.InteractServerSelectAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 加入互动界面
 */
public class InteractionJoinActivity extends Activity {
	
	private GridView mGridView = null;
	private EditText mIPEdtTxt;
	private EditText mTeacherNameEdtTxt;
	private Context mContext;
	private GroupMyGroupsEntity mGroupMyGroupsEntity;
	/**
	 * Latest interaction list from the server; it is replaced on each search and handed to a new
	 * grid adapter.
	 */
	private List<InteractEntity> mInteractServers;
	/**
	 * Groups of the student, null until the group request succeeds; a grid join and the refresh
	 * button check it for null to decide whether to reload.
	 */
	private List<GroupEntity> mGroups;
	private List<GroupMyGroupsEntity.Group> mGroup;
	/**
	 * Subjects of the account's period, used to map a spinner name back to its id; it stays unset
	 * if the base data has no matching period.
	 */
	private ArrayList<BaseDataEntity.Subject> mSubjectList ;
	/**
	 * Current spinner text; it starts empty, is set on each spinner selection, and is read by the
	 * text watcher to pick the subject filter.
	 */
	private String mSubjectName = "";
    /**
     * Spinner entries: index 0 is the placeholder 学科, followed by the subject names in list order.
     */
    private String[] mSubjectNameArray = null;
	/**
	 * A single watcher instance is kept in a field so initView can remove it before adding it
	 * again.
	 */
	private EditChangedListener mEditChangedListener = new EditChangedListener();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_interaction_join);
		initView();
		// Groups load in parallel with the view setup; a grid join falls back to requesting them
		// again if they have not arrived.
		getGroupListData();
	}

	/**
	 * 获取group所有数据
	 */
	private void getGroupListData() {
		// The request asks for page "0" with size "20"; membership checks use whatever this one
		// page returns.
		final String type = "0";
		final String pageIndex = "0";
		final String pageSize = "20";

		TeacherGroupInterface.getMyGroups(type, pageIndex, pageSize, new WebInterfaceGetResult(this) {

			@Override
			protected void onSuccess(WebInterfaceResult result) {
				//获取分页所有数据
				mGroups = result.ResultList(GroupEntity.class);
			}

			// On failure mGroups stays null, so the next join tap or refresh sends the request
			// again.
			@Override
			protected void onFailure(int code, String errInfo) {
			}

		});
	}

	/**
	 * 初始化界面
	 */
	private void initView() {
		// Base data may be absent from the dictionary; a null here throws inside the try below,
		// which starts a refetch that calls initView again once the data arrives.
		BaseDataEntity baseData = (BaseDataEntity)DataDictionary.singleton.getData("BaseInfo");
		AccountEntity accountEntity = DataDictionary.singleton.getAccount();
		try {
			//学科
			for (int i = 0; i < baseData.periodList.size(); i++) {
				// Only the period matching the account's period id fills the array; with 3
				// subjects the array has 4 slots, the placeholder followed by the three names.
				if (baseData.periodList.get(i).id.equals(accountEntity.periodid)) {
					mSubjectNameArray = new String[baseData.periodList.get(i).subjectList.size() + 1];
					mSubjectNameArray[0] = "学科";
					for(int j = 0 ; j < baseData.periodList.get(i).subjectList.size() ; j++){
						mSubjectNameArray[j + 1] = baseData.periodList.get(i).subjectList.get(j).name;
					}
					// 定义一个mSubjectList集合，存储当前学段包含的学科
					mSubjectList = baseData.periodList.get(i).subjectList;
				}
			}
		} catch (Exception e) {
			// Any exception in the loop, such as missing base data, starts a fresh download rather
			// than stopping the screen.
			ToastMsg.show("重新获取基础数据");
			stepGetBaseData();
		}

		// If no period matched or the data was missing, the spinner still gets the placeholder
		// alone, so the adapter never receives null.
		if (mSubjectNameArray == null) {
			mSubjectNameArray = new String[1];
			mSubjectNameArray[0] = "学科";
		}
		mContext = this;
		mGridView = (GridView) findViewById(R.id.gridView);
		mIPEdtTxt = (EditText) findViewById(R.id.edtIP);
		ImageButton scanCodeBtn = (ImageButton) findViewById(R.id.btnScanCode);
		ImageView refreshBtn = (ImageView) findViewById(R.id.join_fresh);
		scanCodeBtn.setOnClickListener(mOnScanCodeClick);
		refreshBtn.setOnClickListener(mOnRefreshClick);

		ArrayAdapter<String> adapter;
		adapter = new ArrayAdapter<String>(mContext,R.layout.interaction_join_spinner_item,mSubjectNameArray);
		adapter.setDropDownViewResource(R.layout.interaction_join_spinner_item_dropdown);

		Spinner subjectSpinner = (Spinner) findViewById(R.id.spinnerSubject);
		subjectSpinner.setAdapter(adapter);
		// Selections, including the initial one the spinner reports after its adapter is set, run
		// the interaction search.
		subjectSpinner.setOnItemSelectedListener(mOnItemSelectedListener);

		subjectSpinner.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});
		subjectSpinner.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
			}
		});
		mTeacherNameEdtTxt = (EditText) findViewById(R.id.edtKeyword);
		// initView runs again on refresh and after a base-data refetch; removing the watcher first
		// keeps one watcher, so each keystroke sends one search rather than one per call.
		mTeacherNameEdtTxt.removeTextChangedListener(mEditChangedListener);
		mTeacherNameEdtTxt.addTextChangedListener(mEditChangedListener);
		findViewById(R.id.btnJoin).setOnClickListener(mOnJoinInteractClick);
	}

	/**
	 * 获取基础数据
	 */
	void stepGetBaseData() {

		// On success the data is cached under "BaseInfo" and initView rebuilds the spinner from
		// it; on failure only a toast is shown.
		BaseInfoInterface.getBaseInfo(new WebInterfaceGetResult(this) {

			@Override
			protected void onSuccess(WebInterfaceResult result) {
				BaseDataEntity entity = result.ResultObject(BaseDataEntity.class);
				DataDictionary.singleton.putData("BaseInfo", entity);
				InteractionJoinActivity.this.initView();
			}

			@Override
			protected void onFailure(int code, String errInfo) {
				ToastMsg.show(errInfo);
			}

		});
	}

	/**
	 * 获取互动所有数据
	 * @param keyword 输入老师名字
	 * @param subjectid 学科id
     */
	private void getInteractListData(String keyword,String subjectid){

		// The loading indicator is hidden in both callbacks, so each request started here closes
		// it.
		LoadingDisplayHelper.singleton.show(this);

		StudentInteractInterface.interactServices(keyword, subjectid, new WebInterfaceGetResult(this) {
			@Override
			protected void onSuccess(WebInterfaceResult result) {
				//mInteractServers用来存放获取到的互动数据
				mInteractServers = result.ResultList(InteractEntity.class);
				// An empty result still rebuilds the grid, which removes earlier items from view.
				if(mInteractServers.size() == 0){
					ToastMsg.show("无互动数据");
				}
				initGridView(mInteractServers);
				LoadingDisplayHelper.singleton.hide();
			}

			@Override
			protected void onFailure(int code, String errInfo) {
				Log.e("学生端获取群组数据错误", "errInfo：" + errInfo);
				ToastMsg.show("网络错误无法获取群组信息,请检查网络是否正常");
				LoadingDisplayHelper.singleton.hide();
			}
		});
	}

	/**
	 * 加入输入ip地址的互动
	 */
	private View.OnClickListener mOnJoinInteractClick = new View.OnClickListener() {
		//这里是点击加入互动的时候所作的处理
		@Override
		public void onClick(View v) {
			// An empty input is checked before the pattern so the user gets a separate message; a
			// valid IP leaves with null name and group fields.
			String ip = mIPEdtTxt.getText().toString();
			//判断ip地址是否正确
			if (ip.length() <= 0) {
				ToastMsg.show("请先输入IP地址");
			} else if (!isIp(ip)) {
				ToastMsg.show("请检查输入的IP地址是否正确");
			} else {
				getIPAlertDialog(ip,null,null,null);
			}
		}
	};

	/**
	 * 根据学科进行查找
	 */
	private AdapterView.OnItemSelectedListener mOnItemSelectedListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

			parent.setVisibility(View.VISIBLE);
			// position indexes mSubjectNameArray directly because the adapter was built from that
			// same array.
			mSubjectName = mSubjectNameArray[position];

			String keyword = mTeacherNameEdtTxt.getText().toString();
			String subjectid = "";
			//如果学科是“学科”
			if(mSubjectName.equals("学科")){
				subjectid = "";
				keyword = "";
				mTeacherNameEdtTxt.setText("");
			}else{
				//遍历mSubjectList集合，根据选择条目匹配对应学科的id
				for(int i = 0 ; i < mSubjectList.size() ; i++){
					if(mSubjectList.get(i).name.equals(mSubjectName)){
						subjectid = mSubjectList.get(i).id;
					}
				}
			}

			getInteractListData(keyword,subjectid);

		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			parent.setVisibility(View.VISIBLE);
		}
	};

	/**
	 * 刷新，手动获取网络数据
	 */
	private View.OnClickListener mOnRefreshClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Refresh rebuilds the spinner and listeners from the cached base data and requests
			// groups only if they never arrived.
			initView();
			if (mGroups==null) {
				getGroupListData();
			}
		}
	};

	//初始化GridView
	private void initGridView(final List<InteractEntity> data) {
		// A new adapter is built for each search result, so the join listener is attached again
		// each time.
		final InteractServerSelectAdapter gridViewAdapter = new InteractServerSelectAdapter(mContext, data);
		mGridView.setAdapter(gridViewAdapter);
		gridViewAdapter.setOnJoinClickListener(new InteractServerSelectAdapter.OnSelectedListener() {
			@Override
			public void onResult(InteractEntity server, View view) {
				Button btn = (Button) view.findViewById(R.id.interactJoin);
				// The group id of the tapped item is read from the join button's tag.
				String groupId = (String)btn.getTag();
				boolean inGroup = false;
                //点击加入互动的时候所作的处理
				if(mGroups!=null) {
					for (GroupEntity group : mGroups) {
						// A match forwards the server's ip, name and group fields; with no match
						// the student is told they are not in the group.
						if (group.id.equals(groupId)) {
							getIPAlertDialog(server.ip,server.name,server.groupId,server.groupName);
							inGroup = true;
						}
					}
					if (!inGroup) {
						ToastMsg.show("未在群组中");
					}
				}else{
					getGroupListData();
				}
			}
		});
	}

	/**
	 * 加入对应的ip地址
	 * @param ipText 对应的ip地址
     */
	private void getIPAlertDialog(String ipText,String name, String groupId, String groupName) {
		// Passes all four values straight to finishWithResult, which ends the activity.
		finishWithResult(ipText, name, groupId, groupName);
	}

	//返回ip地址
	private void finishWithResult(String server,String name,String groupId, String groupName) {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		// The caller receives these four keys; for a typed IP or a QR scan, the last three are
		// null.
		bundle.putString("address", server);
		bundle.putString("name",name);
		bundle.putString("groupId", groupId);
		bundle.putString("groupName", groupName);
		intent.putExtras(bundle);
		// The result is set before finish so the caller gets RESULT_OK together with this intent.
		setResult(Activity.RESULT_OK,intent);
		finish();
	}

	/**
	 * 获取当前wifi的ip地址
	 * @return 返回ip地址
     */
	private String	 getWifiIp() {
		//获取wifi服务
		WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
		// Stays null when WiFi is turned off.
		String ipAddress = null;
		//判断wifi是否开启
		if (wifiManager.isWifiEnabled()) {
			//获取连接的wifi信息
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			int ipInt = wifiInfo.getIpAddress();
			// getIpAddress holds the first octet in the low byte, so bytes are read from low to
			// high; for example, 0x0100A8C0 gives 192.168.0.1.
			ipAddress = (ipInt & 0xFF) + "." + ((ipInt >> 8) & 0xFF)
					+ "." + ((ipInt >> 16) & 0xFF) + "."
					+ ((ipInt >> 24) & 0xFF);
		}
		return ipAddress;
	}

	/**
	 * 获得当前wifi名称
	 * @return 当前wifi名称
     */
	private String getWifiId() {
		//获取wifi服务
		WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
		wifiManager.getWifiState();
		//getConnectionInfo 返回一个描述WIFi连接信息的WifiInfo对象
		WifiInfo info = wifiManager.getConnectionInfo();
		// 返回当前连接的SSID
		String wifiId =  info != null ? info.getSSID() : null;
		return wifiId;
	}

	/**
	 * 判断输入ip地址是否符合规则
	 * @param val 输入的ip地址
	 * @return 符合规则返回true
	 */
	private boolean isIp(String val) {
		boolean blnResult = false;

		// The pattern only requires four dot-separated groups of one to three digits; the range
		// check follows.
		String strPattern = "\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}";
		if (val.matches(strPattern)) {
			String[] split = val.split("\\.");
			if (Integer.parseInt(split[0]) < 255) {
				if (Integer.parseInt(split[1]) < 255) {
					if (Integer.parseInt(split[2]) < 255) {
						if (Integer.parseInt(split[3]) < 255) {
							blnResult = true;
						}
					}
				}
			}

		}

		return blnResult;
	}

	/**
	 * Watches the teacher-name box: each text change reruns the interaction search with the
	 * current subject filter, and text over the limit is trimmed back.
	 */
	class EditChangedListener implements TextWatcher {
		private CharSequence temp; // 监听前的文本
		private int editStart; // 光标开始位置
		private int editEnd; // 光标结束位置
		/**
		 * Maximum accepted length of the teacher name.
		 */
		private final int charMaxNum = 10;

		EditChangedListener() {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
			// Keeps the sequence seen before the edit; afterTextChanged compares its length with
			// charMaxNum.
			this.temp = s;
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
								  int count) {

			String subjectid = "";
			// Uses the same name-to-id lookup as the spinner listener, so typing keeps the chosen
			// subject filter.
			if(mSubjectName.equals("学科")){
				subjectid = "";
			}else{
				for(int i = 0 ; i < mSubjectList.size() ; i++){
					if(mSubjectList.get(i).name.equals(mSubjectName)){
						subjectid = mSubjectList.get(i).id;
					}
				}
			}

			// Reads the box rather than s; a search request goes out for every change, including
			// changes made by setText.
			getInteractListData(mTeacherNameEdtTxt.getText().toString(),subjectid);
		}

		@Override
		public void afterTextChanged(Editable s) {

			editStart = mTeacherNameEdtTxt.getSelectionStart();
			editEnd = mTeacherNameEdtTxt.getSelectionEnd();

			/** 超过最大字数时删除光标前刚输入的字符，并恢复光标位置 */
			if (temp.length() > charMaxNum) {
				ToastMsg.show("你输入的字数已经超过了限制！");
				// Deletes from just before the cursor to the selection end; with the cursor at 11
				// and no selection, index 10, the character just typed, is removed.
				s.delete(editStart - 1, editEnd);
				int tempSelection = editStart;
				// Setting the text fires this watcher again, and with it another search; the
				// cursor is then restored to the earlier start.
				mTeacherNameEdtTxt.setText(s);
				mTeacherNameEdtTxt.setSelection(tempSelection);
			}
		}

	}

	private View.OnClickListener mOnScanCodeClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The scanned text is passed on as the address without the isIp check that typed input
			// goes through.
			QrCodeHelper.singleton.startCapture(InteractionJoinActivity.this, new QrCodeHelper.OnResultListener() {
				@Override
				public void onResult(String result) {
					getIPAlertDialog(result,null,null,null);
				}
			});
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// All activity results are handed to QrCodeHelper, whatever their request code.
		QrCodeHelper.singleton.onFilterActivityResult(requestCode, resultCode, intent);
	}

}

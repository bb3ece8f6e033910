/*
 * Login screen for the student client. It checks that a login id and password were typed, sends
 * them through AccountInterface.login, and passes the outcome back as Handler messages. The web
 * callback only builds a LOGIN, NEED_COMPLETE_INFO or LOGIN_FAILED message. MyHandler then opens
 * InteractionMainActivity or StudentInfoCompleteActivity, or shows the error, and in each case
 * clears the loading state. setLoadingStatus(true) runs before the request and disables the inputs
 * until a reply arrives. Up to five past login ids are kept in preferences as one "|"-separated
 * string and offered as autocomplete suggestions.
 */
package ckxt.tomorrow.studentapp;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import ckxt.tomorrow.publiclibrary.common.LoadingDisplayHelper;
import ckxt.tomorrow.publiclibrary.common.ToastMsg;
import ckxt.tomorrow.publiclibrary.entity.AccountEntity;
import ckxt.tomorrow.publiclibrary.webInterface.AccountInterface;
import ckxt.tomorrow.publiclibrary.webInterface.WebInterfaceGetResult;
import ckxt.tomorrow.publiclibrary.webInterface.WebInterfaceResult;
import ckxt.tomorrow.studentapp.common.DataSharedPreferencesUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Implements OnEditorActionListener so that the keyboard's done action on the password field
 * starts the same login path as the button.
 */
public class LoginActivity extends Activity implements TextView.OnEditorActionListener {

    AutoCompleteTextView editName;
    EditText editPassword;
    Button btnLogin;

    /**
     * Message what codes shared by the login callback and MyHandler; each value only needs to
     * differ from the other two.
     */
    static final int LOGIN = 256;
    static final int LOGIN_FAILED = 257;
    static final int NEED_COMPLETE_INFO = 273;

    /**
     * Remembered login ids, newest first. The list is loaded from preferences in onCreate and
     * updated by saveCurrentLoginId.
     */
    ArrayList<String> mLoginIdList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        getWindow().setBackgroundDrawable(null);

        editName = ((AutoCompleteTextView) findViewById(R.id.edit_name));
        editPassword = ((EditText) findViewById(R.id.edit_password));
        editPassword.setOnEditorActionListener(this);
        btnLogin = ((Button) findViewById(R.id.btn_login));
        btnLogin.setOnClickListener(onLoginClick);

        // The stored string is split on a literal "|", escaped because split takes a regex. split
        // drops trailing empty strings, so "a|b|" yields [a, b].
        mLoginIdList = new ArrayList<>(Arrays.asList(DataSharedPreferencesUtil.getLoginIdData(this).split("\\|")));
        // Index 0 is the newest id because saveCurrentLoginId inserts at the front. The cursor is
        // then moved to the end of the prefilled text.
        if(mLoginIdList.size() > 1) {
            editName.setText(mLoginIdList.get(0));
            editName.setSelection(editName.getText().length());
        }

        // The suggestions come from an array copied from the list at this point, so ids saved
        // later in this session are not added to them.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,android.R.layout.simple_dropdown_item_1line, mLoginIdList.toArray(new String[mLoginIdList.size()]));
        editName.setAdapter(adapter);

        getVersionName();
    }

    /**
     * 获取当前应用版本号
     */
    private void getVersionName() {
        // Stays empty if the package lookup throws, so the label then shows only its prefix.
        String versionName = "";
        try {
            PackageManager pm = getPackageManager();
            PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
            versionName = pi.versionName;
        } catch(Exception e) {
            Log.e("VersionInfo", "Exception", e);
        }

        TextView versionNameTv = (TextView)findViewById(R.id.version_name_tv);
        versionNameTv.setText("学生端版本：" + versionName);
    }

    /**
     * Remembers a new login id first. At most five are kept, and the oldest (last) entry is dropped.
     */
    private void saveCurrentLoginId() {
        // Only an id not already in the list is saved; a repeated id keeps its current position.
        if(!mLoginIdList.contains(editName.getText().toString())) {
            mLoginIdList.add(0, editName.getText().toString());
            // Example: with five ids stored, adding a sixth at index 0 pushes the oldest to index
            // 5, and that entry is removed.
            if(mLoginIdList.size() > 5){ mLoginIdList.remove(mLoginIdList.size() - 1);}
            String loginIds = "";
            // This builds the string in list order, with a trailing "|". For example, [a, b, c]
            // gives "a|b|c|". split() then drops the empty tail when the string is read back.
            for(int i=0;i<mLoginIdList.size();i++) {
                loginIds = loginIds + mLoginIdList.get(i) + "|";
            }
            DataSharedPreferencesUtil.saveLoginIdData(this, loginIds);
        }
    }

    View.OnClickListener onLoginClick = new View.OnClickListener() {
        public void onClick(View v) {
            loginClick();
        }
    };

    /**
     * Shared by the button and the keyboard done action. An empty field is reported with a toast,
     * and no request is sent.
     */
    private void loginClick() {
        String name = editName.getText().toString();
        String pw = editPassword.getText().toString();

        if (name.length() <= 0) {
            ToastMsg.show("请输入登录账号（身份证号或手机号）");
        }
        else if (pw.length() <= 0) {
            ToastMsg.show("请输入登录密码");
        }
        else {
            // Locks the inputs before the request; every branch of MyHandler unlocks them again.
            setLoadingStatus(true);
            // The callback methods never touch views. They post messages to mHandler, which
            // handles them on the thread it was created on.
            AccountInterface.login(name, pw, new WebInterfaceGetResult(this) {
                protected void onSuccess(WebInterfaceResult result) {
                    AccountEntity entity = result.ResultObject(AccountEntity.class);
                    // A successful login by an account that is not a student is treated like a
                    // failure, with a fixed message passed in msg.obj.
                    if(entity.usertype != AccountEntity.UserType.Student) {
                        Message msg = new Message();
                        msg.what = LOGIN_FAILED;
                        msg.obj = "只有学生可以登录学生客户端";
                        mHandler.sendMessage(msg);
                    }
                    else if(Integer.parseInt(entity.firstlogin) == 1){
                        Message msg = new Message();
                        msg.what = NEED_COMPLETE_INFO;
                        mHandler.sendMessage(msg);
                    }
                    else {
                        // The id is remembered only when login fully succeeds.
                        saveCurrentLoginId();
                        Message msg = new Message();
                        msg.what = LOGIN;
                        mHandler.sendMessage(msg);
                    }
                }

                protected void onFailure(int code, String errInfo) {
                    Message msg = new Message();
                    msg.what = LOGIN_FAILED;
                    // errInfo is shown unchanged by the LOGIN_FAILED branch.
                    msg.obj = errInfo;
                    mHandler.sendMessage(msg);
                }
            });
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // NEXT is ignored and DONE logs in. Every action returns true, which marks it as handled.
        switch(actionId) {
            case EditorInfo.IME_ACTION_NEXT:
                break;
            case EditorInfo.IME_ACTION_DONE:
                loginClick();
                break;
        }
        return true;
    }

    /**
     * Created along with the activity, so it is bound to the main thread's looper.
     */
    private Handler mHandler = new MyHandler(this);
    /**
     * Static and holding only a WeakReference, so queued messages do not keep a finished
     * LoginActivity reachable. If the activity is gone, the message is dropped.
     */
    static class MyHandler extends Handler {
        WeakReference<LoginActivity> mActivity;

        public MyHandler(LoginActivity activity) {
            mActivity = new WeakReference<LoginActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            LoginActivity activity = mActivity.get();

            if (activity != null) {
                switch (msg.what) {
                    case LOGIN:
                        Intent intent = new Intent();
                        intent.setClass(activity, InteractionMainActivity.class);
                        activity.startActivity(intent);
                        // The activity is finished before loading is cleared; the loading helper
                        // is hidden in both navigation cases.
                        activity.finish();
                        activity.setLoadingStatus(false);
                        break;
                    case NEED_COMPLETE_INFO:
                        Intent intentStudentInfoComplete = new Intent();
                        intentStudentInfoComplete.setClass(activity, StudentInfoCompleteActivity.class);
                        activity.startActivity(intentStudentInfoComplete);
                        activity.finish();
                        activity.setLoadingStatus(false);
                        break;
                    case LOGIN_FAILED:
                        activity.setLoadingStatus(false);
                        ToastMsg.show((String)msg.obj);
                        break;
                }
            }
        }
    }

    /**
     * true shows the shared loading indicator and disables the name, password and button; false
     * reverses both.
     */
    void setLoadingStatus(boolean isLoading) {
        if (isLoading){
            LoadingDisplayHelper.singleton.show(this);
        }
        else{
            LoadingDisplayHelper.singleton.hide();
        }

        editName.setEnabled(!isLoading);
        editPassword.setEnabled(!isLoading);
        btnLogin.setEnabled(!isLoading);
    }
}

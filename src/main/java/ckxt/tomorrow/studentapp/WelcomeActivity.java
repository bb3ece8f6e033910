/*
 * Runs the startup splash flow: on first launch it opens the introduction screen and finishes;
 * otherwise it checks the server's latest student version, loads base info, then tries an
 * automatic login with the stored account before moving to the login, main or profile-completion
 * screen. The steps chain through asynchronous callbacks: stepCheckVersion leads to
 * stepGetBaseData (directly, after the update is declined, or after a failed download), and its
 * success posts DO_LOGIN to the handler, which calls login. MyHandler reaches the activity only
 * through a weak reference and drops messages once it has been collected. mOpenTime, set in
 * onCreate, lets gotoLoginActivity wait so the splash stays up at least MIN_SHOW_TIME
 * milliseconds.
 */
package ckxt.tomorrow.studentapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;

import ckxt.tomorrow.publiclibrary.common.DataDictionary;
import ckxt.tomorrow.publiclibrary.common.FileDownloadHelper;
import ckxt.tomorrow.publiclibrary.common.LoadingDisplayHelper;
import ckxt.tomorrow.publiclibrary.common.ToastMsg;
import ckxt.tomorrow.publiclibrary.common.hdsm.HDStudentAccountManager;
import ckxt.tomorrow.publiclibrary.entity.AccountEntity;
import ckxt.tomorrow.publiclibrary.entity.BaseDataEntity;
import ckxt.tomorrow.publiclibrary.entity.VersionEntity;
import ckxt.tomorrow.publiclibrary.webInterface.AccountInterface;
import ckxt.tomorrow.publiclibrary.webInterface.BaseInfoInterface;
import ckxt.tomorrow.publiclibrary.webInterface.WebInterfaceGetResult;
import ckxt.tomorrow.publiclibrary.webInterface.WebInterfaceResult;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Date;

public class WelcomeActivity extends Activity {

    /**
     * Message code sent when the update download fails; the handler answers with a toast and
     * resumes with stepGetBaseData.
     */
    static final int DOWNLOAD_ERROR = 0x12000000;

    /**
     * Built during field initialisation with this activity; it handles both message codes and also
     * runs the delayed runnables posted by stepGetBaseData and gotoLoginActivity.
     */
    private Handler mHandler = new MyHandler(this);
    static final int DO_LOGIN = 0x12000001;
    /**
     * Minimum time in milliseconds between mOpenTime and opening the login screen.
     */
    static final long MIN_SHOW_TIME = 2000;  //毫秒
    /**
     * Wall-clock milliseconds taken in onCreate just before the version check; read only by
     * gotoLoginActivity.
     */
    long mOpenTime;


    /**
     * Static nested class, so it holds no implicit reference to the activity, only the weak one
     * below.
     */
    static class MyHandler extends Handler {
        WeakReference<WelcomeActivity> mActivity;

        public MyHandler(WelcomeActivity activity) {
            mActivity = new WeakReference<WelcomeActivity>(activity);
        }

        @Override

        public void handleMessage(Message msg) {
            // If the activity has been collected, get returns null and the message is dropped
            // without any action.
            WelcomeActivity activity = mActivity.get();
            if (activity != null) {
                switch (msg.what) {
                    case DOWNLOAD_ERROR:
                        ToastMsg.show("下载新版本失败");
                        activity.stepGetBaseData();
                        break;
                    case DO_LOGIN:
                        activity.login();
                        break;
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hides the shared loading indicator during the splash; each exit to the login, main or
        // profile screen turns it back on.
        LoadingDisplayHelper.singleton.setVisible(false);
        // On first launch the introduction screen is started and this activity finishes without
        // inflating its layout or starting any network step.
        if(jumpToGuideActivity()) finish();
        else {
            setContentView(R.layout.activity_welcome);
            getWindow().setBackgroundDrawable(null);
            mOpenTime = new Date().getTime();
            stepCheckVersion();
        }
    }

    /**
     * Every path out of here reaches stepGetBaseData, except an accepted update whose downloaded
     * package passes the signature check, which installs and ends the process.
     */
    void stepCheckVersion() {

        BaseInfoInterface.getLatestVersion(VersionEntity.VersionType.Student.toString(), new WebInterfaceGetResult(this) {
            @Override
            protected void onSuccess(WebInterfaceResult r) {

                final VersionEntity ve = r.ResultObject(VersionEntity.class);
                // A missing record or an empty code skips the comparison and goes straight to base
                // data.
                if (ve != null && ve.code.length() > 0) {
                    int newVersion = Integer.valueOf(ve.code);
                    // checkVersion returns true only when the codes match; any mismatch, for
                    // example server 12 against installed 11, leads to the update dialog.
                    if (checkVersion(newVersion)) {
                        stepGetBaseData();
                    } else {
                        // Stores the version record under "version" in the shared DataDictionary
                        // before prompting.
                        DataDictionary.singleton.putData("version",ve);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The download address is the ckxt.downloads system property, or
                                // the default base when it is unset, with ve.url appended.
                                showUpdateDialog(System.getProperty("ckxt.downloads", "http://www.downloads.example/") + ve.url);
                            }
                        });
                    }
                } else {
                    stepGetBaseData();
                }
            }

            @Override
            protected void onFailure(int errCode, String errInfo) {
                // A failed version check only shows the message and carries on; it never stops
                // startup.
                ToastMsg.show(errInfo);
                stepGetBaseData();
            }
        });
    }


    void stepGetBaseData() {
        BaseInfoInterface.getBaseInfo( new WebInterfaceGetResult(this) {
            @Override
            protected void onSuccess(WebInterfaceResult r) {
                BaseDataEntity ret = r.ResultObject(BaseDataEntity.class);
                DataDictionary.singleton.putData("BaseInfo",ret);
                // Login is reached through a handler message instead of a direct call, so it runs
                // on the thread that created mHandler during activity construction.
                doLogin();
            }

            @Override
            protected void onFailure(int errCode, String errInfo) {
                // On failure the whole sequence restarts from the version check after
                // MIN_SHOW_TIME, so it repeats until base info is fetched.
                ToastMsg.show(errInfo);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        stepCheckVersion();
                    }
                }, MIN_SHOW_TIME);
            }
        });
    }

    /**
     * Reads the isFirstIn flag, default true, from the private "ckxt_student_app_data"
     * preferences; nothing here sets it to false.
     */
    boolean jumpToGuideActivity(){
        boolean jumped=false;

        SharedPreferences sp = getSharedPreferences("ckxt_student_app_data", MODE_PRIVATE);
        if (sp.getBoolean("isFirstIn", true)) {
            Intent intent  = new Intent(this, IntroduceActivity.class);
            // Tells the introduction screen that a login is still required after it.
            intent.putExtra("needLogin",true);
            this.startActivity(intent);
            jumped =true;
        }
        return jumped;
    }

    void doLogin(){
        Message msg = new Message();
        msg.what = DO_LOGIN;
        mHandler.sendMessage(msg);
    }

    /**
     * Example: opened at 1000 and called at 2500 gives diff = 1000 + 2000 - 2500 = 500 ms of
     * delay; called at 3500 gives -500 and the runnable is posted at once.
     */
    void gotoLoginActivity() {

        long closing = new Date().getTime();
        long diff = mOpenTime + MIN_SHOW_TIME - closing;
        Runnable r = new Runnable() {
            @Override
            public void run() {
                LoadingDisplayHelper.singleton.setVisible(true);
                Intent intent = new Intent();
                intent.setClass(WelcomeActivity.this, LoginActivity.class);
                startActivity(intent);
                finish();
            }
        };
        if(diff > 0)mHandler.postDelayed(r,diff);
        else mHandler.post(r);

    }
    /**
     * Unlike the login path, this opens the main screen at once without honouring MIN_SHOW_TIME.
     */
    void gotoMainActivity() {
        Intent intent = new Intent();
        intent.setClass(this, InteractionMainActivity.class);
        startActivity(intent);
        finish();
        LoadingDisplayHelper.singleton.setVisible(true);
    }

    /**
     * Auto-login is tried only for a saved account of Student type; a missing or other account
     * goes straight to the login screen.
     */
    void login(){

        AccountEntity ae = HDStudentAccountManager.singleton.getAccount();
        if (ae != null && ae.usertype == AccountEntity.UserType.Student) {
            AccountInterface.login(ae.username, ae.password, new WebInterfaceGetResult(this) {
                @Override
                protected void onSuccess(WebInterfaceResult r) {
                    AccountEntity ae = r.ResultObject(AccountEntity.class);
                    // A reply whose user type is Unknown is treated as a rejected login.
                    if (ae.usertype == AccountEntity.UserType.Unknown) {
                        gotoLoginActivity();
                    } else {
                        // firstlogin is parsed as an integer; only the value 1 opens the
                        // profile-completion screen.
                        if (Integer.parseInt(ae.firstlogin) == 1) {   //如果是首次登陆，则进入基本资料页面
                            gotoStudentInfoCompleteActivity();
                        } else {
                            gotoMainActivity();
                        }
                    }
                }

                @Override
                protected void onFailure(int errCode, String errInfo) {
                    ToastMsg.show(errInfo);
                    gotoLoginActivity();
                }
            });

        } else {
            gotoLoginActivity();
        }
    }
    private void gotoStudentInfoCompleteActivity() {
        Intent intent = new Intent();
        intent.setClass(this, StudentInfoCompleteActivity.class);
        startActivity(intent);
        finish();
        LoadingDisplayHelper.singleton.setVisible(true);
    }

    /**
     * Returns true when the codes match and also when the own package info can't be read, since
     * sameVersion keeps its initial true, so that failure never triggers an update prompt.
     */
    boolean checkVersion(int newVersion) {
        boolean sameVersion = true;
        PackageInfo info;
        try {
            info = getPackageManager().getPackageInfo(getPackageName(), 0);
            if(info.versionCode != newVersion)
                sameVersion = false;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return sameVersion;
    }

    /**
     * The positive button starts the download; the negative button and cancelling (for example
     * with back) both resume with base data, while touches outside the dialog are ignored.
     */
    void showUpdateDialog(final String url) {
        AlertDialog.Builder dlg = new AlertDialog.Builder(this);
        dlg.setTitle("版本升级");
        dlg.setMessage("有新版本，是否立即下载？");
        dlg.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                new FileDownloadHelper().download(WelcomeActivity.this, url, VersionEntity.VersionType.Student.toString(), new FileDownloadHelper.OnResultListener() {
                    @Override
                    public void onSuccess(File file) {
                        // A package that fails the check is deleted and startup continues as if
                        // the update had been declined.
                        if (hasSameSignature(file)) {
                            installApk(file);
                        } else {
                            file.delete();
                            ToastMsg.show("新版本校验失败");
                            stepGetBaseData();
                        }
                    }

                    @Override
                    public void onFailed(String error) {
                        ToastMsg.show(error);
                        // Goes through the handler so the toast and base data step run where the
                        // handler dispatches.
                        mHandler.sendEmptyMessage(DOWNLOAD_ERROR);
                    }
                });
            }
        });
        dlg.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                stepGetBaseData();
            }
        });
        dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                stepGetBaseData();
            }
        });
        AlertDialog ad = dlg.create();
        ad.setCanceledOnTouchOutside(false);
        ad.show();
    }

    /**
     * Accepts the file only if it parses as a package, carries at least one signature, declares
     * this app's package name, and its signature array equals the installed one element by element
     * in the same order; a failed lookup of the own package returns false.
     */
    private boolean hasSameSignature(File file) {
        PackageManager pm = getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null || archive.signatures.length == 0
                || !getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo own = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            return Arrays.equals(own.signatures, archive.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Opens the system installer for the file in a new task, then kills this process straight
     * after starting it.
     */
    void installApk(File file) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");

        startActivity(intent);
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Back finishes the activity and exits the process; every key returns true, so all key events
     * are consumed here.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.finish();
            System.exit(0);
        }
        return true;
    }

}

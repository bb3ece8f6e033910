/*
 * Settings dialog activity that shows the app version and cache size and offers three actions:
 * clear cache, change password and cancel account. onCreate wires the views, fills in the cache
 * size, starts binding the interaction client service, then shows the version. Clear cache and
 * cancel account each ask for confirmation first, while change password does not. Each action ends
 * by returning a result with a type code through sendIntent. Cancel account also resets the stored
 * login and account state before returning. The bound service is used only to check for a running
 * interaction, and onDestroy unbinds it.
 */
package ckxt.tomorrow.studentapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ckxt.tomorrow.publiclibrary.common.CKApplication;
import ckxt.tomorrow.publiclibrary.common.ClearCacheHelper;
import ckxt.tomorrow.publiclibrary.common.DataDictionary;
import ckxt.tomorrow.publiclibrary.common.ToastMsg;
import ckxt.tomorrow.publiclibrary.common.hdsm.HDStudentAccountManager;
import ckxt.tomorrow.publiclibrary.interaction.InteractionClientService;
import ckxt.tomorrow.publiclibrary.interaction.InteractionService;
import ckxt.tomorrow.studentapp.common.DataSharedPreferencesUtil;

public class InteractionMainSettingDialogActivity extends Activity implements
        View.OnClickListener {

    private TextView mMemorySize;
    private RelativeLayout mClearCacheLinearLayout;
    private LinearLayout mChangePasswordLinearLayout;
    private LinearLayout mCancellationLinearLayout;
    private TextView mClearCache;
    /**
     * Stays null until the bind callback runs, so code that uses it must handle null as "service
     * not ready yet".
     */
    private InteractionClientService mInteractionClient;
    /**
     * Kept from bindService so that onDestroy can unbind the same connection.
     */
    private ServiceConnection mServiceConnection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.interaction_main_set_dialog);
        // initView must run before getMemorySize, because getMemorySize writes to the views that
        // initView looks up.
        initView();
        getMemorySize();
        // Binding is asynchronous: mInteractionClient is set later, in onResult, not when this
        // call returns.
        mServiceConnection = InteractionService.bindService(
                InteractionMainSettingDialogActivity.this,
                InteractionClientService.class,
                new InteractionService.OnBindResultListener() {

                    @Override
                    public void onResult(InteractionService service) {
                        mInteractionClient = (InteractionClientService) service;
                    }
                });
        getVersionName();
    }

    @Override
    protected void onDestroy() {
        // Releases the connection made in onCreate.
        unbindService(mServiceConnection);
        super.onDestroy();
    }

    private void getVersionName() {
        // If the package lookup throws, this stays empty and the label shows only its prefix.
        String versionName = "";
        try {
            PackageManager pm = getPackageManager();
            PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
            versionName = pi.versionName;
        } catch (Exception e) {
            Log.e("VersionInfo", "Exception", e);
        }
        TextView versionNameTv = (TextView) findViewById(R.id.version_name_tv);
        versionNameTv.setText("版本：" + versionName);
    }

    private void getMemorySize() {
        String memorysize = ClearCacheHelper.getAutoFileOrFilesSize(CKApplication.StoragePath);
        // A size string of ".00MB" counts as an empty cache, so the size label is hidden and the
        // clear row is disabled and greyed out.
        if (memorysize.equals(".00MB")) {
            mMemorySize.setVisibility(View.GONE);
            mClearCacheLinearLayout.setEnabled(false);
            mClearCacheLinearLayout.setBackgroundResource(R.drawable.interaction_set_button_item_bg_s);
            mClearCache.setTextColor(0xffaaaaaa);
        }
        // Adds a leading zero to sizes below one, so ".50MB" is shown as "0.50MB".
        if (memorysize.substring(0, 1).equals(".")) {
            memorysize = "0" + memorysize;
        }
        // The text is set even when the label was hidden above, so it is ready if the view is
        // shown again.
        mMemorySize.setText("共" + memorysize);
    }

    private void initView() {
        mClearCacheLinearLayout = (RelativeLayout) findViewById(R.id.clearcache_linearlayout);
        mClearCacheLinearLayout.setOnClickListener(this);

        mChangePasswordLinearLayout = (LinearLayout) findViewById(R.id.changepassword_linearlayout);
        mChangePasswordLinearLayout.setOnClickListener(this);

        mCancellationLinearLayout = (LinearLayout) findViewById(R.id.cancellation_linearlayout);
        mCancellationLinearLayout.setOnClickListener(this);

        mMemorySize = (TextView) findViewById(R.id.memorysize_tv);

        mClearCache = (TextView) findViewById(R.id.clearcache_tv);
    }

    @Override
    public void onClick(View v) {
        // Each case is matched by view id against the three rows that initView registered.
        switch (v.getId()) {
            case R.id.clearcache_linearlayout: {
                showEmptyCacheDialog();
                break;
            }
            case R.id.changepassword_linearlayout: {
                sendIntent(1);
                finish();
                break;
            }
            case R.id.cancellation_linearlayout: {
                cancellationDialog();
                break;
            }

            default:
                break;
        }
    }

    private void showEmptyCacheDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("温馨提示");
        builder.setMessage("该功能将清除本应用所有保存数据，包含当前主页面显示的图片，请谨慎选择。");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Confirming only returns type 0 to the caller. Nothing is cleared in this
                // activity itself.
                sendIntent(0);
            }
        });
        // A null listener means Cancel just closes the dialog.
        builder.setNegativeButton("取消", null);
        AlertDialog dialog = builder.create();
        // Touching outside does not dismiss the dialog, so the user has to pick a button or press
        // back.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        dialog.setOnDismissListener(null);
    }

    /**
     * Every action reports back through this one method with result code RESULT_OK, so the
     * caller must tell actions apart by the "type" extra: 0 clears the cache, 1 changes the
     * password, 3 cancels the account. It also finishes this activity.
     */
    private void sendIntent(int extraType) {
        Intent intent = new Intent();
        intent.putExtra("type", extraType);
        setResult(RESULT_OK, intent);
        finish();
    }

    private void cancellationDialog() {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage("确认注销账户吗？")
                .setTitle("温馨提示")
                .setPositiveButton("确认",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Cancelling is refused while an interaction is in progress, and
                                // before the bind callback has delivered the service.
                                if (mInteractionClient == null || mInteractionClient.isInteracting()) {
                                    ToastMsg.show("请先退出互动");
                                    return;
                                }
                                // Clears state in order: cancel on the account manager, then the
                                // saved login id, then the account held by both singletons, before
                                // type 3 is returned.
                                HDStudentAccountManager.singleton.cancelAccount();
                                DataSharedPreferencesUtil.saveLoginIdData(InteractionMainSettingDialogActivity.this, null);
                                DataDictionary.singleton.setAccount(null);
                                HDStudentAccountManager.singleton.setAccount(null);
                                // Returns type 3 so the caller can react to the cancelled account.
                                sendIntent(3);
                                finish();
                            }
                        })
                .setNegativeButton("取消", null)
                .create();
        dialog.show();
    }
}

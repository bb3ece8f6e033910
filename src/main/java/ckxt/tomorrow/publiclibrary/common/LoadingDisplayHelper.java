/*
 * Manages one shared ProgressDialog that can be shown on a given Context and hidden again. show,
 * hide and setInfo all act on the single mDialog, and mIsShow with mContext makes a repeated show
 * on the same Context do nothing.
 */
package ckxt.tomorrow.publiclibrary.common;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * 正在加载的提示框。setVisible(false) 时 show 不显示
 */
public class LoadingDisplayHelper {

    public static LoadingDisplayHelper singleton = new LoadingDisplayHelper();

    public boolean mIsShow = false;
    private boolean mVisible = true;
    private String mInfo = "";
    private ProgressDialog mDialog;
    private Context mContext;

    public void show(Context context) {
        // Returns early when showing is disabled, or when the dialog is already up on this same
        // Context. A different Context first dismisses the old dialog.
        if (!mVisible || (mIsShow && context == mContext)) return;
        hide();
        mContext = context;
        mDialog = new ProgressDialog(context);
        mDialog.setMessage(mInfo.length() > 0 ? mInfo : "正在加载...");
        mDialog.setCancelable(false);
        mDialog.show();
        mIsShow = true;
    }

    public void hide() {
        if (mDialog != null && mDialog.isShowing()) mDialog.dismiss();
        mDialog = null;
        mContext = null;
        mIsShow = false;
    }

    public void setInfo(String info) {
        mInfo = info == null ? "" : info;
        if (mDialog != null) mDialog.setMessage(mInfo.length() > 0 ? mInfo : "正在加载...");
    }

    public void setVisible(boolean visible) {
        mVisible = visible;
    }
}

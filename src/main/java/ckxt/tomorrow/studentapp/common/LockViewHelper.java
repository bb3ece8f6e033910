/*
 * Shows a full-screen lock overlay above other apps by adding a view directly to the window
 * manager as a system alert window. The overlay is labelled with the current group, the student's
 * name and the teacher. One shared instance holds the bound activity, and show does nothing until
 * bindActivity has run. unbindActivity removes the overlay before dropping the references. isShow
 * and hide both depend on the view being attached, as reported by isShown.
 */
package ckxt.tomorrow.studentapp.common;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import ckxt.tomorrow.publiclibrary.common.CKApplication;
import ckxt.tomorrow.publiclibrary.common.DataDictionary;
import ckxt.tomorrow.studentapp.InteractionMainActivity;
import ckxt.tomorrow.studentapp.R;

public class LockViewHelper {

	/**
	 * This is the only instance, because the constructor is private.
	 */
	public static LockViewHelper singleton = new LockViewHelper();

	private InteractionMainActivity mActivity;
	private View mFloatView;

	private LockViewHelper() {

	}

	public void bindActivity(InteractionMainActivity activity) {
		if (activity != null) {
			mActivity = activity;
			// show only uses this view as a guard; it inflates a fresh view each time it adds the
			// overlay.
			mFloatView = View.inflate(mActivity, R.layout.activity_interaction_lock, null);
			mFloatView.setBackgroundColor(0xFFFFFCF1);
		}
	}

	public void unbindActivity() {
		hide();
		mActivity = null;
		mFloatView = null;
	}

	public void show() {
		// Returns early when nothing is bound or the overlay is already visible, so repeated calls
		// never add a second overlay.
		if (mActivity == null || mFloatView == null || mFloatView.isShown()) {
			return;
		}
		mFloatView = View.inflate(mActivity, R.layout.activity_interaction_lock, null);
		mFloatView.setBackgroundColor(0xFFFFFCF1);
		TextView lockIdTv = (TextView)mFloatView.findViewById(R.id.lock_id_tv);
		String fromWho = DataDictionary.singleton.getAccount().name;
		// The group and teacher names are read from static fields of InteractionMainActivity, so
		// the label shows whatever values those fields hold when show is called.
		lockIdTv.setText("群组：" + InteractionMainActivity.mGroupNameValue + " | " + "姓名：" + fromWho + " | "+"教师："+InteractionMainActivity.mTeacherNameValue);


		Rect outRect = new Rect();
		mActivity.getWindow().getDecorView().getWindowVisibleDisplayFrame(outRect);
		WindowManager windowManager = (WindowManager) CKApplication.singleton.getSystemService(Context.WINDOW_SERVICE);
		WindowManager.LayoutParams lockViewParam = new WindowManager.LayoutParams();
		// TYPE_SYSTEM_ALERT requires the overlay permission. With MATCH_PARENT in both directions
		// the view covers the whole screen, so FLAG_NOT_TOUCH_MODAL leaves no outside area for
		// touches to pass through.
		lockViewParam.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
		lockViewParam.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
		lockViewParam.width = WindowManager.LayoutParams.MATCH_PARENT;
		lockViewParam.height = WindowManager.LayoutParams.MATCH_PARENT;
		lockViewParam.gravity = Gravity.TOP | Gravity.START;
		lockViewParam.format = PixelFormat.TRANSLUCENT;
		lockViewParam.x = 0;
		lockViewParam.y = 0;
		windowManager.addView(mFloatView, lockViewParam);
	}

	public boolean isShow() {
		return mActivity != null && mFloatView != null && mFloatView.isShown();
	}

	public void hide() {
		// Removes the view only when it is attached, because calling removeView on a view that was
		// never added throws an exception.
		if (mActivity == null || mFloatView == null || !mFloatView.isShown()) {
			return;
		}
		WindowManager windowManager = (WindowManager) mActivity.getSystemService(Context.WINDOW_SERVICE);
		windowManager.removeView(mFloatView);
	}

}

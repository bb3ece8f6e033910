/*
 * Lets the student change the account password from a dialog-styled screen. Tapping the change
 * button, or pressing Done on the last field, runs changePassword. It checks the three inputs in a
 * fixed order and shows a toast for the first rule that fails. When all rules pass, a confirmation
 * dialog sends the change to the server. On success, the new password is written to the cached
 * account in both DataDictionary and HDStudentAccountManager, and the screen closes.
 */
package ckxt.tomorrow.studentapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import ckxt.tomorrow.publiclibrary.common.DataDictionary;
import ckxt.tomorrow.publiclibrary.common.ToastMsg;
import ckxt.tomorrow.publiclibrary.common.hdsm.HDStudentAccountManager;
import ckxt.tomorrow.publiclibrary.entity.AccountEntity;
import ckxt.tomorrow.publiclibrary.webInterface.AccountInterface;
import ckxt.tomorrow.publiclibrary.webInterface.WebInterfaceGetResult;
import ckxt.tomorrow.publiclibrary.webInterface.WebInterfaceResult;

/**
 * 修改密码
 *
 */
public class InteractionMainChangePasswordDialogActivity extends Activity implements View.OnClickListener ,TextView.OnEditorActionListener {

	private EditText mOldPassWord;
	private EditText mNewPassWord;
	private EditText mNewPassWordAgain;
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.interaction_main_change_password_dialog);
		initView();
	}

	/**
	 * 初始化界面
	 */
	private void initView(){
		LinearLayout changePasswordBtn = (LinearLayout) findViewById(R.id.changepassword_linearlayout);
		changePasswordBtn.setOnClickListener(this);
		mOldPassWord = (EditText) findViewById(R.id.old_password_ed);
		mNewPassWord = (EditText) findViewById(R.id.new_password_ed);
		mNewPassWordAgain = (EditText) findViewById(R.id.new_password_again_ed);
		// Only the confirm-again field submits on the keyboard Done action.
		mNewPassWordAgain.setOnEditorActionListener(this);
	}
	/**
	 * view的点击事件
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.changepassword_linearlayout:
				changePassword();
				break;
			default:
				break;
		}
	}

	/**
	 * 改变密码
	 */
	private void changePassword(){
		String oldpwd = mOldPassWord.getText().toString();
		String newpwd = mNewPassWord.getText().toString();
		String newpwdagain = mNewPassWordAgain.getText().toString();

		//密码长度至少6位
		if ((oldpwd.length()>5)&&(newpwd.length()>5)&&(newpwdagain.length()>5)) {

			AccountEntity account = DataDictionary.singleton.getAccount();
			//获取保存的旧密码和输入的旧密码进行比对
			if (oldpwd.equals(account.password)) {
				//密码中不可有空格
				if(!oldpwd.contains(" ")&&!newpwd.contains(" ")&&!newpwdagain.contains(" ")) {
					//判断新密码两次输入是否相同
					if (newpwd.equals(newpwdagain)) {
						//调用修改密码对话框
						showChangePasswordDialog(oldpwd, newpwd);
					} else {
						ToastMsg.show("新密码两次输入不相同");
						// Both new-password fields are cleared on a mismatch so they are typed
						// again together.
						mNewPassWord.setText("");
						mNewPassWordAgain.setText("");
					}
				}else{
					ToastMsg.show("密码中不可包含空格");
					// Only fields that contain a space are cleared, so valid entries stay in
					// place.
					if (oldpwd.contains(" ")) {
						mOldPassWord.setText("");
					}
					if (newpwd.contains(" ")) {
						mNewPassWord.setText("");
					}
					if (newpwdagain.contains(" ")) {
						mNewPassWordAgain.setText("");
					}
				}
			} else {
				//旧密码不正确，输入框内的内容清空
				mOldPassWord.setText("");
				ToastMsg.show("旧密码输入不正确");
			}
		}else{
			ToastMsg.show("请输入长度6-30位密码");
		}
	}

	/**
	 * 输入完成键点击事件
	 */
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		switch (actionId) {
			case EditorInfo.IME_ACTION_DONE:
				changePassword();
				break;
			default:
				break;
		}
		// Returns true for every action, so the editor's default handling never runs.
		return true;
	}

	/**
	 * 修改密码确认对话框
	 * @param oldpwd 旧密码
	 * @param newpwd 新密码
     */
	private void showChangePasswordDialog(final String oldpwd, final String newpwd){
		// 创建Dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("温馨提示");
		builder.setMessage("您确定修改密码吗？");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				//调用输入的旧密码和新密码，修改
				AccountInterface.changePassword(oldpwd, newpwd, new WebInterfaceGetResult(InteractionMainChangePasswordDialogActivity.this) {
					@Override
					protected void onSuccess(WebInterfaceResult result) {
						ToastMsg.show("密码修改成功");
						//把新的密码保存到account中，并重新保存到DataDictionary及HDStudentAccountManager
						AccountEntity accountEntity = DataDictionary.singleton.getAccount();
						// The cached password changes only after the server accepts it, so the
						// local old-password check in changePassword stays in step with the
						// server.
						accountEntity.password = newpwd;
						DataDictionary.singleton.setAccount(accountEntity);
						HDStudentAccountManager.singleton.setAccount(accountEntity);
						//finish当前activity
						InteractionMainChangePasswordDialogActivity.this.finish();
					}
					@Override
					protected void onFailure(int code, String errInfo) {
						ToastMsg.show(errInfo);
					}
				});
			}
		});
		// A null listener makes Cancel only close the dialog.
		builder.setNegativeButton("取消", null);
		AlertDialog dialog = builder.create();
		// Touches outside the dialog do not dismiss it, so only its buttons close it.
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		dialog.setOnDismissListener(null);
	}

}

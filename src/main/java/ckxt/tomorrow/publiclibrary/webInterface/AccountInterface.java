/*
 * Account calls that wrap WebInterfaceResult.post. login and completeStudentInfo route their reply
 * through keepAccount, which stores the returned account, with the password kept on the client,
 * before the caller's callback runs.
 */
package ckxt.tomorrow.publiclibrary.webInterface;

import ckxt.tomorrow.publiclibrary.common.DataDictionary;
import ckxt.tomorrow.publiclibrary.common.hdsm.HDStudentAccountManager;
import ckxt.tomorrow.publiclibrary.entity.AccountEntity;
import ckxt.tomorrow.studentapp.common.Configer;

/**
 * 账户接口
 */
public class AccountInterface {

    /**
     * 登录成功后账户（含密码和会话）保存到 DataDictionary 和 HDStudentAccountManager；callback 可为空
     */
    public static void login(String name, String pw, WebInterfaceGetResult callback) {
        // The field array alternates name and value, as post expects.
        WebInterfaceResult.post(Configer.Login, new String[]{"username", name, "password", pw}, null,
                keepAccount(pw, callback));
    }

    public static void changePassword(String oldPassword, String newPassword, WebInterfaceGetResult callback) {
        WebInterfaceResult.post(Configer.ChangePassword,
                new String[]{"oldpassword", oldPassword, "newpassword", newPassword}, null, callback);
    }

    /**
     * 完善学生信息（首次登录），成功后更新保存的账户
     */
    public static void completeStudentInfo(String username, String gradeId, String summary, String headpic,
                                           WebInterfaceGetResult callback) {
        // Reuses the saved password so that the re-stored account keeps it. The account in
        // DataDictionary must be non-null when this is called, since its password is read at once.
        WebInterfaceResult.post(Configer.SaveUserInfo, new String[]{"username", username, "gradeid", gradeId,
                "summary", summary, "headpic", headpic}, null,
                keepAccount(DataDictionary.singleton.getAccount().password, callback));
    }

    /**
     * 成功时把返回的账户（带上密码）保存到 DataDictionary 和 HDStudentAccountManager，再交给 callback
     */
    private static WebInterfaceGetResult keepAccount(final String pw, final WebInterfaceGetResult callback) {
        // The wrapper's own context is null. Like every callback from post, it runs on the main
        // thread.
        return new WebInterfaceGetResult(null) {
            @Override
            protected void onSuccess(WebInterfaceResult result) {
                AccountEntity account = result.ResultObject(AccountEntity.class);
                // The returned account gets the password the user typed, so the copy saved in
                // HDStudentAccountManager for auto-login includes it.
                account.password = pw;
                DataDictionary.singleton.setAccount(account);
                HDStudentAccountManager.singleton.setAccount(account);
                if (callback != null) callback.onSuccess(result);
            }

            @Override
            protected void onFailure(int code, String errInfo) {
                if (callback != null) callback.onFailure(code, errInfo);
            }
        };
    }
}

package ckxt.tomorrow.studentapp;

import android.content.ComponentName;

import org.junit.Test;

import ckxt.tomorrow.publiclibrary.common.hdsm.HDStudentAccountManager;
import ckxt.tomorrow.publiclibrary.interaction.InteractionClientService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTestBase {

    private void openSettings() {
        openLogin();
        login("13800000001", "123456");
        host.back();
        host.click("tv_Set", 0);
        assertEquals(InteractionMainSettingDialogActivity.class, host.top().getClass());
    }

    private void changePassword(String old, String pw, String again) {
        host.type("old_password_ed", old);
        host.type("new_password_ed", pw);
        host.type("new_password_again_ed", again);
        host.click("changepassword_linearlayout", 0);
    }

    private void logOut() {
        host.click("tv_Set", 0);
        host.click("cancellation_linearlayout", 0);
        host.dialog("positive");
        assertEquals(LoginActivity.class, host.top().getClass());
    }

    @Test
    public void changedPasswordLogsIn() {
        openSettings();
        host.click("changepassword_linearlayout", 0);
        assertEquals(InteractionMainChangePasswordDialogActivity.class, host.top().getClass());
        changePassword("123456", "654321", "654321");
        host.dialog("positive");
        host.waitMs(500);
        assertTrue(host.newToasts().contains("密码修改成功"));
        logOut();
        login("13800000001", "654321");
        assertEquals(InteractionWelcomeActivity.class, host.top().getClass());
    }

    @Test
    public void badPasswordChangesAreRefused() {
        openSettings();
        host.click("changepassword_linearlayout", 0);
        changePassword("12345", "654321", "654321");
        changePassword("111111", "654321", "654321");
        changePassword("123456", "654321", "654322");
        changePassword("123456", "654 321", "654 321");
        assertEquals("[请输入长度6-30位密码, 旧密码输入不正确, 新密码两次输入不相同, 密码中不可包含空格]",
                host.newToasts().toString());
        assertNull(host.dialog());
        assertEquals(InteractionMainChangePasswordDialogActivity.class, host.top().getClass());
    }

    @Test
    public void logOutBeforeTheServiceIsBoundIsRefused() {
        openLogin();
        login("13800000001", "123456");
        host.back();
        shadowOf(host.app).declareComponentUnbindable(new ComponentName(host.app, InteractionClientService.class));
        host.click("tv_Set", 0);
        host.click("cancellation_linearlayout", 0);
        host.dialog("positive");
        assertTrue(host.newToasts().contains("请先退出互动"));
        assertNotNull(HDStudentAccountManager.singleton.getAccount());
    }

    @Test
    public void logOutForgetsStoredAccount() {
        openSettings();
        host.back();
        logOut();
        assertNull(HDStudentAccountManager.singleton.getAccount());
        host.restart(WelcomeActivity.class);
        host.waitMs(2500);
        assertEquals(LoginActivity.class, host.top().getClass());
    }
}

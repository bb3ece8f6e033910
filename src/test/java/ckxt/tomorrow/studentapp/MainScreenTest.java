package ckxt.tomorrow.studentapp;

import android.app.AlertDialog;
import android.content.Context;

import org.junit.Test;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

import ckxt.tomorrow.publiclibrary.common.CKApplication;
import ckxt.tomorrow.studentapp.common.Configer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainScreenTest extends AppTestBase {

    @Test
    public void newVersionNotesShownOnce() {
        host.app.getSharedPreferences("ckxt_student_app_data", Context.MODE_PRIVATE).edit()
                .putBoolean("isFirstIn", false).commit();
        host.launch(WelcomeActivity.class);
        host.waitMs(2500);
        login("13800000001", "123456");
        assertEquals(NewVersionFunctionPromptsActivity.class, host.top().getClass());
        assertEquals("1. 加入互动列表可按学科和教师筛选\n\n2. 设置中可修改密码和清除缓存",
                text("version_info"));
        host.click("close", 0);
        assertEquals(InteractionWelcomeActivity.class, host.top().getClass());
        host.restart(WelcomeActivity.class);
        host.waitMs(1000);
        assertEquals(InteractionWelcomeActivity.class, host.top().getClass());
    }

    @Test
    public void mainScreenBehindAnotherHoldsNoWakeLock() {
        openLogin();
        login("13800000001", "123456");
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void joinWithoutOverlayPermissionOnlyAsksForIt() {
        openLogin();
        login("13800000001", "123456");
        ShadowSettings.setCanDrawOverlays(false);
        host.click("welcome_join_btn", 0);
        assertEquals("互动课堂学生端需要相关权限，否则无法使用，请你授予。", shadowOf((AlertDialog) host.dialog()).getMessage().toString());
        assertEquals(InteractionMainActivity.class, host.top().getClass());
    }

    @Test
    public void largeCacheIsReportedAndCleared() throws Exception {
        openLogin();
        File big = new File(CKApplication.ImagePath, "old.png");
        try (RandomAccessFile f = new RandomAccessFile(big, "rw")) {
            f.setLength(101L * 1024 * 1024);
        }
        login("13800000001", "123456");
        assertEquals("缓存已经达到101.00MB，请及时清理", shadowOf((AlertDialog) host.dialog()).getMessage().toString());
        host.dialog("positive");
        assertFalse(big.exists());
        assertTrue(new File(CKApplication.ImagePath).isDirectory());
        assertEquals(InteractionWelcomeActivity.class, host.top().getClass());
    }

    @Test
    public void loginElsewhereReturnsToLoginWithLastId() throws Exception {
        openLogin();
        login("13800000001", "123456");
        HttpURLConnection c = (HttpURLConnection) new URL(Configer.Login).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write("username=13800000001&password=123456".getBytes("UTF-8"));
        }
        assertEquals(200, c.getResponseCode());
        host.click("welcome_join_btn", 0);
        host.waitMs(800);
        assertTrue(host.newToasts().contains("当前用户在其他设备上登录"));
        assertEquals(LoginActivity.class, host.top().getClass());
        assertEquals("13800000001", text("edit_name"));
    }

    @Test
    public void backAsksBeforeQuitting() {
        openLogin();
        login("13800000001", "123456");
        host.back();
        host.back();
        assertEquals("确认退出吗？", shadowOf((AlertDialog) host.dialog()).getMessage().toString());
        host.dialog("negative");
        assertEquals(InteractionMainActivity.class, host.top().getClass());
        host.back();
        host.dialog("positive");
        assertNull(host.top());
    }
}

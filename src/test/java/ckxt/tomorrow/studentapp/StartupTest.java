package ckxt.tomorrow.studentapp;

import android.app.AlertDialog;
import android.content.Context;

import org.junit.Test;

import java.io.File;

import ckxt.tomorrow.publiclibrary.common.CKApplication;
import ckxt.tomorrow.publiclibrary.common.DataDictionary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartupTest extends AppTestBase {

    @Test
    public void firstRunShowsGuideThenLogin() {
        host.launch(WelcomeActivity.class);
        assertEquals(IntroduceActivity.class, host.top().getClass());
        host.item("welcome_viewpager", 2);
        host.click("btn_guide", 0);
        host.waitMs(2500);
        assertEquals(LoginActivity.class, host.top().getClass());
    }

    @Test
    public void laterRunLogsStoredStudentIn() {
        openLogin();
        login("13800000001", "123456");
        DataDictionary.singleton.setAccount(null);   // a new process keeps only what is stored
        host.restart(WelcomeActivity.class);
        host.waitMs(1000);
        assertEquals(InteractionWelcomeActivity.class, host.top().getClass());
        assertEquals("张三", DataDictionary.singleton.getAccount().name);
    }

    /** A later run (the guide already seen) from the launcher. */
    private void launchLaterRun() {
        host.app.getSharedPreferences("ckxt_student_app_data", Context.MODE_PRIVATE).edit()
                .putBoolean("isFirstIn", false).commit();
        host.launch(WelcomeActivity.class);
    }

    /** The campus offers version 2 over the installed 1: the update dialog opens and the user confirms it. */
    private void confirmOfferedUpdate() {
        shadowOf(host.app.getPackageManager()).getInternalMutablePackageInfo(host.app.getPackageName()).versionCode = 2;
        launchLaterRun();
        host.waitMs(500);
        assertEquals("版本升级", shadowOf((AlertDialog) host.dialog()).getTitle());
        host.dialog("positive");
    }

    @Test
    public void failedUpdateDownloadGoesOnToLogin() {
        String downloads = System.getProperty("ckxt.downloads");
        System.setProperty("ckxt.downloads", "http://127.0.0.1:1/");
        try {
            confirmOfferedUpdate();
            host.waitMs(2500);
            assertTrue(host.newToasts().contains("下载新版本失败"));
            assertEquals(LoginActivity.class, host.top().getClass());
        } finally {
            System.setProperty("ckxt.downloads", downloads);
        }
    }

    @Test
    public void withoutNetworkStartupRetriesAtAPace() {
        stopStandIn();
        launchLaterRun();
        host.waitMs(3000);
        assertTrue(host.newToasts().size() <= 4);
        assertEquals(WelcomeActivity.class, host.top().getClass());
    }

    @Test
    public void updateWithWrongSignatureIsRejectedAndStartupGoesOn() {
        confirmOfferedUpdate();
        host.waitMs(800);
        assertTrue(host.newToasts().contains("新版本校验失败"));
        assertFalse(new File(CKApplication.StoragePath, "student_update.apk").exists());
        host.waitMs(2000);
        assertEquals(LoginActivity.class, host.top().getClass());
    }
}

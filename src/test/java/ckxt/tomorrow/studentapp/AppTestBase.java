package ckxt.tomorrow.studentapp;

import android.content.Context;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ckxt.tomorrow.publiclibrary.common.DataDictionary;
import ckxt.tomorrow.stubs.CampusService;
import ckxt.tomorrow.stubs.ShadowFaceDetector;
import ckxt.tomorrow.studentapp.host.Host;

import static org.junit.Assert.assertEquals;

/** Runs the app under the start program's host against the campus stand-in (port from the pom's setting). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFaceDetector.class)
public abstract class AppTestBase {

    protected Host host;
    private HttpServer campus;

    @Before
    public void startStandIn() throws Exception {
        campus = CampusService.start(18090);
        DataDictionary.singleton.setAccount(null);
        host = new Host();
    }

    @After
    public void stopStandIn() {
        campus.stop(0);
    }

    /** A later run (the guide already seen): startup goes on to the login screen. */
    protected void openLogin() {
        host.app.getSharedPreferences("ckxt_student_app_data", Context.MODE_PRIVATE).edit()
                .putBoolean("isFirstIn", false).putBoolean("isFirstInTipNewVersion", false).commit();
        host.launch(WelcomeActivity.class);
        host.waitMs(2500);
        assertEquals(LoginActivity.class, host.top().getClass());
    }

    /** Logs in through the login screen and waits for the answer. */
    protected void login(String name, String password) {
        host.type("edit_name", name);
        host.type("edit_password", password);
        host.click("btn_login", 0);
        host.waitMs(800);
    }

    /** Login, then the welcome screen's button opens the join screen. */
    protected void openJoin() {
        openLogin();
        login("13800000001", "123456");
        assertEquals(InteractionWelcomeActivity.class, host.top().getClass());
        host.click("welcome_join_btn", 0);
        host.waitMs(500);
        assertEquals(InteractionJoinActivity.class, host.top().getClass());
    }

    protected String text(String idName) {
        return ((TextView) host.find(idName, 0)).getText().toString();
    }
}

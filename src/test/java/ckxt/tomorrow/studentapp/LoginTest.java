/*
 * Tests for the login screen. One logs in successfully and reaches the welcome screen, with back
 * going on to the main screen. The other makes four refused attempts that keep the login screen in
 * front, with one toast each, in order, and the button still enabled.
 */
package ckxt.tomorrow.studentapp;


import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class LoginTest extends AppTestBase {

    @Test
    public void studentLogsInToMainScreen() {
        openLogin();
        assertEquals("学生端版本：1.0", text("version_name_tv"));
        login("13800000001", "123456");
        assertEquals(InteractionWelcomeActivity.class, host.top().getClass());
        // Back leaves the welcome screen for InteractionMainActivity.
        host.back();
        assertEquals(InteractionMainActivity.class, host.top().getClass());
    }

    @Test
    public void refusedLoginsStayOnLoginWithMessage() {
        openLogin();
        login("", "123456");
        login("13800000001", "");
        login("13800000001", "654321");
        login("13900000001", "123456");
        assertEquals(LoginActivity.class, host.top().getClass());
        assertEquals("[请输入登录账号（身份证号或手机号）, 请输入登录密码, 用户名或密码错误, 只有学生可以登录学生客户端]",
                host.newToasts().toString());
        assertTrue(host.find("btn_login", 0).isEnabled());
    }
}

package ckxt.tomorrow.studentapp;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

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
}

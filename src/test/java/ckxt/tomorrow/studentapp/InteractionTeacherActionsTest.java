package ckxt.tomorrow.studentapp;

import android.app.Activity;

import org.junit.Test;

import ckxt.tomorrow.publiclibrary.interaction.activity.InteractionSyncActivity;
import ckxt.tomorrow.studentapp.common.LockViewHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Jobs 9 to 11: pushed pictures, lock and release, action control. */
public class InteractionTeacherActionsTest extends InteractionTestBase {

    @Test
    public void pushedPictureIsReplacedByTheNextPush() {
        joinByIp();
        teacher("picture p1_red.png");
        host.waitMs(400);
        Activity push = host.top();
        assertEquals(InteractionPushScreenActivity.class, push.getClass());
        assertEquals(pictureColor("p1_red.png"), centerColor(host.find("view", 0)));
        teacher("picture p2_green.png");
        host.waitMs(400);
        assertSame(push, host.top());
        assertEquals(pictureColor("p2_green.png"), centerColor(host.find("view", 0)));
    }

    @Test
    public void lockShowsOverlayAndReleaseHidesIt() {
        joinByIp();
        teacher("lock");
        assertTrue(LockViewHelper.singleton.isShow());
        assertTrue(text("lock_id_tv").startsWith("群组：初二(1)班 | 姓名：张三 | 教师："));
        teacher("release");
        assertFalse(LockViewHelper.singleton.isShow());
    }

    @Test
    public void lockClosesAnOpenQuestionAndPushedPicture() {
        joinByIp();
        teacher("choice p1_red.png");
        teacher("lock");
        assertEquals(InteractionMainActivity.class, host.top().getClass());
        assertTrue(LockViewHelper.singleton.isShow());
        teacher("release");
        teacher("picture p3_blue.png");
        assertEquals(InteractionPushScreenActivity.class, host.top().getClass());
        teacher("lock");
        assertEquals(InteractionMainActivity.class, host.top().getClass());
        assertTrue(LockViewHelper.singleton.isShow());
    }

    @Test
    public void controlOnOpensSyncScreenAndOffClosesIt() {
        joinByIp();
        teacher("control on");
        assertEquals(InteractionSyncActivity.class, host.top().getClass());
        teacher("control off");
        assertEquals(InteractionMainActivity.class, host.top().getClass());
    }
}

package ckxt.tomorrow.studentapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.view.KeyEvent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import ckxt.tomorrow.publiclibrary.common.CKApplication;

import ckxt.tomorrow.publiclibrary.interaction.activity.InteractionSyncActivity;
import ckxt.tomorrow.studentapp.common.LockViewHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 9 to 11: pushed pictures, lock and release, action control. */
public class InteractionTeacherActionsTest extends InteractionTestBase {

    @Test
    public void pushedPictureIsReplacedByTheNextPush() {
        joinByIp();
        teacher("picture p1_red.png");
        host.waitMs(400);
        // The push screen is kept here so that the second push can be shown to reuse this same
        // activity instead of opening another one.
        Activity push = host.top();
        assertEquals(InteractionPushScreenActivity.class, push.getClass());
        assertEquals(pictureColor("p1_red.png"), centerColor(host.find("view", 0)));
        teacher("picture p2_green.png");
        host.waitMs(400);
        assertSame(push, host.top());
        assertEquals(pictureColor("p2_green.png"), centerColor(host.find("view", 0)));
    }

    @Test
    public void pushAndLockScreensBeforeTheServiceIsBound() {
        joinByIp();
        teacher("picture p1_red.png");
        // lastSentId returns the last id in the teacher's output, so it is read here, before the
        // second picture is sent, to hold the first picture's id.
        int first = lastSentId();
        teacher("picture p2_green.png");
        // This screen is only created, not resumed, and it is not on the host's stack, so settle()
        // neither starts nor finishes it. The intent names the first picture.
        ActivityController<InteractionPushScreenActivity> push = Robolectric.buildActivity(InteractionPushScreenActivity.class,
                new Intent(host.app, InteractionPushScreenActivity.class).putExtra("pictureId", first)).create();
        // The later picture's id reaches the receiver before the screen starts, so the centre
        // check at the end expects green, not the red of the intent's id.
        push.get().mReceiver.onReceive(push.get(), new Intent(CKApplication.AUTO_PUSH_SCREEN_ACTIVITY).putExtra("pictureId", lastSentId()));
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // Back on an unbound push screen must not finish it.
        push.get().onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertFalse(push.get().isFinishing());
        push.start().resume().visible();
        host.waitMs(600);
        assertEquals(pictureColor("p2_green.png"), centerColor(push.get().findViewById(R.id.view)));

        // The number of bound connections is taken before the lock screen exists, so the check
        // after destroy shows that creating and destroying it leaves that number unchanged.
        int bound = shadowOf(host.app).getBoundServiceConnections().size();
        ActivityController<InteractionLockActivity> lock = Robolectric.buildActivity(InteractionLockActivity.class).create();
        lock.get().onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertFalse(lock.get().isFinishing());
        lock.destroy();
        assertEquals(bound, shadowOf(host.app).getBoundServiceConnections().size());
    }

    @Test
    public void lockWorksWithWifiOff() {
        joinByIp();
        ((WifiManager) host.app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        teacher("lock");
        assertTrue(LockViewHelper.singleton.isShow());
    }

    @Test
    public void lockShowsOverlayAndReleaseHidesIt() {
        joinByIp();
        teacher("lock");
        assertTrue(LockViewHelper.singleton.isShow());
        // Only the group, name and teacher prefix is checked. The teacher's name after it is not.
        assertTrue(text("lock_id_tv").startsWith("群组：初二(1)班 | 姓名：张三 | 教师："));
        teacher("release");
        assertFalse(LockViewHelper.singleton.isShow());
    }

    @Test
    public void lockClosesAnOpenQuestionAndPushedPicture() {
        joinByIp();
        teacher("choice p1_red.png");
        teacher("lock");
        // The lock closes the open choice question and leaves the main screen in front. The second
        // lock, after the picture push, shows the same for a pushed picture.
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

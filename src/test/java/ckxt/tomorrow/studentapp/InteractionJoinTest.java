/*
 * Joins and leaves the teacher's interaction from the join screen, checking the screen, the
 * teacher log and the service's interacting flag. It covers a join by typed IP, and a confirmed
 * leave that must not reconnect. It also covers a join while the teacher side is closed, which
 * ends in a failure toast. Last, a teacher close after a leave and rejoin offers a retry dialog
 * that joins again.
 */
package ckxt.tomorrow.studentapp;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import ckxt.tomorrow.publiclibrary.interaction.InteractionClientService;
import ckxt.tomorrow.stubs.TeacherServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Jobs 6 and 7: join, leave, and the reconnect after the teacher ends the interaction. */
public class InteractionJoinTest extends InteractionTestBase {

    @Test
    public void joinByTypedIpShowsGroupAndName() {
        joinByIp();
        assertEquals("初二(1)班 张三", text("tv_GroupClassName"));
        host.find("tv_Close", 0);
        assertTrue(teacherSaid(), teacherSaid().contains("joined: 张三 (userid 1001)"));
    }

    @Test
    public void leaveAsksThenShowsJoinAgainWithoutReconnecting() {
        joinByIp();
        host.click("tv_Close", 0);
        host.dialog("positive");
        // Waits long enough for any reconnect to happen; the single joined line checked below
        // shows that none did.
        host.waitMs(1500);
        host.find("tv_Open", 0);
        assertTrue(teacherSaid(), teacherSaid().contains("left: 张三"));
        assertFalse(host.service.isInteracting());
        assertNull(host.dialog());
        // The first and last positions of "joined" are equal only when the log holds exactly one
        // join.
        assertEquals(teacherSaid().indexOf("joined"), teacherSaid().lastIndexOf("joined"));
    }

    @Test
    public void joinWithoutTeacherReportsTheFailureAfterRetrying() {
        // The teacher side is closed before joining, so every attempt to connect fails.
        TeacherServer.command("close");
        joinByIp();
        List<String> toasts = new ArrayList<>();
        // Toasts are collected across polls so that one seen in an earlier poll still counts,
        // waiting up to 6 s for the retries to give up.
        waitFor(() -> toasts.addAll(host.newToasts()) && toasts.toString().contains("互动开启失败，原因："), 6000);
        assertTrue(String.valueOf(toasts), toasts.toString().contains("互动开启失败，原因："));
        assertTrue(host.find("tv_Open", 0).isEnabled());
        assertFalse(host.service.isInteracting());
        assertNull(host.dialog());
    }

    @Test
    public void teacherCloseAfterALeaveAndRejoinOffersRetryThatRejoins() throws Exception {
        openJoin();
        host.click("interactJoin", 0);
        host.waitMs(500);
        assertEquals("初二(1)班 张三", text("tv_GroupClassName"));
        // A leave is answered by the teacher's close: it must not count as a lost connection later.
        host.click("tv_Close", 0);
        host.dialog("positive");
        host.waitMs(500);
        host.click("tv_Open", 0);
        host.waitMs(300);
        host.click("interactJoin", 0);
        host.waitMs(500);
        assertTrue(host.service.isInteracting());

        // A close during an interaction, unlike the close that answered the leave, must lead to
        // the retry dialog.
        teacher("close");
        waitFor(() -> host.dialog() != null, 6000);
        assertNotNull("no retry dialog", host.dialog());
        assertEquals("互动断开 | 重新加入互动？", dialogText());
        assertFalse(host.service.isInteracting());

        // The teacher side is restarted on the client service's port before the retry is
        // confirmed, so the rejoin can connect.
        TeacherServer.start(InteractionClientService.PORT);
        host.dialog("positive");
        host.waitMs(800);
        assertTrue(host.service.isInteracting());
        host.find("tv_Close", 0);
        // Three join lines: the first join, the rejoin after the leave, and the retry.
        assertEquals(3, teacherSaid().split("joined: 张三").length - 1);
    }
}

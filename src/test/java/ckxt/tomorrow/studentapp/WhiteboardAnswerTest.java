package ckxt.tomorrow.studentapp;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;

import org.junit.Test;

import java.io.File;
import java.io.RandomAccessFile;

import ckxt.tomorrow.publiclibrary.common.CKApplication;
import ckxt.tomorrow.stubs.TeacherServer;

import ckxt.tomorrow.studentapp.host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Jobs 6, 8 and 12 on the whiteboard and camera: drawing and photo answers, QR join, cache clearing. */
public class WhiteboardAnswerTest extends ImageTestBase {

    /** The URL the teacher stand-in printed as the student's answer. */
    private String answerUrl() {
        for (String line : TeacherServer.output)
            if (line.startsWith("answer from 张三")) return line.substring(line.indexOf(": ") + 2);
        throw new AssertionError("no answer: " + TeacherServer.output);
    }

    @Test
    public void drawingAnswerReachesTeacherAsPng() throws Exception {
        joinByIp();
        TeacherServer.command("shortAns p2_green.png");
        host.waitMs(800);
        assertEquals(InteractionSubjectiveActivity.class, host.top().getClass());
        View board = host.find("view", 0);
        Host.stroke(board, 40, 30, 200, 30);
        host.click("btnSubmit", 0);
        host.waitMs(600);
        Bitmap png = fetch(answerUrl());
        assertEquals(board.getWidth(), png.getWidth());
        assertEquals(Color.RED, png.getPixel(120, 30));
        assertEquals(Color.WHITE, png.getPixel(120, 10));
        assertEquals(0xFF3CAA50, png.getPixel(png.getWidth() / 2, png.getHeight() / 2));
    }

    @Test
    public void photoAnswerReachesTeacherAfterCancelledCamera() throws Exception {
        joinByIp();
        TeacherServer.command("capture");
        host.waitMs(400);
        assertEquals(InteractionTakingPicturesActivity.class, host.top().getClass());
        host.back();
        host.photo(face(400, 300));
        host.click("btnSubmit", 0);
        host.waitMs(600);
        Bitmap png = fetch(answerUrl());
        assertEquals(SKIN, png.getPixel(png.getWidth() / 2, png.getHeight() / 2 + 20));
        assertEquals(BACK, png.getPixel(5, png.getHeight() / 2));
    }

    @Test
    public void qrPictureJoinsAndPictureWithoutCodeIsRefused() throws Exception {
        openJoin();
        host.click("btnScanCode", 0);
        host.photo(face(400, 300));
        assertEquals("[照片中未识别到二维码]", host.newToasts().toString());
        assertEquals(InteractionJoinActivity.class, host.top().getClass());
        host.click("btnScanCode", 0);
        host.photo(qr("127.0.0.1"));
        host.waitMs(500);
        assertEquals(InteractionMainActivity.class, host.top().getClass());
        assertTrue(String.join("\n", TeacherServer.output).contains("joined: 张三"));
    }

    @Test
    public void clearingCacheFromSettingsDeletesFilesAndBlanksWhiteboard() throws Exception {
        File saved = new File(CKApplication.ImagePath, "saved.png");
        try (RandomAccessFile f = new RandomAccessFile(saved, "rw")) {
            f.setLength(5L * 1024 * 1024);
        }
        openLogin();
        login("13800000001", "123456");
        host.back();
        assertEquals(InteractionMainActivity.class, host.top().getClass());
        View board = host.find("view", 0);
        Host.stroke(board, 40, 60, 200, 60);
        assertEquals(Color.RED, drawn(board).getPixel(120, 60));
        host.click("tv_Set", 0);
        assertEquals("共5.00MB", text("memorysize_tv"));
        host.click("clearcache_linearlayout", 0);
        host.dialog("positive");
        assertEquals(InteractionMainActivity.class, host.top().getClass());
        assertFalse(saved.exists());
        Bitmap after = drawn(board);
        for (int x = 0; x < after.getWidth(); x += 4)
            for (int y = 0; y < after.getHeight(); y += 4) assertEquals(Color.WHITE, after.getPixel(x, y));
        host.click("tv_Set", 0);
        assertFalse(host.find("clearcache_linearlayout", 0).isEnabled());
    }
}

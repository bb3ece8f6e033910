package ckxt.tomorrow.studentapp;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ckxt.tomorrow.publiclibrary.interaction.InteractionClientService;
import ckxt.tomorrow.publiclibrary.interaction.InteractionService;
import ckxt.tomorrow.stubs.TeacherServer;

import static org.junit.Assert.assertEquals;

/** Logs in and joins the teacher stand-in, started per test on the app's port. */
public abstract class InteractionTestBase extends AppTestBase {

    @Before
    public void startTeacher() throws Exception {
        TeacherServer.output.clear();
        TeacherServer.start(InteractionClientService.PORT);
    }

    @After
    public void stopTeacher() {
        TeacherServer.command("close");
    }

    protected void joinByIp() {
        openJoin();
        host.type("edtIP", "127.0.0.1");
        host.click("btnJoin", 0);
        host.waitMs(500);
        assertEquals(InteractionMainActivity.class, host.top().getClass());
    }

    protected void teacher(String command) {
        TeacherServer.command(command);
        host.waitMs(400);
    }

    protected void waitFor(BooleanSupplier condition, long maxMs) {
        for (long t = 0; t < maxMs && !condition.getAsBoolean(); t += 100) host.waitMs(100);
    }

    /** The question or picture with that id delivered again, as the service broadcasts it. */
    protected void redeliverQuestion(int id) {
        host.app.sendBroadcast(new Intent(InteractionService.BROADCAST_RECEIVE_QUESTION).putExtra("id", id));
        host.settle();
    }

    protected String teacherSaid() {
        return String.join("\n", TeacherServer.output);
    }

    /** The id of the last question or picture the teacher sent. */
    protected int lastSentId() {
        Matcher m = Pattern.compile("\"(?:mId|id)\":(\\d+)").matcher(teacherSaid());
        int id = -1;
        while (m.find()) id = Integer.parseInt(m.group(1));
        return id;
    }

    /** An open dialog's title and message. */
    protected String dialogText() {
        ShadowAlertDialog d = Shadow.extract(host.dialog());
        return d.getTitle() + " | " + d.getMessage();
    }

    /** The colour of one of the campus stand-in's pictures. */
    protected int pictureColor(String name) {
        return BitmapFactory.decodeFile("stubs/campus/" + name).getPixel(0, 0);
    }

    protected static Bitmap drawn(View v) {
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }

    protected int centerColor(View v) {
        return drawn(v).getPixel(v.getWidth() / 2, v.getHeight() / 2);
    }
}

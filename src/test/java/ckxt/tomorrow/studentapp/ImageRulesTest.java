/*
 * Checks image behaviour directly on views and helpers. The checks are the Whiteboard's PNG export
 * before layout, after layout and after reset, ImageInputHelper's crop of a wide camera picture to
 * a centred square, the lack-of-competence screen's text, and MaskImageView's mask colour over the
 * edge of its image.
 */
package ckxt.tomorrow.studentapp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import ckxt.tomorrow.publiclibrary.common.ImageInputHelper;
import ckxt.tomorrow.publiclibrary.interaction.InteractionSourceLayout;
import ckxt.tomorrow.publiclibrary.whiteboard.Whiteboard;
import ckxt.tomorrow.studentapp.common.MaskImageView;

import ckxt.tomorrow.studentapp.host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The rules under the image jobs: the saved drawing, the photo crop, and job 13's screen and mask. */
public class ImageRulesTest extends ImageTestBase {

    private static final int GREEN = 0xFF3CAA50;

    private static String save(Whiteboard board, String path) {
        // The one-element array lets the anonymous listener store the outcome. It is read right
        // after saveImageToFile returns, so it is null if neither callback has run by then.
        final String[] result = {null};
        board.saveImageToFile(path, new InteractionSourceLayout.SaveImageResultListener() {
            public void onSuccess() {
                result[0] = "ok";
            }

            public void onFailed(String info) {
                result[0] = info;
            }
        });
        return result[0];
    }

    @Test
    public void savedDrawingHoldsBackgroundAndStrokesOnceLaidOut() throws Exception {
        Whiteboard board = new Whiteboard(Robolectric.buildActivity(Activity.class).setup().get());
        String path = new File(tmp.getRoot(), "a/board.png").getPath();
        // The board has no layout yet, so its size is 0 and the save is refused.
        assertEquals("画板尚未显示，无法保存", save(board, path));

        // 200x100 view: the 50x50 background is scaled by min(4, 2) = 2 to 100x100, filling x
        // 50..150 over the full height.
        board.layout(0, 0, 200, 100);
        board.setBackground(solid(50, 50, GREEN));
        Host.stroke(board, 10, 20, 190, 20);
        assertEquals("ok", save(board, path));
        Bitmap png = BitmapFactory.decodeFile(path);
        assertEquals(200, png.getWidth());
        // (20,20) is on the stroke outside the background, and (100,20) is on the stroke over the
        // background, so strokes lie on top. (100,80) shows only the background, and (20,80) is in
        // the white side band.
        assertEquals(Color.RED, png.getPixel(20, 20));
        assertEquals(Color.RED, png.getPixel(100, 20));
        assertEquals(GREEN, png.getPixel(100, 80));
        assertEquals(Color.WHITE, png.getPixel(20, 80));

        // reset removes both the strokes and the background, so the former red and green pixels
        // are now white.
        board.reset();
        assertEquals("ok", save(board, path));
        png = BitmapFactory.decodeFile(path);
        assertEquals(Color.WHITE, png.getPixel(100, 20));
        assertEquals(Color.WHITE, png.getPixel(100, 80));
    }

    @Test
    public void cameraPhotoIsCroppedToCentreSquareOfCropSize() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ImageInputHelper helper = new ImageInputHelper(activity);
        helper.setCrop(180);
        final String[] path = {null};
        helper.show(p -> path[0] = p);
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // Item 0 starts the camera, as the image-capture intent asserted next shows.
        dialog.clickOnItem(0);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.getAction());

        // 1000x600: blue bands at the sides, green in the centre 600x600 square
        Bitmap picture = solid(1000, 600, Color.BLUE);
        Paint p = new Paint();
        p.setColor(GREEN);
        new Canvas(picture).drawRect(200, 0, 800, 600, p);
        Uri out = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writes the picture to the URI that the capture intent asked for in EXTRA_OUTPUT, as a
        // camera app would.
        Files.copy(save(picture, "wide.png").toPath(), new File(out.getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        // A result with a different request code is ignored, so no path is reported.
        helper.onActivityResult(request.requestCode + 100, Activity.RESULT_OK, new Intent());
        assertNull(path[0]);
        // RESULT_OK with null data: the photo must be read from the output file.
        helper.onActivityResult(request.requestCode, Activity.RESULT_OK, null);

        Bitmap cropped = BitmapFactory.decodeFile(path[0]);
        assertEquals(180, cropped.getWidth());
        assertEquals(180, cropped.getHeight());
        // Worked example: 1000x600 gives the centre 600x600 square at x 200..800, all green, which
        // is scaled to 180. Columns 1 and 178 are green, so neither blue side band got in.
        assertEquals(GREEN, cropped.getPixel(1, 90));
        assertEquals(GREEN, cropped.getPixel(178, 90));
    }

    @Test
    public void lackOfCompetenceScreenShowsItsLayout() {
        host.launch(LackOfCompetenceActivity.class);
        ViewGroup content = host.top().findViewById(android.R.id.content);
        // The text view is the first child of the layout's root, which is the first child of the
        // content frame.
        TextView text = (TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        assertEquals("当前账号没有使用学生端的权限", text.getText().toString());
        assertEquals(View.VISIBLE, text.getVisibility());
    }

    @Test
    public void maskImageViewDrawsItsMaskOverTheImage() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View form = LayoutInflater.from(activity).inflate(R.layout.activity_studentinfocomplete, null);
        MaskImageView head = form.findViewById(R.id.headpic_id);
        head.setScaleType(ImageView.ScaleType.FIT_XY);
        head.setImageBitmap(solid(10, 10, GREEN));
        head.layout(0, 0, 100, 100);
        Bitmap shown = drawn(head);
        // Near the top edge the mask colour covers the image, while the centre still shows the
        // green bitmap.
        assertEquals(activity.getColor(R.color.button_blue), shown.getPixel(50, 2));
        assertEquals(GREEN, shown.getPixel(50, 50));
    }
}

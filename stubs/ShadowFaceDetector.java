/*
 * Stand-in for the device's face detector (android.media.FaceDetector), whose native part
 * Robolectric lacks. It is not a face detector: a plain Robolectric shadow, used by the start
 * program and the tests, that reports one face for a picture that is not one flat colour and
 * none for a flat one.
 */
package ckxt.tomorrow.stubs;

import android.graphics.Bitmap;
import android.media.FaceDetector;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(FaceDetector.class)
public class ShadowFaceDetector {

    @Implementation
    protected int findFaces(Bitmap bitmap, FaceDetector.Face[] faces) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        for (int pixel : pixels) {
            if (pixel != pixels[0]) return 1;
        }
        return 0;
    }
}

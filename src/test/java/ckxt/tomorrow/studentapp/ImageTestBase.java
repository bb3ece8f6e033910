/*
 * Adds picture helpers to the interaction test base: solid bitmaps, a flat skin-coloured picture,
 * a drawn face and a QR code. Each picture is saved as a PNG in a per-test temporary folder. It
 * also downloads and decodes an image from a URL.
 */
package ckxt.tomorrow.studentapp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

/** Pictures made at test time, and fetching what the campus stand-in serves. */
public abstract class ImageTestBase extends InteractionTestBase {

    /**
     * flat and face share SKIN, so the two pictures differ only by the oval's shape, the eyes and
     * the blue ground.
     */
    static final int SKIN = 0xFFF0C8A0, BACK = 0xFF3060A0;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    protected File save(Bitmap b, String name) throws Exception {
        // TemporaryFolder.newFile fails if the name already exists, so each name can be saved only
        // once in a test.
        File f = tmp.newFile(name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    protected static Bitmap solid(int w, int h, int color) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        return b;
    }

    protected File flat(int w, int h) throws Exception {
        return save(solid(w, h, SKIN), "flat.png");
    }

    /** A face-like picture: a skin-coloured oval with two eyes, centred on a blue ground. */
    protected File face(int w, int h) throws Exception {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(BACK);
        Paint p = new Paint();
        p.setColor(SKIN);
        // For 300x200 the oval spans x 90..210 and y 20..180; the eyes sit at (126,70) and
        // (174,70) with radius 8.
        c.drawOval(w / 2f - h * 0.3f, h * 0.1f, w / 2f + h * 0.3f, h * 0.9f, p);
        p.setColor(Color.BLACK);
        c.drawCircle(w / 2f - h * 0.12f, h * 0.35f, h * 0.04f, p);
        c.drawCircle(w / 2f + h * 0.12f, h * 0.35f, h * 0.04f, p);
        return save(b, "face.png");
    }

    protected File qr(String text) throws Exception {
        // Encodes the text as a 300x300 QR matrix, and each set module becomes a black pixel on
        // white.
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        Bitmap b = Bitmap.createBitmap(m.getWidth(), m.getHeight(), Bitmap.Config.ARGB_8888);
        for (int y = 0; y < m.getHeight(); y++)
            for (int x = 0; x < m.getWidth(); x++) b.setPixel(x, y, m.get(x, y) ? Color.BLACK : Color.WHITE);
        return save(b, "qr.png");
    }

    protected static Bitmap fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            // BitmapFactory returns null if the response does not decode as an image.
            return BitmapFactory.decodeStream(in);
        }
    }
}

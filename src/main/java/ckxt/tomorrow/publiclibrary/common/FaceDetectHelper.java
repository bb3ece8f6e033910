/*
 * Decodes an image file, converts it to what FaceDetector accepts, and reports whether at least
 * one face was found.
 */
package ckxt.tomorrow.publiclibrary.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.FaceDetector;

/**
 * 人脸检测
 */
public class FaceDetectHelper {

	public boolean detectFace(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		// decodeFile gives null when the file is missing or cannot be decoded.
		if (bitmap == null || bitmap.getWidth() < 2)
			return false;
		// FaceDetector只接受RGB_565且宽度为偶数的图片
		if (bitmap.getConfig() != Bitmap.Config.RGB_565 || bitmap.getWidth() % 2 != 0) {
			// An odd width loses its last column: width 101 becomes 100.
			Bitmap even = Bitmap.createBitmap(bitmap.getWidth() / 2 * 2, bitmap.getHeight(), Bitmap.Config.RGB_565);
			new Canvas(even).drawBitmap(bitmap, 0, 0, null);
			bitmap = even;
		}
		// Room for one face is enough, since any count above 0 gives true.
		FaceDetector.Face[] faces = new FaceDetector.Face[1];
		return new FaceDetector(bitmap.getWidth(), bitmap.getHeight(), faces.length).findFaces(bitmap, faces) > 0;
	}
}

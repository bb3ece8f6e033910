/*
 * Scans a QR code from a photo. startCapture remembers the activity and listener and launches the
 * camera. The hosting activity must forward its results to onFilterActivityResult, which decodes
 * the photo with ZXing and passes the text to the listener. All state lives in the shared
 * singleton, so a second capture replaces the first one's activity and listener.
 */
package ckxt.tomorrow.publiclibrary.qrcode.zxing.helper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import ckxt.tomorrow.publiclibrary.common.ImageInputHelper;
import ckxt.tomorrow.publiclibrary.common.ToastMsg;

import java.io.File;
import java.util.Collections;

/**
 * 二维码扫描：拍照后识别照片中的二维码
 */
public class QrCodeHelper {

	public interface OnResultListener {
		void onResult(String result);
	}

	public static QrCodeHelper singleton = new QrCodeHelper();
	private static final int REQUEST_CAPTURE = 3201;
	private File mCaptureFile;
	private Activity mActivity;
	private OnResultListener mListener;

	public void startCapture(Activity activity, OnResultListener listener) {
		mActivity = activity;
		mListener = listener;
		mCaptureFile = ImageInputHelper.startCamera(activity, "qrcode_capture.jpg", REQUEST_CAPTURE);
	}

	public void onFilterActivityResult(int requestCode, int resultCode, Intent data) {
		// Ignores other request codes, cancelled captures, and results that arrive before any
		// capture has been started.
		if (requestCode != REQUEST_CAPTURE || resultCode != Activity.RESULT_OK || mListener == null)
			return;
		Bitmap bitmap = ImageInputHelper.decodeResult(mActivity, data, mCaptureFile, 800);
		if (bitmap == null) {
			ToastMsg.show("无法读取照片");
			return;
		}
		String text = decode(bitmap);
		if (text == null)
			ToastMsg.show("照片中未识别到二维码");
		else
			mListener.onResult(text);
	}

	private String decode(Bitmap bitmap) {
		// Copies the ARGB pixels row by row, with a stride equal to the width, into the luminance
		// source that ZXing reads.
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
		try {
			// TRY_HARDER makes ZXing spend more time searching. A missing or unreadable code
			// throws ReaderException, which yields null.
			return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)),
					Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE)).getText();
		} catch (ReaderException e) {
			return null;
		}
	}
}

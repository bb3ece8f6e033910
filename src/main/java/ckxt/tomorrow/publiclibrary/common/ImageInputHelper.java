/*
 * Lets the user take a photo or pick one from the gallery, then saves a square crop of it as a PNG
 * under ImagePath. show stores the listener and opens a two-item dialog that starts the camera or
 * a GET_CONTENT request for images. The activity must pass its onActivityResult calls on to this
 * object, which decodes the returned picture and cuts the centre square. When a size was set it
 * scales the square, writes it and gives the file path to the listener. startCamera and
 * decodeResult are static, so other screens can use the same camera and decode steps with their
 * own request codes.
 */
package ckxt.tomorrow.publiclibrary.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 图片输入：拍照或从相册选择，裁剪为正方形后保存到ImagePath
 */
public class ImageInputHelper {

	public interface OnResultListener {
		void onResult(String path);
	}

	/**
	 * The activity's own request codes must differ from these two, or its results would be taken
	 * here.
	 */
	private static final int REQUEST_CAMERA = 3101;
	private static final int REQUEST_GALLERY = 3102;
	private Activity mActivity;
	private int mCrop;
	/**
	 * Set when the camera is chosen and read back in onActivityResult, so one helper serves one
	 * request at a time.
	 */
	private File mCameraFile;
	private OnResultListener mListener;

	public ImageInputHelper(Activity activity) {
		mActivity = activity;
	}

	/**
	 * 裁剪后的边长（像素），0表示不缩放
	 */
	public void setCrop(int size) {
		mCrop = size;
	}

	public void show(OnResultListener listener) {
		mListener = listener;
		new AlertDialog.Builder(mActivity)
				.setTitle("设置头像")
				.setItems(new String[]{"拍照", "从相册选择"}, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) {
							mCameraFile = startCamera(mActivity, "input_camera.jpg", REQUEST_CAMERA);
						} else {
							Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
							intent.setType("image/*");
							mActivity.startActivityForResult(intent, REQUEST_GALLERY);
						}
					}
				}).show();
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Other request codes, a cancel or any other result code return without a toast or
		// callback.
		if ((requestCode != REQUEST_CAMERA && requestCode != REQUEST_GALLERY) || resultCode != Activity.RESULT_OK)
			return;
		// With no crop size, decoding still shrinks the image, keeping a short side of at least
		// 720 pixels.
		Bitmap bitmap = decodeResult(mActivity, data, requestCode == REQUEST_CAMERA ? mCameraFile : null, mCrop > 0 ? mCrop : 720);
		if (bitmap == null) {
			ToastMsg.show("无法读取图片");
			return;
		}
		// 取中间的正方形
		int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
		// A 1280x720 bitmap gives side 720 and offsets (280, 0).
		bitmap = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2, (bitmap.getHeight() - side) / 2, side, side);
		if (mCrop > 0)
			bitmap = Bitmap.createScaledBitmap(bitmap, mCrop, mCrop, true);
		// The timestamp gives each result its own file, so earlier paths stay valid.
		File file = new File(CKApplication.ImagePath, "input_" + System.currentTimeMillis() + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			ToastMsg.show("图片保存失败：" + e.getMessage());
			return;
		}
		if (mListener != null)
			mListener.onResult(file.getAbsolutePath());
	}

	/**
	 * 打开相机拍照，照片写入ImagePath下名为name的文件，返回该文件
	 */
	public static File startCamera(Activity activity, String name, int requestCode) {
		File file = new File(CKApplication.ImagePath, name);
		file.getParentFile().mkdirs();
		// An old photo is removed first, so a camera that writes nothing makes decoding fail
		// instead of returning the previous picture.
		file.delete();
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
		activity.startActivityForResult(intent, requestCode);
		return file;
	}

	/**
	 * 读取相机或相册返回的图片：优先用返回的Uri，否则读相机输出文件；按2的倍数缩小，短边不小于minSide
	 */
	public static Bitmap decodeResult(Context context, Intent data, File output, int minSide) {
		// A returned Uri, as the gallery gives, wins; otherwise the camera's output file is used;
		// with neither the result is null.
		Uri uri = data != null && data.getData() != null ? data.getData() : output != null ? Uri.fromFile(output) : null;
		if (uri == null)
			return null;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			decode(context, uri, options);
			// The first pass only fills outWidth and outHeight; a size of 0 means the data is not
			// an image.
			int shortSide = Math.min(options.outWidth, options.outHeight);
			if (shortSide <= 0)
				return null;
			options.inSampleSize = 1;
			// For a short side of 3000 and minSide 720: 1500 ≥ 720 gives 2, 750 ≥ 720 gives 4, 375
			// stops, so the short side decodes to 750.
			while (shortSide / (options.inSampleSize * 2) >= minSide)
				options.inSampleSize *= 2;
			options.inJustDecodeBounds = false;
			return decode(context, uri, options);
		} catch (Exception e) {
			return null;
		}
	}

	private static Bitmap decode(Context context, Uri uri, BitmapFactory.Options options) throws IOException {
		// File Uris are read straight from the path, and other Uris through the content resolver.
		InputStream in = "file".equals(uri.getScheme()) ? new FileInputStream(uri.getPath())
				: context.getContentResolver().openInputStream(uri);
		try {
			return BitmapFactory.decodeStream(in, null, options);
		} finally {
			in.close();
		}
	}
}

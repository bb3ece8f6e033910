/*
 * Lets the user draw red freehand strokes with a finger over an optional background bitmap, saves
 * the same picture as a PNG, and can use a camera photo as the background. Touch events add Paths
 * to mPaths, and drawContent paints white, then the background, then every path. Both onDraw and
 * saveImageToFile use drawContent, so the file matches the screen at the view's size. The hosting
 * Activity must pass its onActivityResult calls to this view, or a photo taken with
 * takePictureNoCancellation never arrives.
 */
package ckxt.tomorrow.publiclibrary.whiteboard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import ckxt.tomorrow.publiclibrary.common.ImageInputHelper;
import ckxt.tomorrow.publiclibrary.interaction.InteractionSourceLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * 画板：手指在背景图上画线，可保存为PNG，也可拍照作为背景
 */
public class Whiteboard extends InteractionSourceLayout {

	private static final int REQUEST_CAMERA = 3001;
	private final ArrayList<Path> mPaths = new ArrayList<Path>();
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * The stroke that is following the finger. It is null between gestures, so a MOVE with no DOWN
	 * before it is ignored.
	 */
	private Path mPath;
	private Bitmap mBackground;
	/**
	 * The file for the pending camera request. While it is null, onActivityResult does nothing.
	 */
	private File mCameraFile;

	public Whiteboard(Context context) {
		super(context);
		init();
	}

	public Whiteboard(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setWillNotDraw(false);
		mPaint.setColor(Color.RED);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
	}

	public void setBackground(Bitmap bitmap) {
		mBackground = bitmap;
		invalidate();
	}

	/**
	 * 清除笔迹和背景
	 */
	public void reset() {
		mPaths.clear();
		mPath = null;
		mBackground = null;
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mPath = new Path();
				mPath.moveTo(event.getX(), event.getY());
				// A lineTo to the same point gives a zero-length segment, which round caps draw as
				// a dot when the user taps without moving.
				mPath.lineTo(event.getX(), event.getY());
				mPaths.add(mPath);
				break;
			case MotionEvent.ACTION_MOVE:
				if (mPath == null)
					break;
				// Points batched since the last event are added first, so a fast stroke keeps its
				// curve instead of becoming one straight chord.
				for (int i = 0; i < event.getHistorySize(); i++)
					mPath.lineTo(event.getHistoricalX(i), event.getHistoricalY(i));
				mPath.lineTo(event.getX(), event.getY());
				break;
			default:
				// UP, CANCEL and any other action end the stroke; the finished path stays in
				// mPaths.
				mPath = null;
				break;
		}
		invalidate();
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		drawContent(canvas, getWidth(), getHeight());
	}

	private void drawContent(Canvas canvas, int width, int height) {
		canvas.drawColor(Color.WHITE);
		if (mBackground != null) {
			// 背景按比例缩放，居中显示
			float scale = Math.min((float) width / mBackground.getWidth(), (float) height / mBackground.getHeight());
			float w = mBackground.getWidth() * scale, h = mBackground.getHeight() * scale;
			RectF dst = new RectF((width - w) / 2, (height - h) / 2, (width + w) / 2, (height + h) / 2);
			canvas.drawBitmap(mBackground, null, dst, new Paint(Paint.FILTER_BITMAP_FLAG));
		}
		for (Path path : mPaths)
			canvas.drawPath(path, mPaint);
	}

	/**
	 * 把背景和笔迹保存为PNG
	 */
	public void saveImageToFile(String path, SaveImageResultListener listener) {
		// Before layout the size is 0, and createBitmap cannot make a zero-sized bitmap, so the
		// failure goes to the listener instead.
		if (getWidth() == 0 || getHeight() == 0) {
			listener.onFailed("画板尚未显示，无法保存");
			return;
		}
		Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
		drawContent(new Canvas(bitmap), getWidth(), getHeight());
		File file = new File(path);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// A false result from compress becomes an IOException, so encoding and file errors
			// both reach onFailed.
			if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out))
				throw new IOException("PNG编码失败");
		} catch (IOException e) {
			listener.onFailed("图片保存失败：" + e.getMessage());
			return;
		}
		listener.onSuccess();
	}

	/**
	 * 拍照作为背景；取消拍照时重新打开相机
	 */
	public void takePictureNoCancellation() {
		mCameraFile = ImageInputHelper.startCamera((Activity) getContext(), "whiteboard_camera.jpg", REQUEST_CAMERA);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != REQUEST_CAMERA || mCameraFile == null)
			return;
		Bitmap bitmap = null;
		if (resultCode == Activity.RESULT_OK)
			bitmap = ImageInputHelper.decodeResult(getContext(), data, mCameraFile, 720);
		// A cancelled photo or an undecodable one opens the camera again until a photo is taken or
		// the activity is finishing.
		if (bitmap != null)
			setBackground(bitmap);
		else if (!((Activity) getContext()).isFinishing())
			takePictureNoCancellation();
	}

	public void onDestroy() {
		reset();
		mCameraFile = null;
	}
}

/*
 * Loads images from URLs on background threads and hands them back on the context's main looper.
 * load caches each download under StoragePath/imagecache, so a repeated URL is read from disk.
 * display tags an ImageView with its URL and sets the bitmap only if the tag still matches when
 * the result arrives.
 */
package ckxt.tomorrow.publiclibrary.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.widget.ImageView;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * 异步加载网络图片：后台下载并缓存到StoragePath，结果在主线程返回
 */
public class ImageAsyncHelper {

	public interface OnResultListener {
		void onResult(Bitmap bitmap);
	}

	/**
	 * The handler is bound to the main looper, so listeners run on the UI thread.
	 */
	private Handler mHandler;

	public ImageAsyncHelper(Context context) {
		mHandler = new Handler(context.getMainLooper());
	}

	public void display(final ImageView imageView, final String url) {
		if (url == null || url.length() == 0)
			return;
		// 列表中复用的ImageView只显示最后请求的图片
		imageView.setTag(url);
		getBitmap(url, new OnResultListener() {
			@Override
			public void onResult(Bitmap bitmap) {
				if (bitmap != null && url.equals(imageView.getTag()))
					imageView.setImageBitmap(bitmap);
			}
		});
	}

	/**
	 * 取图片，失败时返回null
	 */
	public void getBitmap(final String url, final OnResultListener listener) {
		// Each call starts its own thread, and two requests for the same URL are not merged.
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = load(url);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onResult(bitmap);
					}
				});
			}
		}).start();
	}

	private Bitmap load(String url) {
		if (url == null || url.length() == 0)
			return null;
		File dir = new File(CKApplication.StoragePath, "imagecache");
		try {
			// The cache file name is the MD5 of the URL as 32 hex digits; %032x keeps leading
			// zeros a plain hex conversion of the number would drop.
			byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
			File file = new File(dir, String.format("%032x", new BigInteger(1, digest)));
			// A file already cached is reused without checking the server again.
			if (!file.exists())
				FileDownloadHelper.save(url, file);
			return BitmapFactory.decodeFile(file.getPath());
		} catch (Exception e) {
			// Any failure, from hashing, download or file access, gives null.
			return null;
		}
	}
}

/*
 * download copies a URL into StoragePath on a new thread and posts the outcome to a handler on the
 * main looper. The listener is therefore called on the main thread, with either the saved file or
 * an error text. save does the HTTP transfer and is also called directly by ImageAsyncHelper for
 * its image cache.
 */
package ckxt.tomorrow.publiclibrary.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 在后台线程下载文件到 CKApplication.StoragePath，结果在主线程回调
 */
public class FileDownloadHelper {

    public interface OnResultListener {
        void onSuccess(File file);

        void onFailed(String error);
    }

    public void download(Context context, final String url, final String type, final OnResultListener listener) {
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                String name = url.substring(url.lastIndexOf('/') + 1);
                final File file = new File(CKApplication.StoragePath, name.length() > 0 ? name : type);
                String error = null;
                try {
                    save(url, file);
                } catch (Exception e) {
                    // For a non-200 response the message is the status code, so a 404 gives the
                    // prefix followed by 404.
                    error = "下载失败：" + e.getMessage();
                }
                // The inner class can only capture a final copy of error.
                final String result = error;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result == null) listener.onSuccess(file);
                        else listener.onFailed(result);
                    }
                });
            }
        }).start();
    }

    /**
     * 把网址的内容保存为 file（先写临时文件再改名，不会留下半个文件）；回应不是 200 时抛出异常，信息为状态码
     */
    static void save(String url, File file) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // Connecting may take 10 seconds and each read 30 seconds before an exception ends the
        // transfer.
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(30000);
        try {
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException(String.valueOf(conn.getResponseCode()));
            file.getParentFile().mkdirs();
            File tmp = new File(file.getPath() + ".tmp");
            // Both streams are closed before the rename, even when the copy throws.
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(tmp)) {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            }
            tmp.renameTo(file);
        } finally {
            // The connection is released on every path, including errors.
            conn.disconnect();
        }
    }
}

/*
 * Posts each toast to the main looper, so callers on any thread can show a short message through
 * the application object.
 */
package ckxt.tomorrow.publiclibrary.common;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * 提示信息，可在任意线程调用
 */
public class ToastMsg {

    public static void show(final String msg) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(CKApplication.singleton, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }
}

/*
 * On startup records itself as the static singleton and sets the app's storage paths. The external
 * files directory is used, or internal storage when that is null, with the image folder created
 * beneath it.
 */
package ckxt.tomorrow.publiclibrary.common;

import android.app.Application;

import java.io.File;

/**
 * 应用入口：保存全局上下文和存储路径。应用缓存和保存的文件都在 StoragePath 下
 */
public class CKApplication extends Application {

    public static final String BROADCAST_LOGIN = "ckxt.tomorrow.publiclibrary.BROADCAST_LOGIN";
    public static final String AUTO_PUSH_SCREEN_ACTIVITY = "ckxt.tomorrow.publiclibrary.AUTO_PUSH_SCREEN_ACTIVITY";

    /**
     * These static fields stay null until onCreate has run.
     */
    public static CKApplication singleton;
    public static String StoragePath;
    public static String ImagePath;

    @Override
    public void onCreate() {
        super.onCreate();
        singleton = this;
        File root = getExternalFilesDir(null);
        if (root == null) root = getFilesDir();
        StoragePath = root.getAbsolutePath() + "/ckxt/";
        ImagePath = StoragePath + "image/";
        // mkdirs creates both the ckxt folder and its image subfolder.
        new File(ImagePath).mkdirs();
    }
}

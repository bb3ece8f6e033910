/*
 * Reports the size of a file or folder tree in megabytes, and empties StoragePath.
 */
package ckxt.tomorrow.publiclibrary.common;

import android.content.Context;

import java.io.File;
import java.text.DecimalFormat;

/**
 * 缓存大小和清除缓存（CKApplication.StoragePath 下的所有文件）
 */
public class ClearCacheHelper {

    /**
     * 文件或文件夹的大小，以MB为单位，如 ".00MB"、".52MB"、"123.40MB"
     */
    public static String getAutoFileOrFilesSize(String path) {
        // 1048576 bytes make a megabyte; "#.00" drops the leading zero, so 1572864 bytes give
        // "1.50MB" and an empty folder ".00MB".
        double size = getSize(new File(path)) / 1048576.0;
        return new DecimalFormat("#.00").format(size) + "MB";
    }

    private static long getSize(File file) {
        if (file.isFile()) return file.length();
        long size = 0;
        // A missing path is not a file and lists null, so it counts as 0.
        File[] files = file.listFiles();
        if (files != null) {
            for (File f : files) size += getSize(f);
        }
        return size;
    }

    public static void clearCache(Context context) {
        File[] files = new File(CKApplication.StoragePath).listFiles();
        if (files != null) {
            for (File f : files) delete(f);
        }
        // The image folder was deleted with the rest and is created again.
        new File(CKApplication.ImagePath).mkdirs();
    }

    private static void delete(File file) {
        // Children go first because a folder that is not empty cannot be deleted.
        File[] files = file.listFiles();
        if (files != null) {
            for (File f : files) delete(f);
        }
        file.delete();
    }
}

/*
 * Thin calls to WebInterfaceResult.post for the latest version, the initial data and image upload,
 * each reporting through the given callback.
 */
package ckxt.tomorrow.publiclibrary.webInterface;

import ckxt.tomorrow.studentapp.common.Configer;

import java.io.File;

/**
 * 基础信息接口：版本、基础数据、图片上传
 */
public class BaseInfoInterface {

    public static void getLatestVersion(String type, WebInterfaceGetResult callback) {
        WebInterfaceResult.post(Configer.GetLastestVersion, new String[]{"type", type}, null, callback);
    }

    public static void getBaseInfo(WebInterfaceGetResult callback) {
        WebInterfaceResult.post(Configer.GetAppInitInfo, new String[0], null, callback);
    }

    /**
     * 上传图片文件，返回 FileUrlEntity
     */
    public static void uploadImage(String path, WebInterfaceGetResult callback) {
        File file = new File(path);
        // With a file, post sends the file's bytes as the body and moves filename into the URL
        // query.
        WebInterfaceResult.post(Configer.UpdateImage, new String[]{"filename", file.getName()}, file, callback);
    }
}

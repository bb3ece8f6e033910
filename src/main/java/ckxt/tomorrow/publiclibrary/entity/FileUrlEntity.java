/*
 * Upload reply holding the stored file's url and its server file name.
 */
package ckxt.tomorrow.publiclibrary.entity;

/**
 * 上传文件的地址；name 为服务器文件名，第一个"_"之前是图片ID
 */
public class FileUrlEntity {
    public String url;
    public String name;
}

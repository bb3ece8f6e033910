/*
 * Latest-version record whose string fields default to empty rather than null.
 */
package ckxt.tomorrow.publiclibrary.entity;

/**
 * 服务器发布的最新版本
 */
public class VersionEntity {

    public enum VersionType {
        Student
    }

    public String code = "";
    public String url = "";
    public String name = "";
    public String info = "";
}

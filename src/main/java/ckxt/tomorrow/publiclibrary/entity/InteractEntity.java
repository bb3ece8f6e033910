/*
 * Flat record of one ongoing interaction, with every field kept as a string.
 */
package ckxt.tomorrow.publiclibrary.entity;

/**
 * 正在进行的互动（教师端服务器）
 */
public class InteractEntity {
    public String ip;
    public String name;
    public String groupId;
    public String groupName;
    public String pic;
    public String subject;
    public String member;
}

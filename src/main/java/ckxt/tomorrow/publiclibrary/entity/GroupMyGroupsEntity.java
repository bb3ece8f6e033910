/*
 * Holder for a nested Group type that carries only a string id.
 */
package ckxt.tomorrow.publiclibrary.entity;

/**
 * 我的群组
 */
public class GroupMyGroupsEntity {

    public static class Group {
        public String id;
    }
}

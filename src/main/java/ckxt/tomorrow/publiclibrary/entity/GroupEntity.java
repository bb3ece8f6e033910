/*
 * Group record that carries nothing but a string id.
 */
package ckxt.tomorrow.publiclibrary.entity;

/**
 * 群组
 */
public class GroupEntity {
    public String id;
}

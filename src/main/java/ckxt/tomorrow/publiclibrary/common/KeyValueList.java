/*
 * Wraps a LinkedHashMap so string pairs keep the order in which each key was first added. Putting
 * an existing key again replaces its value without moving the key.
 */
package ckxt.tomorrow.publiclibrary.common;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * 按加入顺序保存的键值表
 */
public class KeyValueList {

    private final LinkedHashMap<String, String> mMap = new LinkedHashMap<>();

    public void put(String key, String value) {
        mMap.put(key, value);
    }

    public String get(String key) {
        return mMap.get(key);
    }

    public ArrayList<String> getKeys() {
        return new ArrayList<>(mMap.keySet());
    }
}

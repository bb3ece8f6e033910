/*
 * Process-wide store held only in memory: a key-value map plus the current account, both read and
 * written under the instance's lock.
 */
package ckxt.tomorrow.publiclibrary.common;

import ckxt.tomorrow.publiclibrary.entity.AccountEntity;

import java.util.HashMap;

/**
 * 运行期间的全局数据（内存中）
 */
public class DataDictionary {

    public static DataDictionary singleton = new DataDictionary();

    /**
     * An absent key reads as null, and putting an existing key replaces its value.
     */
    private final HashMap<String, Object> mData = new HashMap<>();
    private AccountEntity mAccount;

    public synchronized void putData(String key, Object value) {
        mData.put(key, value);
    }

    public synchronized Object getData(String key) {
        return mData.get(key);
    }

    public synchronized AccountEntity getAccount() {
        return mAccount;
    }

    public synchronized void setAccount(AccountEntity account) {
        mAccount = account;
    }
}

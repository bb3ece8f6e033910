/*
 * Persists one AccountEntity as Gson JSON under a single key in private SharedPreferences.
 * getAccount builds a new object from that JSON on each call and returns null when nothing is
 * stored.
 */
package ckxt.tomorrow.publiclibrary.common.hdsm;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import ckxt.tomorrow.publiclibrary.common.CKApplication;
import ckxt.tomorrow.publiclibrary.entity.AccountEntity;

/**
 * 保存在本机的学生账户（重启后仍在），用于自动登录
 */
public class HDStudentAccountManager {

    public static HDStudentAccountManager singleton = new HDStudentAccountManager();

    private static final String PREFS = "hdsm_account";
    private static final String KEY = "account";

    private SharedPreferences prefs() {
        return CKApplication.singleton.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public AccountEntity getAccount() {
        String json = prefs().getString(KEY, null);
        return json == null ? null : new Gson().fromJson(json, AccountEntity.class);
    }

    public void setAccount(AccountEntity account) {
        // Passing null clears the stored account instead of writing it. commit writes
        // synchronously, so the change is on disk when the call returns.
        if (account == null) cancelAccount();
        else prefs().edit().putString(KEY, new Gson().toJson(account)).commit();
    }

    public void cancelAccount() {
        prefs().edit().remove(KEY).commit();
    }
}

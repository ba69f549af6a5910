/*
 * Singleton wrapper around the app's private SharedPreferences file "config", opened through
 * MyApp's context. Every call fetches the preferences again. Writes use apply, so the in-memory
 * value changes at once and the disk write is queued.
 */
package com.velvabex.sleeppillow.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.velvabex.sleeppillow.MyApp;

/**
 * SharedPreferences 读写
 */
public class SpUtil {

    private static final String SP_NAME = "config";
    /**
     * Created lazily by getInstance; it holds no state apart from this reference.
     */
    private static SpUtil mInstance;

    public static SpUtil getInstance() {
        if (mInstance == null) {
            synchronized (SpUtil.class) {
                if (mInstance == null) {
                    mInstance = new SpUtil();
                }
            }
        }
        return mInstance;
    }

    private SharedPreferences getSp() {
        return MyApp.getInstance().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    public String getStringValue(String key, String defValue) {
        return getSp().getString(key, defValue);
    }

    public int getIntValue(String key, int defValue) {
        return getSp().getInt(key, defValue);
    }

    public boolean getBooleanValue(String key, boolean defValue) {
        return getSp().getBoolean(key, defValue);
    }

    public void saveStringToSp(String key, String value) {
        // apply returns before the disk write, but a read made straight afterwards already sees
        // the new value.
        getSp().edit().putString(key, value).apply();
    }

    public void saveIntToSp(String key, int value) {
        getSp().edit().putInt(key, value).apply();
    }

    public void saveBoolenTosp(String key, boolean value) {
        getSp().edit().putBoolean(key, value).apply();
    }

    public void remove(String key) {
        getSp().edit().remove(key).apply();
    }
}

/*
 * Process-wide wrapper over one private SharedPreferences file named after the package.
 * getInstance returns null until init has run. Writes use apply, so they show at once in memory
 * and reach disk asynchronously.
 */
package com.eldalin.dataimax.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 本地存储, 由 Application 启动时初始化
 */
public class SharedPreferenceUtils {

    private static SharedPreferenceUtils instance;

    private final SharedPreferences preferences;

    private SharedPreferenceUtils(Context context) {
        preferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    public static void init(Context context) {
        // Keeping the application context stops the singleton from holding an activity alive.
        // Calling init again replaces the instance.
        instance = new SharedPreferenceUtils(context.getApplicationContext());
    }

    public static SharedPreferenceUtils getInstance() {
        return instance;
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }
}

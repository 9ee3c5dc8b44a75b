/*
 * Keeps a static reference to the running Application so static helpers can read and write string
 * values in one private preferences file named settings. Every helper goes through getSettings,
 * which throws NullPointerException if it is called before onCreate has set instance.
 */
package com.fenmetec.lashojas.application;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

public class App extends Application {

    private static App instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    private static SharedPreferences getSettings() {
        return instance.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    public static String readSharedSetting(String key, String defaultValue) {
        return getSettings().getString(key, defaultValue);
    }

    public static void saveSharedSetting(String key, String value) {
        // apply writes to disk in the background, but the new value is visible to the next read at
        // once.
        getSettings().edit().putString(key, value).apply();
    }

    public static String readFCMToken() {
        return readSharedSetting("fcm_token", "");
    }
}

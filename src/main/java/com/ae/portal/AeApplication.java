/*
 * Hilt application that exposes itself through a static accessor, starts push setup on creation,
 * and keeps the resource checksum in private preferences.
 */
package com.ae.portal;

import android.app.Application;
import android.content.SharedPreferences;

import com.ae.portal.common.jpush.JPushHelper;

import dagger.hilt.android.HiltAndroidApp;

@HiltAndroidApp(Application.class)
public class AeApplication extends Hilt_AeApplication {
    private static AeApplication instance;
    private String token = "";

    public static AeApplication instance() {
        return instance;
    }

    @Override
    public void onCreate() {
        // Set before super.onCreate(), which runs Hilt's injection, so anything built then, and
        // the push setup after it, can already call instance().
        instance = this;
        super.onCreate();
        new JPushHelper().init(this);
    }

    public void setToken(String token) {
        this.token = token;
    }

    /** The checksum of the static resources last unpacked; kept so that the next start skips an unchanged download. */
    public String getCheckSumNew() {
        return prefs().getString("checkSumNew", "");
    }

    public void setCheckSumNew(String checkSum) {
        // apply updates the in-memory preferences at once and writes to disk later, so a following
        // getCheckSumNew already returns the new value.
        prefs().edit().putString("checkSumNew", checkSum).apply();
    }

    private SharedPreferences prefs() {
        return getSharedPreferences("ae_portal", MODE_PRIVATE);
    }
}

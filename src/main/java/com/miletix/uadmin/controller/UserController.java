/*
 * Saves the session token together with the base URL it came from, in its own private preferences.
 * Both are written in one commit and removed together by logout, so they are present or absent as
 * a pair. Each getter returns null when no session is saved.
 */
package com.miletix.uadmin.controller;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps on the device the session of the user logged in
 */
public class UserController {
    private static final String PREFERENCES = "com.miletix.uadmin.controller.UserController";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_SERVER = "server";

    private final SharedPreferences preferences;

    public UserController(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public String getUserToken() {
        return preferences.getString(KEY_TOKEN, null);
    }

    public String getServer() {
        return preferences.getString(KEY_SERVER, null);
    }

    public void setUserToken(String token, String baseUrl) {
        preferences.edit().putString(KEY_TOKEN, token).putString(KEY_SERVER, baseUrl).commit();
    }

    public void logout() {
        preferences.edit().remove(KEY_TOKEN).remove(KEY_SERVER).commit();
    }
}

/*
 * Keeps the session in the private preferences file "session". createLoginSession copies every key
 * of a login reply as a string and sets the logged-in flag. getStrVal and storeVal read and write
 * single strings. logoutUser clears the whole file, the flag included.
 */
package com.beldetia.common;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * The logged-in inspector's session, kept in the app's SharedPreferences: every value of the
 * login reply under its own key, plus the values the screens store while they work.
 */
public class SessionManager {

    private static final String PREF_NAME = "session";
    private static final String IS_LOGIN = "isLoggedIn";

    private final Context context;
    private final SharedPreferences pref;

    public SessionManager(Context context) {
        this.context = context;
        pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public void createLoginSession(JSONObject user) {
        SharedPreferences.Editor editor = pref.edit();
        Iterator<String> keys = user.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // optString turns numbers into text, so a reply field of 12 reads back as "12".
            editor.putString(key, user.optString(key));
        }
        editor.putBoolean(IS_LOGIN, true);
        // apply writes to disk later, but the in-memory values change at once, so isLoggedIn is
        // true right after this call.
        editor.apply();
    }

    public boolean isLoggedIn() {
        return pref.getBoolean(IS_LOGIN, false);
    }

    public String getStrVal(String key) {
        // A missing key reads as the empty string, which is what every key returns after
        // logoutUser.
        return pref.getString(key, "");
    }

    public void storeVal(String key, String value) {
        pref.edit().putString(key, value).apply();
    }

    public void logoutUser() {
        pref.edit().clear().apply();
    }

    public boolean haveNetworkConnection() {
        return Helper.isNetworkAvailable(context);
    }
}

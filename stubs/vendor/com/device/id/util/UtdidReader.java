/*
 * Stand-in for the vendor device-id SDK's id reader (no Maven Central package provides it).
 * Compiled with the main sources so UTDevice builds, and kept out of the library jar.
 * The id is made once from random bytes and kept in the app's shared preferences.
 */
package com.device.id.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.SecureRandom;

public class UtdidReader {

    private static final String PREFS = "device_id";
    private static final String KEY = "utdid";

    public static synchronized String getUtdid(Context context) {
        SharedPreferences prefs = context.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY, null);
        if (id == null) {
            byte[] raw = new byte[18];
            new SecureRandom().nextBytes(raw);
            id = Base64.encodeToString(raw, Base64.NO_WRAP);
            prefs.edit().putString(KEY, id).commit();
        }
        return id;
    }
}

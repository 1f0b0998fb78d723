/*
 * Keeps string values under keys made of "slot" plus a number, in a private preferences file named
 * service_values, and stores int values as their decimal text. Reading slot 8 while it is unset
 * creates, saves and returns a random value.
 */
package com.welrovio.touchmacro;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.SecureRandom;

/**
 * The app's store of values by slot number, kept in the app's SharedPreferences. Slot 8 holds the
 * integrity nonce and makes a fresh one when it is read empty.
 */
public class ServiceJNI {
    private static final int NONCE_SLOT = 8;

    private SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("service_values", Context.MODE_PRIVATE);
    }

    public String getStringValue(Context context, int slot) {
        String value = preferences(context).getString("slot" + slot, null);
        // Only slot 8 is filled on demand; any other unset slot returns null. Example: 24 random
        // bytes become 32 Base64 characters, since 24 bytes split into whole 3-byte groups.
        if (value == null && slot == NONCE_SLOT) {
            byte[] bytes = new byte[24];
            new SecureRandom().nextBytes(bytes);
            value = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            setStringValue(context, slot, value);
        }
        return value;
    }

    public void setStringValue(Context context, int slot, String value) {
        // commit writes synchronously, so a value made in getStringValue is stored before it is
        // returned.
        preferences(context).edit().putString("slot" + slot, value).commit();
    }

    public void setValue(Context context, int slot, int value) {
        setStringValue(context, slot, String.valueOf(value));
    }
}

/*
 * Typed get, put and remove wrappers over one MODE_PRIVATE preferences file. The getters return
 * the given default when a key is absent.
 */
package com.soldevel.passport.xdsdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's one SharedPreferences file; any Context reaches the same file.
 */
public class SP {
    private static final String FILE_NAME = "txwy_passport";

    private static SharedPreferences sp(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static void putString(Context ctx, String key, String value) {
        // commit writes synchronously, so a value read right after this call is already stored.
        // Its boolean success result is dropped.
        sp(ctx).edit().putString(key, value).commit();
    }

    public static String getString(Context ctx, String key, String defValue) {
        return sp(ctx).getString(key, defValue);
    }

    public static void putInt(Context ctx, String key, int value) {
        sp(ctx).edit().putInt(key, value).commit();
    }

    public static int getInt(Context ctx, String key, int defValue) {
        // Reading a key that was stored with another type throws ClassCastException rather than
        // returning the default.
        return sp(ctx).getInt(key, defValue);
    }

    public static void putLong(Context ctx, String key, long value) {
        sp(ctx).edit().putLong(key, value).commit();
    }

    public static long getLong(Context ctx, String key, long defValue) {
        return sp(ctx).getLong(key, defValue);
    }

    public static void putBoolean(Context ctx, String key, boolean value) {
        sp(ctx).edit().putBoolean(key, value).commit();
    }

    public static boolean getBoolean(Context ctx, String key, boolean defValue) {
        return sp(ctx).getBoolean(key, defValue);
    }

    public static void remove(Context ctx, String key) {
        sp(ctx).edit().remove(key).commit();
    }
}

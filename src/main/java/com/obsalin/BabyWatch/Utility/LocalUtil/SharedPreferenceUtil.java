package com.obsalin.BabyWatch.Utility.LocalUtil;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * The app's settings, in the preferences file "BabyWatch". init must run first (the Application
 * does it).
 */
public class SharedPreferenceUtil {

    private static SharedPreferences sp;

    public static void init(Context context) {
        sp = context.getSharedPreferences("BabyWatch", Context.MODE_PRIVATE);
    }

    public static String getString(String key, String defValue) {
        return sp.getString(key, defValue);
    }

    public static void commitString(String key, String value) {
        sp.edit().putString(key, value).commit();
    }

    /**
     * Returns a new set: the one SharedPreferences holds must not be changed.
     */
    public static Set<String> getStringSet(String key, Set<String> defValue) {
        return new HashSet<>(sp.getStringSet(key, defValue));
    }

    public static void commitStringSet(String key, Set<String> set) {
        sp.edit().putStringSet(key, set).commit();
    }
}

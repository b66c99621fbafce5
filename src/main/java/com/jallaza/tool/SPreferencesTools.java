/*
 * Stores key-value data in one private SharedPreferences file named common_local_data. Every value
 * is kept as a string. The int, long and boolean saves convert with String.valueOf, and the typed
 * getters read the string back and parse it. Writes use commit, which runs synchronously on the
 * calling thread.
 */
package com.jallaza.tool;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

public class SPreferencesTools {

    private static final String Tag = "SharedPreferencesTools";
    private static final String COMMON_LOCAL_DATA = "common_local_data";

    public static void removeLocalKey(String key, String value, Context context) {
        SharedPreferences preferences = getSharedPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.remove(key);
            // commit returns only after the change is written to storage, so a read that follows
            // sees it.
            editor.commit();
        }
    }

    public static void saveLocalData(String key, String value, Context context) {
        SharedPreferences preferences = getSharedPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(key, value);
            editor.commit();
        }
    }

    public static void saveLocalData(String key, int value, Context context) {
        saveLocalData(key, String.valueOf(value), context);
    }

    public static void saveLocalData(String key, boolean value, Context context) {
        saveLocalData(key, String.valueOf(value), context);
    }

    public static void saveLocalData(String key, long value, Context context) {
        saveLocalData(key, String.valueOf(value), context);
    }

    public static String getLocalData(String key, Context context) {
        return getLocalData(key, "", context);
    }

    /**
     * Only this getter checks for a null context, returning defValue. The save and remove methods
     * pass context straight to getSharedPreferences.
     */
    public static String getLocalData(String key, String defValue, Context context) {
        if (context == null) {
            Log.e("app", "getLocalData context=");
            return defValue;
        }

        SharedPreferences preferences = getSharedPreferences(context);
        try {
            if (preferences != null) {
                return preferences.getString(key, defValue);
            }
        } catch (ClassCastException e) {
            Log.e("app", Tag, e);
        }
        return defValue;
    }

    /**
     * An absent key and a stored empty value both yield defValue. Any other text yields true only
     * for "true" in any case, so "yes" gives false.
     */
    public static boolean getLocalData(String key, boolean defValue, Context context) {
        String value = getLocalData(key, context);
        if (!TextUtils.isEmpty(value)) {
            return Boolean.parseBoolean(value);
        } else {
            return defValue;
        }
    }

    public static int getLocalData(String key, int defValue, Context context) {
        String value = getLocalData(key, context);
        if (!TextUtils.isEmpty(value)) {
            // Parsing can throw NumberFormatException. Examples are non-numeric text such as
            // "abc", or a value saved through the long overload beyond int range, such as
            // "3000000000".
            return Integer.parseInt(value);
        } else {
            return defValue;
        }
    }

    public static long getLocalData(String key, long defValue, Context context) {
        String value = getLocalData(key, context);
        if (!TextUtils.isEmpty(value)) {
            // Non-numeric stored text makes Long.parseLong throw NumberFormatException; no
            // fallback to defValue is applied.
            return Long.parseLong(value);
        } else {
            return defValue;
        }
    }

    private static SharedPreferences getSharedPreferences(Context context) {
        // MODE_PRIVATE limits the file to this app's UID.
        return context.getSharedPreferences(COMMON_LOCAL_DATA, Context.MODE_PRIVATE);
    }
}

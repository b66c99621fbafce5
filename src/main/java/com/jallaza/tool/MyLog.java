package com.jallaza.tool;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

/**
 * Debug copy of each FLog line, written only when the app is debuggable.
 */
public class MyLog {

    public static void v(Context context, String tag, String content) {
        if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            Log.d(tag, content);
        }
    }
}

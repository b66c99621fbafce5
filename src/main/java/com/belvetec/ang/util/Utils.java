package com.belvetec.ang.util;

import android.content.Context;
import android.content.Intent;

public class Utils {

    /**
     * Asks the running VPN service to stop (key 4); it answers with key 41 once stopped.
     */
    public static void stopVService(Context context) {
        Intent intent = new Intent("com.belvetec.ang.action.service");
        intent.putExtra("key", 4);
        context.sendBroadcast(intent);
    }

    /**
     * The folder that holds the core's geo files.
     */
    public static String userAssetPath(Context context) {
        return context.getExternalFilesDir("assets").getAbsolutePath();
    }
}

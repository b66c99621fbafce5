/*
 * Copies the four ServiceConfig values into the extras of a "leaf_connected" intent and broadcasts
 * it through the application context; a null context sends nothing.
 */
package com.jallaza.subprocess;

import android.content.Context;
import android.content.Intent;

public class SubTools {
    public static void sendConnectData(Context context){
        Intent intent = new Intent("leaf_connected");
        intent.putExtra("vpnState", ServiceConfig.vpnState);
        intent.putExtra("vpnConnetTime", ServiceConfig.vpnConnetTime);
        intent.putExtra("leafId", ServiceConfig.leafId);
        intent.putExtra("fd", ServiceConfig.FD);
        if(context!=null)
            context.getApplicationContext().sendBroadcast(intent);
    }
}

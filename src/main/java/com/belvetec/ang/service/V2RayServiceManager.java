package com.belvetec.ang.service;

import android.content.Context;
import android.content.Intent;

public class V2RayServiceManager {

    /**
     * Starts the VPN service; VPN permission must have been granted already.
     */
    public static void startV2Ray(Context context) {
        context.startService(new Intent(context, V2RayVpnService.class));
    }
}

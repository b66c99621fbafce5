/*
 * Runs the VPN by opening a TUN device and starting the V2Ray core with the complete saved
 * configuration. onStartCommand first closes anything already running, then builds the TUN and
 * starts the core. On success it publishes the state in the shared ServiceConfig statics,
 * registers the control receiver once and broadcasts 31. A stop request through the receiver runs
 * the reverse path: it closes both, resets those statics and stops the service. closeV2Ray is
 * shared by the start, failure and stop paths, so it must tolerate being called when nothing is
 * open.
 */
package com.belvetec.ang.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import com.jallaza.subprocess.ServiceConfig;
import com.jallaza.subprocess.SubTools;
import com.jallaza.tool.ConfigFileTools;
import com.jallaza.tool.FLog;

import java.io.IOException;

import v2ray.core.V2RayCore;

/**
 * The VPN: a TUN device and the V2Ray core started from the saved tunnel configuration. It
 * reports to the screens on "com.belvetec.ang.action.activity": 31 started, 32 start failed (with
 * "content"), 11 running or 12 not running when asked with key 1, 41 stopped after key 4.
 */
public class V2RayVpnService extends VpnService {

    private static final String TAG = "V2RayVpnService";
    private final V2RayCore core = new V2RayCore();
    private ParcelFileDescriptor tun;
    /**
     * Keeps registerReceiver and unregisterReceiver paired: repeated start commands register only
     * once, and unregister does nothing when the receiver was never registered, since Android
     * throws on unregistering an unknown receiver.
     */
    private boolean hasRegister = false;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing key reads as 0 and, like any other key but 1 and 4, is ignored.
            switch (intent.getIntExtra("key", 0)) {
                case 1://状态查询
                    sendState(core.isRunning() ? 11 : 12, null);
                    break;
                case 4://停止
                    stopV2Ray();
                    break;
            }
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Opened while connected: the running core and TUN give way to the saved configuration.
        closeV2Ray();
        try {
            String config = ConfigFileTools.getComplateConfig(this);
            tun = new Builder()
                    .setSession(ConfigFileTools.readNodeTitle(this))
                    .addAddress("10.10.14.1", 30)
                    .addRoute("0.0.0.0", 0)
                    .establish();
            // establish returns null when the app has not been prepared for VPN use, so a missing
            // permission takes the failure path below.
            if (tun == null) {
                throw new IllegalStateException("no vpn permission");
            }
            // The core starts only after the TUN exists, so if it throws, the failure path must
            // still close the open TUN.
            core.start(config);
        } catch (Exception e) {
            FLog.v(this, TAG, "--start failed--" + e);
            // Closes whatever the try block had opened before it failed, such as a TUN built just
            // before core.start threw.
            closeV2Ray();
            unregister();
            sendState(32, "vpn start failed: " + e.getMessage());
            stopSelf();
            // Not sticky, so the system does not recreate a service whose start failed.
            return START_NOT_STICKY;
        }
        ServiceConfig.vpnState = true;
        ServiceConfig.vpnConnetTime = System.currentTimeMillis();
        // The TUN's descriptor number is published with the running state; stopV2Ray resets it to
        // -1.
        ServiceConfig.FD = tun.getFd();
        SubTools.sendConnectData(this);
        if (!hasRegister) {
            IntentFilter filter = new IntentFilter("com.belvetec.ang.action.service");
            // Not exported, so only broadcasts from inside the app can query or stop the service.
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
            hasRegister = true;
        }
        sendState(31, null);
        return START_STICKY;
    }

    private void stopV2Ray() {
        closeV2Ray();
        ServiceConfig.vpnState = false;
        ServiceConfig.vpnConnetTime = 0;
        ServiceConfig.FD = -1;
        sendBroadcast(new Intent("leaf_disconnected"));
        sendState(41, null);
        unregister();
        stopSelf();
    }

    private void unregister() {
        if (hasRegister) {
            unregisterReceiver(receiver);
            hasRegister = false;
        }
    }

    private void closeV2Ray() {
        // Called even when nothing is running, as on the first start command.
        core.stop();
        if (tun != null) {
            try {
                tun.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Cleared so a later close does not close the same descriptor again.
            tun = null;
        }
    }

    private void sendState(int key, String content) {
        Intent intent = new Intent("com.belvetec.ang.action.activity");
        intent.putExtra("key", key);
        // Only the failure state 32 passes content; the other states send just the key.
        if (content != null) {
            intent.putExtra("content", content);
        }
        sendBroadcast(intent);
    }
}

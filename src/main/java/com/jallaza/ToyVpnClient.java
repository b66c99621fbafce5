/*
 * Main screen of the VPN client, showing the connection state, node name, expiry text and script
 * version, and opening in-app web pages from the action area and the node and account views.
 * onCreate copies two data files from assets when they are missing and saves a server config. It
 * then wires the views, registers three receivers on the application context and broadcasts a sync
 * request, and onDestroy unregisters the same three. activityActionReceiver maps integer keys to
 * the connected or disconnected UI and drives the frame animation, while receiver copies
 * connection extras into AppConfig's static fields. A tap on the action area opens the connect
 * page while AppConfig.vpnState is false and stops the service otherwise.
 */
package com.jallaza;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.jallaza.base.BaseActivity;
import com.jallaza.bridge.ExplorerActivity;
import com.jallaza.html.Update;
import com.jallaza.tool.ConfigFileTools;
import com.jallaza.tool.FLog;
import com.jallaza.tool.FileUtils;
import com.jallaza.tool.SPreferencesTools;
import com.belvetec.ang.R;
import com.belvetec.ang.dto.EConfigType;
import com.belvetec.ang.dto.ServerConfig;
import com.belvetec.ang.util.MmkvManager;
import com.belvetec.ang.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class ToyVpnClient extends BaseActivity {

    private static final String geoiPDat = "geoip.dat";
    private static final String geoSiteDat = "geosite.dat";
    /**
     * Frames that startAnim shows in order. Frame 0 is also the image set in onCreate, before any
     * animation runs.
     */
    private final static int[] images = {
            R.drawable.state_connet_0,
            R.drawable.state_connet_1,
            R.drawable.state_connet_2,
            R.drawable.state_connet_3,
            R.drawable.state_connet_4,
            R.drawable.state_connet_5,
            R.drawable.state_connet_6};
    /**
     * Static, so it is shared by all instances. stopAnim only clears this flag, and the running
     * frame chain ends at its next tick, within 200 ms. A chain also ends when a newer one starts.
     */
    private static boolean animRun = false;
    /**
     * Identifies the newest animation chain. Each startAnim increments it, so an older runnable
     * sees a mismatch at its next tick and stops reposting.
     */
    private static int animChain = 0;
    private static final String TAG = "ToyVpnClient";
    private TextView versionTV, nodeNameTV, stateTV, actionTV, expireTimeTV;
    private LinearLayout actionLL;
    private ImageSwitcher stateIV;
    /**
     * The branch depends on AppConfig.vpnState, which both receivers update. Stale state therefore
     * makes a tap open the page or stop the service wrongly.
     */
    private View.OnClickListener actionOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            FLog.v(context, TAG, "--AppConfig.vpnState--" + AppConfig.vpnState);
            if (!AppConfig.vpnState) {
                Intent intent = new Intent(ToyVpnClient.this, ExplorerActivity.class);
                intent.putExtra("info", getH5PageInfo("/vpn/index.html"));
                startActivity(intent);
            } else {
                Utils.stopVService(context);
            }
        }
    };

    /**
     * Builds the "info" extra for the web activity, for example
     * {"url":"/vpn/index.html","hideNavBar":true}. A JSON error is only printed, so the string may
     * then lack fields.
     */
    private String getH5PageInfo(String url) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("url", url);
            obj.put("hideNavBar", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj.toString();
    }

    @Override
    protected void onResume() {
        super.onResume();
        FLog.v(context, TAG, "--onResume--" + AppConfig.vpnState);

        String expireTime = getExpireTime();
        if (!TextUtils.isEmpty(expireTime)) {
            expireTimeTV.setVisibility(View.VISIBLE);
            expireTimeTV.setText(expireTime);
        } else {
            expireTimeTV.setVisibility(View.GONE);
        }
    }

    /**
     * Reads the expired_time entry for the current language code from the stored login JSON. For
     * example, with a zh locale it returns expired_time["zh-Hans"]. Missing login data,
     * unparseable JSON, a missing expired_time object and a missing language key all end in an
     * empty string.
     */
    private String getExpireTime() {
        String loginInfo = SPreferencesTools.getLocalData("LoginInfo", getApplicationContext());
        if (TextUtils.isEmpty(loginInfo)) return "";

        JSONObject loginInfoObj = null;
        try {
            loginInfoObj = new JSONObject(loginInfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (loginInfoObj != null) {
            JSONObject expiredTimeObj = loginInfoObj.optJSONObject("expired_time");
            if (expiredTimeObj != null) {
                return expiredTimeObj.optString(AppConfig.getLang());
            }
        }
        return "";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // context has to be set before v2rayConfig and the view setup, because copyDatToSdcard and
        // the image factory both use it.
        context = this;
        setContentView(R.layout.form);
        FLog.v(context, TAG, "--onCreate--");

        v2rayConfig();

        versionTV = findViewById(R.id.version_tv);
        nodeNameTV = findViewById(R.id.node_name_tv);
        stateIV = findViewById(R.id.state_iv);
        expireTimeTV = findViewById(R.id.expire_time_tv);
        actionTV = findViewById(R.id.action_tv);
        actionLL = findViewById(R.id.action_ll);
        stateTV = findViewById(R.id.state_tv);
        actionLL.setOnClickListener(actionOnClickListener);
        // The factory must be installed before setImageResource, because the switcher builds its
        // child ImageViews from it.
        stateIV.setFactory(new ViewSwitcher.ViewFactory() {

            @Override
            public View makeView() {
                return new ImageView(context);
            }
        });
        stateIV.setImageResource(R.drawable.state_connet_0);

        // 初始化布局
        findViewById(R.id.node).setOnClickListener(v -> {
            Intent intent = new Intent(ToyVpnClient.this, ExplorerActivity.class);
            intent.putExtra("info", getH5PageInfo("/vpn/index.html#/pages/country/index?type=1"));
            startActivity(intent);
        });
        findViewById(R.id.account).setOnClickListener(v -> {
            Intent intent = new Intent(ToyVpnClient.this, ExplorerActivity.class);
            intent.putExtra("info", getH5PageInfo("/vpn/index.html#/pages/menu/index?type=1"));
            startActivity(intent);
        });
        // js版本号监听
        IntentFilter jsVersionIntentFilter = new IntentFilter();
        jsVersionIntentFilter.addAction("jsVersionIntentAction");
        // These receivers are registered on the application context, so they outlive this activity
        // unless onDestroy unregisters them. RECEIVER_NOT_EXPORTED keeps broadcasts from other
        // apps out.
        getApplicationContext().registerReceiver(jsVersionReceiver, jsVersionIntentFilter, Context.RECEIVER_NOT_EXPORTED);

        // 启动js更新检查
        Update.getInstance(getApplicationContext()).start();
        // 展示版本号
        versionTV.setText(Update.getInstance(getApplicationContext()).getJsVersion());
        //注册广播
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("leaf_connected");
        intentFilter.addAction("leaf_disconnected");
        getApplicationContext().registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);

        IntentFilter activityActionFilter = new IntentFilter();
        activityActionFilter.addAction("com.belvetec.ang.action.activity");
        getApplicationContext().registerReceiver(activityActionReceiver, activityActionFilter, Context.RECEIVER_NOT_EXPORTED);

        //同步其它进程里面的数据
        syncDataOfProcess();
    }

    //保存配置信息
    private void v2rayConfig() {

        //拷贝geo資源
        copyDatToSdcard(geoiPDat);
        // Both data files are copied before the config is saved.
        copyDatToSdcard(geoSiteDat);
        saveConfig();
    }

    //保存一个v2 配置
    private void saveConfig() {

        // Writes a fixed VMESS config with remark "test" under the key "guid" on every onCreate.
        ServerConfig serverConfig = ServerConfig.create(EConfigType.VMESS);
        serverConfig.setRemarks("test");
        MmkvManager.encodeServerConfig("guid", serverConfig);
    }

    //拷贝v2所需文件到本地
    private void copyDatToSdcard(String datName) {
        // The target path is userAssetPath + "/" + datName. The copy runs only when no file exists
        // there, so an existing file is never overwritten.
        String dir = Utils.userAssetPath(this);
        StringBuffer sb = new StringBuffer();
        sb.append(dir);
        sb.append("/");
        sb.append(datName);
        if (!FileUtils.isFileExists(sb.toString())) {
            ConfigFileTools.copyAssetFileToLocal(context, datName, sb.toString());
        }
    }

    /**
     * Cycles the seven frames every 200 ms, and the index wraps from 6 back to 0. Each call posts
     * its own chain, and the previous chain stops at its next tick.
     */
    private void startAnim() {
        animRun = true;
        // With the 200 ms delay, frame 0 appears at 200 ms and frame 6 at 1400 ms, and frame 0
        // returns at 1600 ms.
        stateIV.postDelayed(new Runnable() {
            private int i = 0;
            private final int chain = ++animChain;

            @Override
            public void run() {
                stateIV.setImageResource(images[i]);

                if (i == images.length - 1) {
                    i = 0;
                } else {
                    i++;
                }
                // Reposts only while animRun is true and no newer chain has started.
                if (animRun && chain == animChain) stateIV.postDelayed(this, 200);
            }
        }, 200);
    }

    private void stopAnim() {
        // The frame on screen when the chain ends stays visible, because the image is not reset to
        // frame 0.
        animRun = false;
    }

    private BroadcastReceiver activityActionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing key defaults to 0, which matches no case and leaves the UI unchanged.
            int key = intent.getIntExtra("key", 0);
            FLog.v(ToyVpnClient.this.context, TAG, "--onReceive--key:" + key);
            switch (key) {
                // Keys 11 and 31 select the connected UI, and keys 12, 32 and 41 the disconnected
                // one.
                case 11:
                case 31:
                    AppConfig.vpnState = true;
                    nodeNameTV.setText(ConfigFileTools.readNodeTitle(ToyVpnClient.this.context));
                    // A repeated connected broadcast starts a new chain and retires the old one
                    // through animChain, so frames never advance faster than every 200 ms.
                    startAnim();
                    actionTV.setText(getString(R.string.action_close));
                    stateTV.setText(getString(R.string.state_connect));
                    break;
                case 12:
                case 32:
                case 41:
                    AppConfig.vpnState = false;
                    nodeNameTV.setText("");
                    stopAnim();
                    actionTV.setText(getString(R.string.action_connect));
                    stateTV.setText(getString(R.string.state_close));
                    break;
            }
        }
    };

    /**
     * vpn连接成功或者断开广播
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every extra is copied into AppConfig whatever the action, with the defaults false,
            // 0, -1 and -1 when an extra is absent.
            AppConfig.vpnState = intent.getBooleanExtra("vpnState", false);
            AppConfig.vpnConnetTime = intent.getLongExtra("vpnConnetTime", 0);
            AppConfig.leafId = intent.getIntExtra("leafId", -1);
            AppConfig.FD = intent.getIntExtra("fd", -1);
            Log.v(TAG, "---vpnState---" + AppConfig.vpnState);
            Log.v(TAG, "---vpnConnetTime---" + AppConfig.vpnConnetTime);
            // Unlike activityActionReceiver, this receiver only changes the text and never starts
            // or stops the animation.
            if ("leaf_connected".equalsIgnoreCase(intent.getAction())) {
                FLog.v(ToyVpnClient.this.context, TAG, "--leafConnected---leafId--" + AppConfig.leafId + "--fd--" + AppConfig.FD + "--vpnState--" + AppConfig.vpnState);
                nodeNameTV.setText(ConfigFileTools.readNodeTitle(ToyVpnClient.this.context));
                actionTV.setText(getString(R.string.action_close));
                stateTV.setText(getString(R.string.state_connect));
            }
            if ("leaf_disconnected".equalsIgnoreCase(intent.getAction())) {
                FLog.v(ToyVpnClient.this.context, TAG, "--leafDisConnected--");
                nodeNameTV.setText("");
                actionTV.setText(getString(R.string.action_connect));
                stateTV.setText(getString(R.string.state_close));
            }
        }
    };

    /**
     * JS版本监听广播
     */
    private BroadcastReceiver jsVersionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("jsVersionIntentAction".equalsIgnoreCase(intent.getAction())) {
                FLog.v(ToyVpnClient.this.context, TAG, "--ok--jsversion--");
                if (versionTV != null) {
                    versionTV.setText(Update.getInstance(getApplicationContext()).getJsVersion());
                }
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Unregisters exactly the three receivers registered in onCreate. unregisterReceiver
        // throws IllegalArgumentException for a receiver that is not registered.
        getApplicationContext().unregisterReceiver(jsVersionReceiver);
        getApplicationContext().unregisterReceiver(receiver);
        getApplicationContext().unregisterReceiver(activityActionReceiver);
        super.onDestroy();
    }

    /**
     * Broadcasts key 1 on the service action. onCreate calls this last, after all three receivers
     * are registered.
     */
    private void syncDataOfProcess() {
        FLog.v(context, TAG, "--syncDataOfProcess--");
        Intent intent = new Intent();
        intent.setAction("com.belvetec.ang.action.service");
        intent.putExtra("key", 1);
        sendBroadcast(intent);
    }
}

/*
 * Routes calls from the web page to native handlers and answers each one through the ICallBack
 * given to setCallBack, which has to be set before callApp runs. Most handlers reply at once;
 * pingHosts and request reply later from main-looper handlers. Starting the tunnel takes several
 * steps: open registers a receiver for the service's status broadcasts, openVPN checks for a
 * config and VPN permission, and the receiver answers vpnCallBack on success or refusal.
 * isVpnOpen, pendingRestart and lastActivity carry state between these steps, including a
 * stop-then-restart when this app's tunnel is already up.
 */
package com.jallaza.bridge;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.jallaza.AppConfig;
import com.jallaza.base.BaseActivity;
import com.jallaza.tool.BridgeTools;
import com.jallaza.tool.ConfigFileTools;
import com.jallaza.tool.Constants;
import com.jallaza.tool.FLog;
import com.jallaza.tool.SPreferencesTools;
import com.belvetec.ang.util.Utils;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridge通信处理类
 *
 */
public class BridgeAbility {

    private static final String Tag = "BridgeAbility";
    /**
     * Preference key for the login text that saveLoginInfo writes verbatim and that getAppInfo and
     * getLoginInfo read back.
     */
    public static final String Key_LoginInfo = "LoginInfo";//用户登录信息

    /**
     * Remembered by open so that the receiver can call openVPN again once a pending restart's stop
     * broadcast arrives.
     */
    private BaseActivity lastActivity;

    // vpn广播接收器注册状态
    private boolean hasRegister = false;

    // vpn启动状态
    private boolean isVpnOpen = false;

    // V2Ray服务已运行，待停止后重新启动
    private boolean pendingRestart = false;

    //接受H5端调用native接口参数回传处理结果
    private ICallBack callBack;

    //open调用的回调，vpn启动结果在广播中回传
    private ICallBack vpnCallBack;

    // 使用弱引用避免内存泄漏的callback引用
    private WeakReference<ICallBack> callBackRef;

    //设置callback方法
    public void setCallBack(ICallBack callBack) {
        // Every handler replies through callBack. callBackRef wraps the same object and is read
        // only when receiver registration fails in open.
        this.callBack = callBack;
        this.callBackRef = new WeakReference<>(callBack);
    }

    //根据H5端调用的方法调用对应处理方法
    public void callApp(Activity context, String type, String info) {
        // Only the length of info is logged, not its contents.
        FLog.v(context.getApplicationContext(), Tag,
                "type:" + type);
        FLog.v(context.getApplicationContext(), Tag,
                "info length:" + (info == null ? 0 : info.length()));

        // Matching ignores case, so "Jallaza.Open" reaches open. A type that matches no case gets
        // no reply. Every branch except open and getconnecteddate casts the activity to
        // ExplorerActivity, so those calls need that activity and throw ClassCastException from
        // any other one.
        switch (type.toLowerCase()) {
            case "jallaza.open":
                open((BaseActivity) context);
                break;

            case "jallaza.close":
                close((ExplorerActivity) context);
                break;

            case "jallaza.gettunnellog":
                getTunnelLog((ExplorerActivity) context);
                break;

            case "jallaza.getstatus":
                getStatus((ExplorerActivity) context);
                break;

            case "jallaza.getappinfo":
                getAppInfo((ExplorerActivity) context);
                break;

            case "jallaza.gettunnelconfiguration":
                getTunnelConfiguration((ExplorerActivity) context);
                break;

            case "jallaza.updatetunnelconfiguration":
                updateTunnelConfiguration((ExplorerActivity) context, info);
                break;

            case "jallaza.settunnelconfiguration":
                setTunnelConfiguration((ExplorerActivity) context, info);
                break;

            case "jallaza.pop":
                pop((ExplorerActivity) context);
                break;

            case "jallaza.push":
                push((ExplorerActivity) context, info);
                break;

            case "jallaza.openurl":
                openURL((ExplorerActivity) context, info);
                break;

            case "jallaza.getapplog":
                getAppLog((ExplorerActivity) context);
                break;

            case "jallaza.aflog":
                applayLogInfo((ExplorerActivity) context, info);
                break;

            case "jallaza.savepic":
                savePic((ExplorerActivity) context, info);
                break;
            case "jallaza.getlogininfo":
                getLoginInfo((ExplorerActivity) context);
                break;
            case "jallaza.savelogininfo":
                saveLoginInfo((ExplorerActivity) context, info);
                break;
            case "jallaza.request":
                request((ExplorerActivity) context, info);
                break;
            case "jallaza.pinghosts":
                pingHosts((ExplorerActivity) context, info);
                break;
            case "jallaza.getconnecteddate":
                getConnectedDate();
                break;
            case "jallaza.setclipboard":
                setClipboard((ExplorerActivity) context, info);
                break;
            case "jallaza.getclipboard":
                getClipboard((ExplorerActivity) context);
                break;

            case "jallaza.setbaseurl":
                setBaseUrl((ExplorerActivity) context, info);
                break;

        }
    }

    /**
     * 检查系统网络是否有VPN传输
     */
    private boolean isSystemVpnActive(Context context) {
        // Returns true if any network the system knows about has the VPN transport, whether or not
        // this app created it.
        ConnectivityManager cm = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no connectivity service, no VPN is assumed, so open goes straight to openVPN.
        if (cm == null) return false;
        // 先检查默认网络（最快路径）
        android.net.Network activeNetwork = cm.getActiveNetwork();
        if (activeNetwork != null) {
            NetworkCapabilities caps = cm.getNetworkCapabilities(activeNetwork);
            if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                return true;
            }
        }
        // 兜底：遍历所有网络
        for (android.net.Network network : cm.getAllNetworks()) {
            NetworkCapabilities caps = cm.getNetworkCapabilities(network);
            if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                return true;
            }
        }
        return false;
    }

    //处理vpn启动
    private void open(BaseActivity context) {

        // Drops the earlier registration so that repeated open calls don't stack receivers that
        // would each answer the same broadcast.
        if (hasRegister) {
            removeBroadcastReceiver(context);
        }

        // vpnCallBack is a snapshot of callBack taken now, so the start result still reaches this
        // caller even if setCallBack is called again before the broadcast arrives.
        lastActivity = context;
        vpnCallBack = callBack;

        // 注册vpn广播接收器
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.belvetec.ang.action.activity");
        try {
            // From Android 13 a receiver must declare whether it is exported;
            // RECEIVER_NOT_EXPORTED keeps it to this app's broadcasts. The receiver is registered
            // on the application context, so it does not depend on this activity's lifetime.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.getApplicationContext().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.getApplicationContext().registerReceiver(receiver, filter);
            }
            hasRegister = true;
        } catch (Exception e) {
            // If registration fails, nothing is started and the failure goes out through the weak
            // reference, if its target is still reachable.
            FLog.v(context, "广播接收器注册失败", "广播接收器注册失败:" + e.toString());
            if (callBackRef != null) {
                ICallBack cb = callBackRef.get();
                if (cb != null) {
                    cb.onResult(BridgeTools.failCallBackData("系统异常,广播接收器注册失败"));
                }
            }
            return;
        }

        // 系统VPN已激活且本应用已开启：先停止服务，停止后再重新启动
        if (isSystemVpnActive(context) && isVpnOpen) {
            pendingRestart = true;
            Utils.stopVService(context);
            // 不立即回调，等 key 为 41 的广播后再启动
        } else {
            openVPN(context);
        }

    }

    //真正启动vpn
    public void openVPN(BaseActivity context) {

        // An empty or missing template makes the call fail with "no config" before isVpnOpen is
        // set, so the flags stay as they were.
        String config = ConfigFileTools.readTemplateFile(context);
        if (TextUtils.isEmpty(config)) {
            JSONObject object = BridgeTools.failCallBackData("no config");
            vpnCallBack.onResult(object);
            return;
        }

        // Set before permission is known, so a refusal depends on the key 32 broadcast to clear it
        // again.
        isVpnOpen = true;

        //检测是否有vpn的使用权限
        Intent intent = VpnService.prepare(context);
        // prepare returns an intent only when the user still has to grant VPN consent. Either way,
        // the start ends in BaseActivity.onActivityResult, which launches V2Ray on RESULT_OK.
        if (intent != null) {
            context.startActivityForResult(intent, Constants.RequestCode);//开启权限请求。结果是回调到onActivityResult()。由BaseActivity处理回调
        } else {
            // 已有 VPN 权限，直接回调 onActivityResult 启动服务
            context.onActivityResult(Constants.RequestCode, Activity.RESULT_OK, null);
        }
    }

    //取消vpn启动广播注册
    public void removeBroadcastReceiver(Activity context) {
        // hasRegister stays true if unregistering throws, so a later call will try again.
        if (hasRegister) {
            try {
                context.getApplicationContext().unregisterReceiver(receiver);
                hasRegister = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    //接受启动vpn广播回传参数
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            JSONObject object;
            // A broadcast without a key reads as 0 and matches no case, so it is ignored.
            int key = intent.getIntExtra("key", 0);

            switch (key) {
                // Clears the flag first, so that openVPN for a pending restart starts from a
                // stopped state. Without a pending restart, nothing is reported to the page.
                case 41://vpn已停止
                    isVpnOpen = false;
                    // 处理延迟重启逻辑
                    if (pendingRestart) {
                        pendingRestart = false;
                        openVPN(lastActivity);
                    }
                    break;
                // 31 is handled the same way as 11: the page is told the start succeeded.
                case 31:
                case 11://vpn启动成功
                    object = BridgeTools.succCallBackData();
                    if (vpnCallBack != null) vpnCallBack.onResult(object);
                    break;

                case 32://vpn用户手动拒绝启动授权
                    isVpnOpen = false;
                    // The refusal text from the broadcast becomes the failure message, for example
                    // the one BaseActivity sends when permission is denied.
                    String content = intent.getStringExtra("content");
                    object = BridgeTools.failCallBackData(content);
                    if (vpnCallBack != null) vpnCallBack.onResult(object);
                    break;
            }

        }
    };


    //根据H5端参数关闭vpn
    private void close(ExplorerActivity context) {

        JSONObject obj;

        // AppConfig.vpnState is also checked, so a running tunnel is stopped even when this
        // instance did not mark it open. Success is reported as soon as the stop is requested,
        // without waiting for the key 41 broadcast.
        if (isVpnOpen || AppConfig.vpnState) {
            isVpnOpen = false;
            Utils.stopVService(context);

            obj = BridgeTools.succCallBackData();
            callBack.onResult(obj);

        } else {

            obj = BridgeTools.failCallBackData("vpn is close");
            callBack.onResult(obj);
        }

    }

    //根据H5端参数获取vpn是否开启
    private void getStatus(ExplorerActivity context) {

        JSONObject obj = new JSONObject();

        try {
            // The status is 3 when AppConfig.vpnState is true and 1 otherwise.
            obj.put("status", AppConfig.vpnState ? 3 : 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        obj = BridgeTools.callBackData(obj);
        callBack.onResult(obj);
    }

    //根据H5端参数获取隧道配置
    private void getTunnelConfiguration(ExplorerActivity context) {
        String config = ConfigFileTools.readConfig(context);

        JSONObject obj = new JSONObject();
        try {
            obj.put("conf", config);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        obj = BridgeTools.callBackData(obj);
        callBack.onResult(obj);

    }

    //根据H5端参数更新隧道配置
    private void updateTunnelConfiguration(ExplorerActivity context, String info) {
        // Updating behaves exactly like setting: the new text replaces the stored configuration.
        setTunnelConfiguration(context, info);
    }

    //根据H5端参数配置核心配置
    private void setTunnelConfiguration(ExplorerActivity context, String info) {
        // The page's raw info text is handed to BridgeTools to store, and success is sent without
        // checking the write.
        BridgeTools.setConfigTemplateFile(context,info);
        JSONObject obj = BridgeTools.succCallBackData();
        callBack.onResult(obj);
    }

    //根据H5端参数弹出webview
    private void pop(ExplorerActivity context) {

        // The reply is still sent after finish, through the callback held by this object.
        context.finish();

        JSONObject obj = BridgeTools.succCallBackData();
        callBack.onResult(obj);
    }

    //根据H5端参数启动webview
    private void push(ExplorerActivity context, String params) {

        // Opens a new ExplorerActivity and passes the raw params text along as its "info" extra.
        Intent intent = new Intent(context, ExplorerActivity.class);
        intent.putExtra("info", params);
        context.startActivity(intent);

        JSONObject obj = BridgeTools.succCallBackData();
        callBack.onResult(obj);
    }

    //根据H5端参数跳转链接
    private void openURL(ExplorerActivity context, String params) {


        // Malformed params skip the navigation, but the page still receives success.
        JSONObject paramsObj = null;
        try {
            paramsObj = new JSONObject(params);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (paramsObj != null) {

            // A missing "url" gives an empty string, which then parses to a Uri with no scheme.
            String url = paramsObj.optString("url");

            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            Uri contentUrl = Uri.parse(url);
            intent.setData(contentUrl);
            // FLAG_ACTIVITY_NEW_TASK opens the viewer as a separate task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            try {
                // When no app can handle the URL, the error is only logged and success is still
                // sent.
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Log.v(Tag, e.getMessage());
            }
        }

        JSONObject obj = BridgeTools.succCallBackData();
        callBack.onResult(obj);
    }

    //根据H5端参数获取app信息
    private void getAppInfo(ExplorerActivity context) {


        // The stored login text goes into the reply as a plain string value, not as parsed JSON.
        String loginInfo = SPreferencesTools.getLocalData(Key_LoginInfo, context);

        JSONObject obj = new JSONObject();

        try {
            obj.put("deviceVersion", AppConfig.getOsVersion());
            obj.put("appVersion", AppConfig.getAppVersion(context));
            obj.put("deviceId", AppConfig.getDeviceId(context));
            obj.put("appLang", AppConfig.getLang());
            obj.put("loginInfo", loginInfo);//用户登录信息
        } catch (JSONException e) {
            e.printStackTrace();
        }

        obj = BridgeTools.callBackData(obj);
        callBack.onResult(obj);

    }

    //根据H5端参数获取隧道-yaml-log
    private void getTunnelLog(ExplorerActivity context) {

        String log = ConfigFileTools.readLog(context);

        JSONObject obj = new JSONObject();
        try {
            obj.put("log", log);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        obj = BridgeTools.callBackData(obj);
        callBack.onResult(obj);
    }

    //更新用户登录info
    private void saveLoginInfo(ExplorerActivity context, String info) {
        SPreferencesTools.saveLocalData(Key_LoginInfo, info, context);

        JSONObject obj = BridgeTools.succCallBackData();
        callBack.onResult(obj);
    }


    //保存图片到相册
    private void savePic(ExplorerActivity context, String info) {

        // Stays false unless the bitmap is written. Malformed info or an undecodable picture
        // therefore both end in "save failed".
        boolean saved = false;
        //检测存储权限
        if (BridgeTools.checkSDCardPermission(context)) {

            JSONObject infoObj = null;
            try {
                infoObj = new JSONObject(info);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (infoObj != null) {
                String picData = infoObj.optString("picData");//获取base64数据
                Bitmap bitmap = BridgeTools.base64ToBitmap(picData);//base64转bitmap

                //保存图片到相册
                saved = BridgeTools.saveBitmap2Gallery(context, bitmap);

                //回收内存
                if (bitmap != null) {
                    // Recycling releases the decoded pixels once they are saved, since this bitmap
                    // is used nowhere else.
                    if (!bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                }
            }
        } else {
            return;//授权后由ExplorerActivity重新调用
        }

        JSONObject obj = saved ? BridgeTools.succCallBackData() : BridgeTools.failCallBackData("save failed");
        callBack.onResult(obj);
    }

    //应用日志开关
    private void applayLogInfo(ExplorerActivity context, String info) {
        // Despite the "log switch" label, this only writes info to FLog and answers success.
        FLog.v(context, Tag, info);
        callBack.onResult(BridgeTools.succCallBackData());
    }

    //获取用户登录info
    private void getLoginInfo(ExplorerActivity context) {
        // If the stored text is not valid JSON, the parse throws and the empty object created
        // first is sent.
        String loginInfo = SPreferencesTools.getLocalData(Key_LoginInfo, context);

        JSONObject obj = new JSONObject();
        try {
            obj = new JSONObject(loginInfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        obj = BridgeTools.callBackData(obj);
        callBack.onResult(obj);

    }

    //Ping
    private void pingHosts(ExplorerActivity context, String info) {

        // Malformed info leaves infoObj null, and no reply is sent at all.
        JSONObject infoObj = null;
        try {
            infoObj = new JSONObject(info);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (infoObj != null) {

            // Local copies let the main-looper handlers reach the caller and the shared result
            // object after this method returns.
            final ICallBack callBack = this.callBack;
            final JSONObject dataJson = new JSONObject();

            // A missing "timeout" gives 0, which BridgeTools.ping receives unchanged.
            final int timeout = infoObj.optInt("timeout");
            JSONArray arry = infoObj.optJSONArray("hosts");
            // With no hosts, no reply would ever come back, so empty data is answered at once.
            if (arry == null || arry.length() == 0) {
                callBack.onResult(BridgeTools.callBackData(dataJson));
                return;
            }
            final int hostLen = arry.length();
            // A one-element array acts as a counter the anonymous handlers can change. All
            // handlers run on the main looper, so the increments never overlap. With three hosts,
            // the third reply triggers the single answer.
            final int[] replies = {0};

            for (int i = 0; i < arry.length(); i++) {
                BridgeTools.ping(arry.optString(i), timeout, new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        JSONObject obj = (JSONObject) msg.obj;
                        try {
                            String host = obj.optString("host");
                            JSONArray result = obj.optJSONArray("result");
                            // Results are keyed by host. A duplicate host overwrites the earlier
                            // entry but still counts as a reply, so the answer waits for every
                            // ping.
                            dataJson.put(host, result);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (++replies[0] >= hostLen) {
                            callBack.onResult(BridgeTools.callBackData(dataJson));
                        }
                    }
                });
            }


        }
    }


    //获取vpn连接时长
    private void getConnectedDate() {
        // Sends AppConfig.vpnConnetTime as is under "date".
        JSONObject obj = new JSONObject();
        try {
            obj.put("date", AppConfig.vpnConnetTime);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        obj = BridgeTools.callBackData(obj);
        callBack.onResult(obj);

    }

    //设置剪切板
    private void setClipboard(ExplorerActivity context, String info) {

        JSONObject infoObj = null;
        try {
            infoObj = new JSONObject(info);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (infoObj != null) {
            // A missing "content" copies an empty string. Malformed info copies nothing, but
            // success is sent either way.
            String content = infoObj.optString("content");
            BridgeTools.setClipboard(context, content);
        }


        JSONObject obj = BridgeTools.succCallBackData();
        callBack.onResult(obj);

    }

    //获取剪切板
    private void getClipboard(ExplorerActivity context) {

        // The clipboard text from BridgeTools goes back under "content".
        String content = BridgeTools.getClipboardBody(context);

        JSONObject obj = new JSONObject();
        try {
            obj.put("content", content);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        obj = BridgeTools.callBackData(obj);
        callBack.onResult(obj);
    }

    //获取应用日志
    private void getAppLog(ExplorerActivity context) {

        // The reply is always the fixed text "no log".
        JSONObject obj = null;
        try {
            obj = new JSONObject();
            String log = "no log";
            obj.put("log", log);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        obj = BridgeTools.callBackData(obj);
        callBack.onResult(obj);

    }

    //网络请求
    private void request(ExplorerActivity context, String info) {

        // Malformed info leaves infoObj null, and no reply is sent.
        JSONObject infoObj = null;
        try {
            infoObj = new JSONObject(info);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (infoObj != null) {

            final String requestUrl = infoObj.optString("url");

            // An empty or missing URL is answered at once with statusCode -1, without making a
            // request.
            if (TextUtils.isEmpty(requestUrl)) {
                JSONObject objError = new JSONObject();
                try {
                    objError.put("statusCode", -1);
                } catch (Exception e1) {
                }

                objError = BridgeTools.callBackData(objError);
                callBack.onResult(objError);
                return;
            }

            // A missing "timeout" gives 0, which is passed to BridgeTools.request as is.
            long timeout = infoObj.optLong("timeout");
            final ICallBack callBack = this.callBack;

            BridgeTools.request(context.getApplicationContext(), requestUrl, timeout, new Handler(Looper.getMainLooper()) {
                // Starts at "-1" and changes only when a message with what 0 arrives. The field
                // belongs to the handler, so a code received once stays for any later message.
                String statusCode = "-1";

                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == 0) {
                        // For example, what 0 with obj "200" sends statusCode 200, and any other
                        // what sends -1.
                        statusCode = (String) msg.obj;
                    }

                    JSONObject obj = new JSONObject();
                    try {
                        // If the text is not an integer, the exception is swallowed and the reply
                        // has no statusCode.
                        obj.put("statusCode", Integer.valueOf(statusCode));
                    } catch (Exception e1) {
                    }

                    obj = BridgeTools.callBackData(obj);
                    callBack.onResult(obj);
                }
            });
        }
    }


    private void setBaseUrl(ExplorerActivity context, String info) {

        JSONObject infoObj = null;
        try {
            infoObj = new JSONObject(info);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (infoObj != null) {
            // A missing "url" stores an empty string under "base_url". Malformed info stores
            // nothing, but success is still sent.
            String content = infoObj.optString("url");
            SPreferencesTools.saveLocalData("base_url", content, context.getApplicationContext());
        }


        JSONObject obj = BridgeTools.succCallBackData();
        callBack.onResult(obj);

    }

}

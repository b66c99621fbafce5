/*
 * Keeps a local html directory of unpacked web content in step with a version published by the
 * server. start first installs the bundled zip asset if the html directory is missing, then asks
 * the server for app info. When the reported app_version differs from the one stored in
 * preferences, the zip at app_js_zip is downloaded, unpacked into the html directory, and the new
 * version is saved and broadcast. Both install routes go through installZip, and the stored
 * app_version is the only state kept across runs.
 */
package com.jallaza.html;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.jallaza.AppConfig;
import com.jallaza.net.NetCore;
import com.jallaza.tool.ConfigFileTools;
import com.jallaza.tool.FileUtils;
import com.jallaza.tool.SPreferencesTools;
import com.jallaza.tool.UnZipper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class Update {

    private static final String TAG = "Update";
    private Context context;

    private static final String KeyAppVersion = "app_version";


    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance; the
     * Context from the first call is kept and later arguments are ignored.
     */
    private static volatile Update mInstance;
    public static Update getInstance(Context context) {
        if (mInstance == null) {
            synchronized (Update.class) {
                if (mInstance == null) {
                    mInstance = new Update(context);
                }
            }
        }
        return mInstance;
    }

    private Update(Context context) {
        this.context = context;
    }

    /**
     * The offline install runs synchronously before the request is sent, so a first launch has
     * html content even if the network call fails.
     */
    public void start() {
        offline();
        getConfig();
    }

    //把离线包离线数据放入本地磁盘
    private void offline() {
        String filepath = getHtmlFilePath();
        File file = new File(filepath);
        // Only the directory's presence is checked, so once it exists offline never reinstalls the
        // bundled package, whatever version is stored.
        if (file.exists()) {
            return;
        }

        //先解压到本地目录
        String zipfilepath = getZipFilePath();
        ConfigFileTools.copyAssetFileToLocal(context, "vpnlyt10725.zip", zipfilepath);
        // Records the bundled package as version 1.1.3, so the server check compares against that
        // until a download installs successfully.
        installZip(zipfilepath, "1.1.3");

    }

    private void getConfig() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type","application/json");
        headers.put("Dev-Id", AppConfig.getDeviceId(context));
        headers.put("Platform","1");

        String url = getUpdateUrl();
        NetCore netCore = new NetCore(context);

        // The Handler is bound to the main looper, so this switch runs on the UI thread even
        // though the request itself runs on OkHttp's threads.
        netCore.getAsyncUI(url, headers, new Handler(Looper.getMainLooper()){
            public void handleMessage(Message msg){
                switch (msg.what) {
                    // Failure messages carry JSON with code and message; a transport failure gives
                    // an empty message and is skipped, while a server code other than 200 passes
                    // its message text on as a download URL with an empty version.
                    case -1:
                        JSONObject errorData = null;
                        try {
                            errorData  = new JSONObject((String)msg.obj);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (errorData != null) {

                            String appJsZip = errorData.optString("message");
                            if (!TextUtils.isEmpty(appJsZip)) {
                                downloadZip("", appJsZip);
                            }
                        }
                        break;
                    case 0:
                        Log.v(TAG, "---getconfig ok---");
                        JSONObject data  = parseConfig((String) msg.obj);
                        Log.v(TAG, "---getconfig ok---" + data);
                        if (data != null) {
                            String appVersion = data.optString(KeyAppVersion);
                            //检查版本号
                            if (isUpdate(appVersion)) {
                                Log.v(TAG, "---downloadZip-start--");
                                downloadZip(appVersion, data.optString("app_js_zip"));


                            } else {
                                Log.v(TAG, "---no-update--");
                            }
                        }
                        break;
                }

            }
        });

    }

    private JSONObject parseConfig(String json) {
        JSONObject data = null;
        try {
            JSONObject jsonObject = new JSONObject(json);
            data = jsonObject.optJSONObject("data");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }

    private boolean isUpdate(String appVersion) {
        // Any mismatch counts, ignoring case: stored 1.1.3 against server 1.1.2 still triggers a
        // download, while 1.1.3 against 1.1.3 does not.
        if (!appVersion.equalsIgnoreCase(SPreferencesTools.getLocalData(KeyAppVersion, context))) {
            return true;
        }
        return false;
    }

    private void  downloadZip(String appVersion, String appJsZip) {
        // Only URLs starting with http, which includes https, are fetched; a missing app_js_zip
        // comes back from optString as an empty string and stops here.
        if (TextUtils.isEmpty(appJsZip) || ! appJsZip.startsWith("http")) {
            return;
        }
        String filepath = getZipFilePath();
        NetCore netCore = new NetCore(context);
        netCore.download(appJsZip, filepath, new Handler(Looper.getMainLooper()){
            public void handleMessage(Message msg) {
                // Only success is handled; a failed download leaves the stored version unchanged,
                // so the next config check still sees the mismatch.
                switch (msg.what) {
                    case 0:
                        Log.v(TAG, "---downloadZip-end--");
                        installZip(filepath, appVersion);
                        break;
                }
            }
        });

    }

    private  String  getZipFilePath() {
        // A fresh random UUID per call means the bundled copy and each download land in separate
        // files under download instead of overwriting one another.
        return new StringBuffer().append(ConfigFileTools.getRootPath(context))
                .append("/download/")
                .append(UUID.randomUUID().toString())
                .append(".zip")
                .toString();
    }

    private void installZip(String zipfilepath, String appVersion) {

        String htmlFilePath = getHtmlFilePath();
        // Unpacks over the existing html directory; the log line below is written whether or not
        // this succeeded.
        boolean isOk = unZip(zipfilepath, htmlFilePath);
        Log.v(TAG, "---unZip-ok--");
        if (isOk) {
            //成功就更新版本号,不成功不动它
            FileUtils.deleteFile(zipfilepath);
            SPreferencesTools.saveLocalData(KeyAppVersion, appVersion, context);
            // The broadcast is sent only after the version is saved, so a receiver calling
            // getJsVersion already sees the new value.
            Intent intent = new Intent();
            intent.setAction("jsVersionIntentAction");
            context.sendBroadcast(intent);
        }

    }

    public  String getHtmlFilePath() {
        return new StringBuffer().append(ConfigFileTools.getRootPath(context))
                .append("/html")
                .toString();
    }


    private boolean unZip(String zipFilePath, String desPath) {
        return UnZipper.unZipFiles(new File(zipFilePath), new File(desPath));
    }


    private String getUpdateUrl() {
        return (SPreferencesTools.getLocalData("base_url", "https://www.app.example/app-api/", context) + "/app_info")
                .replace("http://", "https://");
    }

    public String getJsVersion() {
        return SPreferencesTools.getLocalData(KeyAppVersion, context);
    }
}

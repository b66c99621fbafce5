/*
 * Decodes bridge message queues fetched from the page and hands each message's type and info to
 * BridgeAbility. Each queue entry carries a JSON string under data plus a callbackId, and the data
 * string itself holds type and info. Every dispatch installs a callback that returns the result to
 * the page under that entry's callbackId. The module also pushes onShow and onHide events into the
 * page and removes BridgeAbility's broadcast receiver on stop.
 */
package com.jallaza.bridge;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebCallAppModule {
    private static final String TAG = "WebCallAppModule";
    private Activity activity;
    private WebView webView;
    /**
     * Keys of a queue entry (data, callbackId) and of its decoded data string (type, info).
     */
    public static final String PARAM_DATA = "data";
    public static final String PARAM_TYPE = "type";
    public static final String PARAM_INFO = "info";
    public static final String PARAM_CALLBACK_ID = "callbackId";
    private BridgeAbility bridgeAbility;

    private String info;
    private String type;
    /**
     * Overwritten for each queue entry; the two-argument callApp reads messageId, so it must be
     * set before that overload runs.
     */
    private String messageData = "";
    private String messageId = "";
    private static final String MESSAGE = "message";
    private static final String CODE = "code";
    private static final String Key_Event = "event";
    // 每条message各自的回调，异步结果回传给对应的callbackId
    private ICallBack iCallBack(final String messageId) {
        return new ICallBack() {
        @Override
        public void onResult(JSONObject jsonResult) {
            if (TextUtils.isEmpty(messageId)) {
                return;
            }
            Log.v("BridgeAbility", "callback:" + jsonResult.toString());
            // The org.json result is converted to fastjson before being sent to the page under the
            // captured id.
            BrowserTools.callBackToH5Page(webView, messageId, BrowserTools.json2FastJson(jsonResult));
        }
        };
    }

    public WebCallAppModule(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
        bridgeAbility = new BridgeAbility( );
    }

    public void callApp (String message) {
        // 可能存在多条message 同时发送
        Log.d(TAG, "callApp: " + message);
        try {
            // Null from formatReceiveMsg means nothing to dispatch; other exceptions reach the
            // outer catch, are logged and end this queue.
            JSONArray messageArray = BrowserTools.formatReceiveMsg(message);
            if (messageArray == null) {
                return;
            }
            for (int i= 0; i < messageArray.length(); i++) {
                JSONObject jsonObject = messageArray.optJSONObject(i);
                messageData = jsonObject.optString(PARAM_DATA);
                messageId   = jsonObject.optString(PARAM_CALLBACK_ID);
                // Entries without data are skipped, and entries whose data is not a JSON object
                // are logged and skipped, so later entries still run.
                if (TextUtils.isEmpty(messageData)) {
                    continue;
                }
                try {
                    jsonObject = new JSONObject(messageData);
                    type = jsonObject.optString(PARAM_TYPE);
                    info = jsonObject.optString(PARAM_INFO);
                } catch (Exception ex) {
                    Log.e(TAG, ex.getMessage());
                    continue;
                }
                // 实现自定义功能
                callApp(type, info);

            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        }
    }

    public void callApp(String mType, String mInfo) {
        // Replaces BridgeAbility's callback before each dispatch; when called directly rather than
        // from the queue loop, it answers whichever id was read last.
        bridgeAbility.setCallBack(iCallBack(messageId));
        bridgeAbility.callApp(activity, mType, mInfo);
    }

    private void onEvent(com.alibaba.fastjson.JSONObject jsonObject) {
        // Requires data.event to be non-empty; requestJs receives the whole object, not only data,
        // together with the event name.
        com.alibaba.fastjson.JSONObject data = jsonObject.getJSONObject("data");
        if (data == null) {
            return;
        }
        String event = data.getString(Key_Event);
        if (TextUtils.isEmpty(event)) {
            return;
        }
        BrowserTools.requestJs(webView, jsonObject, event);
    }

    private void pageLifeEvent(String event) {
        try {
            // Builds {"data":{"event":name}} so onEvent reads it the same way as any other event
            // object; errors are only logged.
            com.alibaba.fastjson.JSONObject jsonObject = new com.alibaba.fastjson.JSONObject();
            jsonObject.put(Key_Event, event);
            com.alibaba.fastjson.JSONObject result = new com.alibaba.fastjson.JSONObject();
            result.put("data", jsonObject);
            onEvent(result);
        } catch (Exception e) {
            Log.v(TAG, "onShow: " + e );
        }
    }
    public void onShow() {
        pageLifeEvent("onShow");
    }

    public void onHide() {
        pageLifeEvent("onHide");
    }

    public void onStop() {
        // Guarded so a stop without a BridgeAbility is a no-op.
        if (bridgeAbility != null) {
            bridgeAbility.removeBroadcastReceiver(activity);
        }
    }

}

/*
 * Static helpers for the WebView bridge: loading the bridge script from assets, sending replies
 * and calls into the page through WebViewJavascriptBridge._handleMessageFromObjC, unwrapping
 * message strings from the page, checking URL schemes, converting org.json objects to fastjson,
 * and extending the user agent. A reply pairs a responseId with responseData, while a call from
 * native code carries a generated callbackId, the data and a handlerName.
 */
package com.jallaza.bridge;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.alibaba.fastjson.JSONObject;
import com.jallaza.AppConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class BrowserTools {

    public static final String TAG = "BrowserTools";

    // 接口参数名 
    private static final String PARAM_RESPONSEID = "responseId";
    /**
     * Together with PARAM_RESPONSEID, these are the two keys of every reply object built by
     * callBackToH5Page.
     */
    private static final String PARAM_RESPONSEDATA = "responseData";

    /**
     * 开启窗口硬件加速
     */
    public static void startHardwareAccelerated(Activity context) {
        try {
            // Passing the same flag as both value and mask switches only hardware acceleration on.
            // Any failure is printed and ignored.
            context.getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Reads the asset in 1024-byte chunks until read returns -1 and decodes the bytes as UTF-8.
     * Any failure gives an empty string, so callers need to handle "".
     */
    public static String loadBridgejs(Context context) {

        InputStream in = null;
        ByteArrayOutputStream outStream = null;

        String script = "";

        try {
            in = context.getAssets().open("QLWebViewJavascriptBridge.js.txt");
            byte[] buffer = new byte[1024];
            outStream = new ByteArrayOutputStream();
            int len = 0;
            while ((len = in.read(buffer)) > 0) {
                outStream.write(buffer, 0, len);
            }
            script = outStream.toString("UTF-8");
            outStream.flush();
        } catch (Exception e) {
            Log.e("loadBridge", e.getMessage());
            script = "";
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    Log.e("loadBridge", e.getMessage());
                }
            }

            if (outStream != null) {
                try {
                    outStream.close();
                } catch (Exception e) {
                    Log.e("loadBridge", e.getMessage());
                }
            }
        }

        return script;
    }


    /**
     * 回调H5
     *
     * @param responseId
     * @param result
     */
    public static void callBackToH5Page(WebView webView, String responseId, JSONObject result) {
        // Without a WebView the reply is dropped.
        if (webView == null) {
            return;
        }

        try {
            JSONObject resultObj = new JSONObject();
            resultObj.put(PARAM_RESPONSEID, responseId);
            resultObj.put(PARAM_RESPONSEDATA, result);

            // The fastjson text is inserted directly as a JavaScript object literal, so the page
            // receives an object.
            webView.evaluateJavascript("WebViewJavascriptBridge._handleMessageFromObjC(" + resultObj.toJSONString() + ");", null);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 调用js方法
     *
     * @param data
     */
    public static void requestJs(WebView webView, JSONObject data, String handlerName) {
        try {
            // The id comes from the current time in milliseconds, so two calls made in the same
            // millisecond share an id.
            String callbackId = "cb_121_" + System.currentTimeMillis();

            JSONObject param = new JSONObject();
            param.put("callbackId", callbackId);
            param.put("data", data);
            param.put("handlerName", handlerName);
            // Unlike callBackToH5Page, quote turns the JSON into a JavaScript string literal, so
            // the page receives a string that it has to parse.
            webView.evaluateJavascript("WebViewJavascriptBridge._handleMessageFromObjC(" + org.json.JSONObject.quote(param.toString()) + ");", null);
        } catch (Exception e) {
            Log.e("requestJs", e.getMessage());
        }
    }

    /**
     * 格式化json数组字符串。不合法或异常情况返回null
     *
     * @param msg
     * @return
     */
    public static JSONArray formatReceiveMsg(String msg) {

        JSONArray jsonArray = null;

        // Expects msg to be a JSON string whose content is array text. For example, "\"[1,2]\""
        // unwraps to [1,2], while bare "[1,2]" starts with an array token and returns null.
        JsonReader reader = new JsonReader(new StringReader(msg));
        reader.setLenient(true);


        try {
            if (reader.peek() != JsonToken.NULL && reader.peek() == JsonToken.STRING) {
                String result = reader.nextString();

                jsonArray = new JSONArray(result);
            }

        } catch (Exception e) {
            Log.e("formatReceiveMsg", e.getMessage());
        } finally {
            try {
                reader.close();
            } catch (IOException e) {
            }
        }

        return jsonArray;
    }


    /**
     * 验证协议是否有效
     *
     * @param url
     * @param scheme  期望的协议
     * @return
     */
    public static boolean checkOpenApiUrl(String url, String scheme) {

        // An empty URL or an empty expected scheme is always rejected.
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(scheme))
            return false;

        try {
            Uri uri = Uri.parse(URLDecoder.decode(url, "UTF-8"));
            String requestScheme = uri
                    .getScheme();
            if (requestScheme != null && requestScheme.equalsIgnoreCase(scheme)) {
                return true;
            } else {
                return false;
            }
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            // A bad escape such as "%zz" makes URLDecoder throw IllegalArgumentException. The raw
            // URL is then checked instead.
            e.printStackTrace();

            Uri uri = Uri.parse(url);
            String requestScheme = uri
                    .getScheme();
            if (requestScheme != null && requestScheme.equalsIgnoreCase(scheme)) {
                return true;
            } else {
                return false;
            }
        }
    }


    /**
     * 转换JSONObject
     *
     * @param response
     * @return
     */
    public static JSONObject json2FastJson(org.json.JSONObject response) {
        // Converts through a nested HashMap, fastjson serialization and a re-parse. A null input
        // or a JSONException gives an empty object.
        JSONObject json = new JSONObject();
        try {
            if (response != null) {
                json = JSONObject.parseObject(JSONObject.toJSONString(jsonToHashMap(response)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Walks every key, turning nested arrays into lists and nested objects into maps, so the
     * result holds only plain Java collections. A null input gives an empty map.
     */
    public static HashMap<String, Object> jsonToHashMap(org.json.JSONObject jsonobject) throws JSONException {
        HashMap<String, Object> result = new HashMap<String, Object>();
        if (jsonobject == null) {
            return result;
        }
        Iterator<?> it = jsonobject.keys();
        while (it.hasNext()) {
            String key = it.next().toString();
            Object o = jsonobject.get(key);
            if (o instanceof JSONArray) {// 解析数组
                o = toList((JSONArray) o);
            } else if (o instanceof org.json.JSONObject) {// 解析对象
                o = jsonToHashMap((org.json.JSONObject) o);
            }
            result.put(key, o);
        }
        return result;
    }

    /**
     * Mirrors jsonToHashMap for arrays, keeping element order and converting nested values the
     * same way.
     */
    public static List<Object> toList(JSONArray jsonArray) throws JSONException {
        List<Object> result = new ArrayList<Object>();
        for (int i = 0; i < jsonArray.length(); i++) {
            Object value = jsonArray.get(i);
            if (value instanceof JSONArray) {
                value = toList((JSONArray) value);
            } else if (value instanceof org.json.JSONObject) {
                value = jsonToHashMap((org.json.JSONObject) value);
            }
            result.add(value);
        }
        return result;
    }

    /**
     * 添加UA信息
     *
     * @param settings
     */
    public static void addUserAgent(Context context, WebSettings settings) {

        // Appends " lang/<language> channel/<channel>" to the WebView's existing user agent rather
        // than replacing it.
        StringBuffer sb = new StringBuffer(settings.getUserAgentString());

        settings.setUserAgentString(sb
                .append(" lang/" + AppConfig.getLang())
                .append(" channel/" + AppConfig.getChannel(context))
                .toString());
    }

}

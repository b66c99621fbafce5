package com.jallaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;

import com.jallaza.bridge.ExplorerActivity;

import java.util.Collections;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the WebView's script engine for a browser: finishes the page load, sends bridge calls as
 * the injected script does (the value _fetchQueue would return, handed to the callback that
 * evaluateJavascript received) and reads the answers given to _handleMessageFromObjC.
 */
public class Page {
    private static final String ANSWER = "WebViewJavascriptBridge._handleMessageFromObjC(";
    final ActivityController<ExplorerActivity> controller;
    final ExplorerActivity activity;
    final ShadowWebView web;
    /** The page the browser loaded, before the bridge script was injected. */
    final String url;
    private int callbacks;

    private Page(ActivityController<ExplorerActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
        this.web = shadowOf(activity.webView);
        shadowOf(Looper.getMainLooper()).idle();
        this.url = web.getLastLoadedUrl();
    }

    static Page open(Intent intent) {
        Page page = new Page(Robolectric.buildActivity(ExplorerActivity.class, intent).setup());
        page.web.getWebViewClient().onPageFinished(page.activity.webView, page.url);
        // The injected javascript: URL runs in the page, whose URL a WebView keeps.
        ReflectionHelpers.setField(page.web, "originalUrl", page.url);
        return page;
    }

    /**
     * Sends jallaza.<type> with its info and returns the callback id the answer will carry.
     */
    String send(String type, Object info) throws JSONException {
        String callbackId = "cb_" + (++callbacks);
        JSONObject data = new JSONObject().put("type", "jallaza." + type).put("info", info);
        JSONArray queue = new JSONArray().put(new JSONObject()
                .put("handlerName", "callApp").put("data", data).put("callbackId", callbackId));
        Uri signal = Uri.parse("wvjbscheme://__WVJB_QUEUE_MESSAGE__");
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(activity.webView, request(signal)));
        assertEquals("WebViewJavascriptBridge._fetchQueue();", web.getLastEvaluatedJavascript());
        web.getLastEvaluatedJavascriptCallback().onReceiveValue(JSONObject.quote(queue.toString()));
        shadowOf(Looper.getMainLooper()).idle();
        return callbackId;
    }

    /**
     * Sends a call and returns its answer, {code, message, data}.
     */
    JSONObject call(String type, Object info) throws JSONException {
        return answer(send(type, info));
    }

    /**
     * The last answer given to the page, which must be the one for callbackId.
     */
    JSONObject answer(String callbackId) throws JSONException {
        String script = web.getLastEvaluatedJavascript();
        assertTrue(script, script.startsWith(ANSWER) && script.endsWith(");"));
        JSONObject message = new JSONObject(script.substring(ANSWER.length(), script.length() - 2));
        assertEquals(callbackId, message.getString("responseId"));
        return message.getJSONObject("responseData");
    }

    /**
     * Waits for an answer given from another thread, such as a network call's.
     */
    JSONObject awaitAnswer(String callbackId) throws Exception {
        AppHost.await(() -> web.getLastEvaluatedJavascript().startsWith(ANSWER));
        return answer(callbackId);
    }

    static WebResourceRequest request(Uri url) {
        return new WebResourceRequest() {
            public Uri getUrl() {
                return url;
            }

            public boolean isForMainFrame() {
                return false;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return false;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }
}

/*
 * Runs the bridge script in Rhino with a bare global window and document, checking how a call is
 * queued, signalled and answered, and how the app calls a page handler. Each test gets its own
 * Context and scope from load, and exit leaves the Context on the same thread.
 */
package com.jallaza.bridge;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptableObject;

/**
 * Runs the injected bridge script in a JavaScript engine, with a bare document for its iframe,
 * and talks to it in the forms ExplorerActivity and BrowserTools use.
 */
public class BridgeScriptTest {
    /**
     * Read once from the module folder, so tests must run with it as the working directory.
     */
    private static final String SCRIPT = read("src/main/assets/QLWebViewJavascriptBridge.js.txt");
    private Context cx;
    private ScriptableObject page;

    @Before
    public void load() {
        cx = Context.enter();
        page = cx.initStandardObjects();
        // Gives only what the script needs to build its signalling iframe: createElement returns a
        // plain object, and appendChild records each frame in frames.
        js("var window = this; var frames = [];"
                + "var document = {createElement: function (tag) { return {tag: tag, style: {}}; },"
                + " documentElement: {appendChild: function (frame) { frames.push(frame); }}};");
        js(SCRIPT);
    }

    @After
    public void exit() {
        Context.exit();
    }

    private static String read(String path) {
        try {
            return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private String js(String script) {
        return Context.toString(cx.evaluateString(page, script, "page", 1, null));
    }

    @Test
    public void callsAreQueuedSignalledAndAnswered() throws Exception {
        js("var answers = [];"
                + "WebViewJavascriptBridge.callHandler('callApp', {type: 'jallaza.getStatus', info: {}},"
                + " function (data) { answers.push(data.code + ':' + data.data.status); });");
        // The call makes one hidden iframe whose src is the queue signal that ExplorerActivity
        // intercepts.
        assertEquals("1 iframe none wvjbscheme://__WVJB_QUEUE_MESSAGE__",
                js("frames.length + ' ' + frames[0].tag + ' ' + frames[0].style.display + ' ' + frames[0].src"));

        String queue = js("WebViewJavascriptBridge._fetchQueue()");
        JSONObject message = new JSONArray(queue).getJSONObject(0);
        assertEquals("callApp", message.getString("handlerName"));
        assertEquals("jallaza.getStatus", message.getJSONObject("data").getString("type"));
        // Fetching empties the queue, so a second fetch gives an empty array.
        assertEquals("[]", js("WebViewJavascriptBridge._fetchQueue()"));

        // Injected again on the next page load: the waiting callback survives.
        js(SCRIPT);
        String id = message.getString("callbackId");
        // Two answers reach the same callback id, yet answers holds only "0:3", so the callback
        // runs once and is dropped after its first answer.
        js("WebViewJavascriptBridge._handleMessageFromObjC({\"responseData\":{\"code\":0,\"data\":{\"status\":3}},"
                + "\"responseId\":\"" + id + "\"});");
        js("WebViewJavascriptBridge._handleMessageFromObjC({\"responseData\":{\"code\":0},\"responseId\":\"" + id + "\"});");
        assertEquals("0:3", js("answers.join()"));

        js("var events = []; WebViewJavascriptBridge.registerHandler('onShow', function (data) { events.push(data.data.event); });");
        // The app's call comes as a quoted JSON string, which the script parses before handing the
        // inner data to the registered onShow handler.
        js("WebViewJavascriptBridge._handleMessageFromObjC(" + JSONObject.quote("{\"callbackId\":\"cb_121_1\","
                + "\"data\":{\"data\":{\"event\":\"onShow\"}},\"handlerName\":\"onShow\"}") + ");");
        assertEquals("onShow", js("events.join()"));
    }
}

/*
 * Tests the JavaScript bridge from the page side. Each test opens a browser Page by clicking a
 * main-screen button, calls bridge handlers with Page.call, or with Page.send and answer when the
 * reply arrives later. It then checks the JSON answer's code and data and the side effects: files,
 * clipboard, started intents, permission requests and scripts evaluated in the WebView. The event
 * helper decodes the last evaluated script to read events the app pushes to the page.
 */
package com.jallaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.view.KeyEvent;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.belvetec.ang.R;
import com.jallaza.bridge.BrowserTools;
import com.jallaza.bridge.ExplorerActivity;
import com.jallaza.tool.ConfigFileTools;
import com.jallaza.tool.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BrowserTest extends AppHost {
    /**
     * Data for handlers that take no arguments.
     */
    private static final JSONObject NONE = new JSONObject();

    /** The event message last handed to the page, a JSON text in a JavaScript string. */
    private static JSONObject event(Page page) throws Exception {
        // The app pushes each event as this call wrapped around a quoted JavaScript string.
        String prefix = "WebViewJavascriptBridge._handleMessageFromObjC(";
        String script = page.web.getLastEvaluatedJavascript();
        assertTrue(script, script.startsWith(prefix) && script.endsWith(");"));
        // The prefix and the closing ");" are cut off. The remaining string literal is unquoted by
        // JSONTokener and then parsed as JSON. For example,
        // ..._handleMessageFromObjC("{\"handlerName\":\"onHide\"}"); yields
        // {"handlerName":"onHide"}.
        return new JSONObject((String) new JSONTokener(script.substring(prefix.length(), script.length() - 2)).nextValue());
    }

    @Test
    public void pageLoadsFromTheInstalledPackageAndGetsTheBridgeScript() {
        Page page = click(R.id.action_ll);
        // The page loads as a file URL from the installed web package under the app's external
        // files folder.
        assertEquals("file://" + main.getExternalFilesDir(null) + "/vpn/html/vpn/index.html", page.url);
        String injected = page.web.getLastLoadedUrl();
        // The bridge is injected by loading a javascript: URL after the page, so it is the last
        // URL loaded.
        assertEquals("javascript:" + BrowserTools.loadBridgejs(main), injected);
        assertTrue(injected.contains("window.WebViewJavascriptBridge = {"));
    }

    @Test
    public void externalPagesGetNoBridgeAndOddLinksAreLeftToTheWebView() throws Exception {
        Page page = click(R.id.action_ll);
        WebViewClient client = page.web.getWebViewClient();
        // A URL with a bare "%" is not intercepted; the WebView is left to handle it.
        assertFalse(client.shouldOverrideUrlLoading(page.activity.webView,
                Page.request(Uri.parse("https://help.example/100%"))));

        // Records the last evaluated script, so the check below can show that nothing new was
        // evaluated for the external page.
        String evaluated = page.web.getLastEvaluatedJavascript();
        page.activity.webView.loadUrl("https://help.example/");
        client.onPageFinished(page.activity.webView, "https://help.example/");
        // Finishing an external page loads no bridge script after it.
        assertEquals("https://help.example/", page.web.getLastLoadedUrl());
        client.shouldOverrideUrlLoading(page.activity.webView,
                Page.request(Uri.parse("wvjbscheme://__WVJB_QUEUE_MESSAGE__")));
        // A bridge queue message from an external page evaluates nothing.
        assertEquals(evaluated, page.web.getLastEvaluatedJavascript());
    }

    @Test
    public void infoCallsAnswerWhatTheAppHolds() throws Exception {
        Page page = click(R.id.account);
        JSONObject info = page.call("getAppInfo", NONE).getJSONObject("data");
        assertEquals("1.0", info.getString("appVersion"));
        assertEquals("en", info.getString("appLang"));
        // The device id is 64 lowercase hex characters.
        assertTrue(info.getString("deviceId").matches("[0-9a-f]{64}"));
        // Before any login is saved, loginInfo is an empty string.
        assertEquals("", info.getString("loginInfo"));

        JSONObject login = new JSONObject("{\"token\": \"t1\", \"expired_time\": {\"en\": \"2027-01-31\"}}");
        assertEquals(0, page.call("saveLoginInfo", login).getInt("code"));
        JSONObject saved = page.call("getLoginInfo", NONE).getJSONObject("data");
        assertEquals("t1", saved.getString("token"));
        assertEquals("2027-01-31", saved.getJSONObject("expired_time").getString("en"));
        info = page.call("getAppInfo", NONE).getJSONObject("data");
        // getAppInfo carries the saved login as a JSON string, not an object, so it is parsed a
        // second time.
        assertEquals("t1", new JSONObject(info.getString("loginInfo")).getString("token"));

        assertEquals(0, page.call("setClipboard", new JSONObject().put("content", "vmess://abc")).getInt("code"));
        ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("vmess://abc", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("vmess://abc", page.call("getClipboard", NONE).getJSONObject("data").getString("content"));

        // With nothing logged in this test, getAppLog answers the text "no log".
        assertEquals("no log", page.call("getAppLog", NONE).getJSONObject("data").getString("log"));
    }

    @Test
    public void aflogAndUpdateTunnelConfigurationStoreWhatThePageGives() throws Exception {
        Page page = click(R.id.action_ll);
        assertEquals(0, page.call("aflog", new JSONObject().put("event", "page opened")).getInt("code"));
        // aflog writes to a daily file named yyyy-MM-dd.log, formatted in the China locale, so the
        // test builds the same name.
        String day = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date());
        String log = FileUtils.readStr(main.getExternalFilesDir(null) + "/" + day + ".log");
        assertTrue(log, log.contains("--BridgeAbility--{\"event\":\"page opened\"}"));

        // conf is a JSON text stored verbatim as the template; nodeInfo.title holds one title per
        // language.
        JSONObject tunnel = new JSONObject().put("conf", "{\"outbounds\": []}")
                .put("nodeInfo", new JSONObject("{\"title\": {\"en\": \"Oslo\"}, \"type\": \"json\"}"));
        assertEquals(0, page.call("updateTunnelConfiguration", tunnel).getInt("code"));
        assertEquals("{\"outbounds\": []}", ConfigFileTools.readTemplateFile(main));
        // The app language is "en" (see getAppInfo above), so the "en" title becomes the node
        // title.
        assertEquals("Oslo", ConfigFileTools.readNodeTitle(main));
    }

    @Test
    public void pushPopAndOpenUrlNavigate() throws Exception {
        Page page = click(R.id.node);
        JSONObject info = new JSONObject().put("url", "/vpn/index.html#/help").put("hideNavBar", false);
        // With hideNavBar false, the pushed page shows the action bar checked below.
        assertEquals(0, page.call("push", info).getInt("code"));
        Intent pushed = shadowOf(page.activity).getNextStartedActivity();
        // push starts another browser that carries the same info JSON as its "info" extra.
        assertEquals(info.toString(), pushed.getStringExtra("info"));

        Page second = Page.open(pushed);
        // The relative URL and its fragment resolve under the package's html folder.
        assertTrue(second.url.endsWith("/vpn/html/vpn/index.html#/help"));
        second.web.getWebChromeClient().onReceivedTitle(second.activity.webView, "Help");
        // The title the WebView reports is shown in the custom action bar view.
        TextView title = second.activity.getActionBar().getCustomView().findViewById(R.id.action_bar_title);
        assertEquals("Help", title.getText().toString());
        second.activity.getActionBar().getCustomView().findViewById(R.id.action_bar_back).performClick();
        assertTrue(second.activity.isFinishing());

        // openURL hands the link to an outside viewer through ACTION_VIEW.
        assertEquals(0, page.call("openURL", new JSONObject().put("url", "https://help.example/vpn")).getInt("code"));
        Intent view = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://help.example/vpn"), view.getData());

        assertFalse(page.activity.isFinishing());
        // pop finishes the browser that received it.
        assertEquals(0, page.call("pop", NONE).getInt("code"));
        assertTrue(page.activity.isFinishing());
    }

    @Test
    public void savePicAsksForStorageThenSavesThePicture() throws Exception {
        Bitmap picture = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        // A 4×4 red PNG, base64-encoded without line breaks, is the picture the page sends.
        JSONObject info = new JSONObject().put("picData", Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP));
        // The file savePic is expected to write, under DCIM in external storage.
        File saved = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DCIM + "/save11.png");

        // Mounted storage, so the only thing holding the save back is the permission.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Page page = click(R.id.account);
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        // Sent without waiting, because the answer depends on the permission dialog that savePic
        // triggers with request 102.
        page.send("savePic", info);
        ShadowActivity.PermissionsRequest asked = shadowOf(page.activity).getLastRequestedPermission();
        assertEquals(102, asked.requestCode);
        assertEquals(permission, asked.requestedPermissions[0]);
        page.activity.onRequestPermissionsResult(102, new String[]{permission},
                new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        // A denial makes no second request, and the page gets only a queue fetch instead of an
        // answer.
        assertSame(asked, shadowOf(page.activity).getLastRequestedPermission());
        assertEquals("WebViewJavascriptBridge._fetchQueue();", page.web.getLastEvaluatedJavascript());
        assertFalse(saved.exists());

        // The same call again: once the permission is granted, the pending call answers code 0 and
        // the file is written.
        String id = page.send("savePic", info);
        shadowOf(app()).grantPermissions(permission);
        page.activity.onRequestPermissionsResult(102, new String[]{permission},
                new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        assertEquals(0, page.answer(id).getInt("code"));
        assertTrue(saved.length() > 0);

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // The permission is held now, so unmounted storage answers -1 at once.
        assertEquals(-1, page.call("savePic", info).getInt("code"));
    }

    @Test
    public void pageHearsShowAndHideAndTheBackKeyGoesBackThenCloses() throws Exception {
        Page page = click(R.id.action_ll);
        // Pausing the activity pushes an onHide event whose nested data repeats the event name.
        page.controller.pause();
        JSONObject hide = event(page);
        assertEquals("onHide", hide.getString("handlerName"));
        assertEquals("onHide", hide.getJSONObject("data").getJSONObject("data").getString("event"));
        page.controller.resume();
        // Resuming pushes onShow.
        assertEquals("onShow", event(page).getString("handlerName"));

        page.web.setCanGoBack(true);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // Each back press is consumed. While the WebView can go back, back goes back in it and
        // keeps the activity open.
        assertTrue(page.activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, page.web.getGoBackInvocations());
        assertFalse(page.activity.isFinishing());
        // The second press calls goBack no more and finishes the browser.
        assertTrue(page.activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, page.web.getGoBackInvocations());
        assertTrue(page.activity.isFinishing());
    }
}

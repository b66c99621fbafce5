/*
 * Tests the main screen as AppHost launches it. Start-up installs the bundled web package and geo
 * files, stores a server entry through MMKV and asks the VPN service for its state. The tests also
 * cover following a symbolic link to storage, the three buttons that open browser pages, the state
 * labels driven by service broadcasts, and the expiry label taken from saved login info.
 */
package com.jallaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.belvetec.ang.R;
import com.jallaza.bridge.ExplorerActivity;
import com.jallaza.tool.SPreferencesTools;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends AppHost {

    @Test
    public void startInstallsThePackageCopiesGeoFilesStoresTheServerAndAsksTheService() throws Exception {
        // The bundled web package's version is shown after it is installed.
        assertEquals("1.1.3", text(R.id.version_tv));
        File root = main.getExternalFilesDir(null);
        assertTrue(new File(root, "vpn/html/vpn/index.html").isFile());
        assertTrue(new File(main.getExternalFilesDir("assets"), "geoip.dat").isFile());
        assertTrue(new File(main.getExternalFilesDir("assets"), "geosite.dat").isFile());
        Properties servers = new Properties();
        // In the test runtime the SERVER_CONFIG store is read back as a properties file. Its
        // "guid" key holds the JSON written by MmkvManager, with the enum stored by name.
        try (Reader in = new FileReader(new File(main.getFilesDir(), "mmkv/SERVER_CONFIG"))) {
            servers.load(in);
        }
        JSONObject server = new JSONObject(servers.getProperty("guid"));
        assertEquals("VMESS", server.getString("configType"));
        assertEquals("test", server.getString("remarks"));
        List<Intent> sent = shadowOf(app()).getBroadcastIntents();
        // At start the screen sends the service a key 1 state query.
        assertTrue(sent.stream().anyMatch(i -> "com.belvetec.ang.action.service".equals(i.getAction())
                && i.getIntExtra("key", 0) == 1));

        // Storage reached through a link, as app folders often are.
        File vpn = new File(root, "vpn");
        // The installed folder is moved aside and "vpn" becomes a link to an empty folder, so the
        // next launch must install through the link.
        assertTrue(vpn.renameTo(new File(root, "old")));
        File real = new File(root, "real");
        assertTrue(real.mkdirs());
        Files.createSymbolicLink(vpn.toPath(), real.toPath());
        Robolectric.buildActivity(ToyVpnClient.class).setup();
        // The package lands inside the link's target.
        assertTrue(new File(real, "html/vpn/index.html").isFile());
    }

    @Test
    public void buttonsOpenTheirPagesWithoutNavBar() throws Exception {
        String html = "file://" + main.getExternalFilesDir(null) + "/vpn/html";
        // The three buttons are matched by index with the URLs they must open.
        int[] buttons = {R.id.action_ll, R.id.node, R.id.account};
        String[] urls = {"/vpn/index.html", "/vpn/index.html#/pages/country/index?type=1",
                "/vpn/index.html#/pages/menu/index?type=1"};
        for (int i = 0; i < buttons.length; i++) {
            Page page = click(buttons[i]);
            assertEquals(ExplorerActivity.class.getName(),
                    page.activity.getIntent().getComponent().getClassName());
            JSONObject info = new JSONObject(page.activity.getIntent().getStringExtra("info"));
            assertEquals(urls[i], info.getString("url"));
            // Each page opens with the navigation bar hidden, and its URL is appended to the
            // package's html base.
            assertTrue(info.getBoolean("hideNavBar"));
            assertEquals(html + urls[i], page.url);
        }
    }

    @Test
    public void screenFollowsTheVpnState() {
        assertEquals("Disconnected", text(R.id.state_tv));
        ActivityController<ToyVpnClient> closed = Robolectric.buildActivity(ToyVpnClient.class).setup();
        // A screen that is built and then destroyed must no longer follow broadcasts.
        closed.pause().stop().destroy();
        main.sendBroadcast(new Intent("com.belvetec.ang.action.activity").putExtra("key", 31));
        idle();
        assertEquals("Connected", text(R.id.state_tv));
        TextView closedState = closed.get().findViewById(R.id.state_tv);
        // The destroyed screen keeps its old label, so its receiver was dropped on destroy.
        assertEquals("Disconnected", closedState.getText().toString());
        assertEquals("Disconnect", text(R.id.action_tv));
        // State 31 also sets AppConfig.vpnState; state 41 below clears it.
        assertTrue(AppConfig.vpnState);
        main.sendBroadcast(new Intent("com.belvetec.ang.action.activity").putExtra("key", 41));
        idle();
        assertEquals("Disconnected", text(R.id.state_tv));
        assertEquals("Connect", text(R.id.action_tv));
        assertFalse(AppConfig.vpnState);
    }

    @Test
    public void expiryIsShownInTheAppLanguageFromSavedLoginInfo() {
        View expiry = main.findViewById(R.id.expire_time_tv);
        // Without saved login info, the expiry label is hidden.
        assertEquals(View.GONE, expiry.getVisibility());
        SPreferencesTools.saveLocalData("LoginInfo",
                "{\"expired_time\": {\"en\": \"2027-01-31\", \"ru\": \"31.01.2027\"}}", main);
        // Login info is read when the screen is created, so a new screen is built after saving.
        main = Robolectric.buildActivity(ToyVpnClient.class).setup().get();
        assertEquals(View.VISIBLE, main.findViewById(R.id.expire_time_tv).getVisibility());
        // The "en" date is picked because the app language is en.
        assertEquals("2027-01-31", text(R.id.expire_time_tv));
    }
}

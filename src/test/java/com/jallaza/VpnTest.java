/*
 * Drives the VPN bridge calls end to end under Robolectric. Each test opens the bridge page by
 * tapping a main-screen view, saves a tunnel configuration, then sends open, close, getStatus and
 * the other calls through Page. It checks the answers, the "key" extra of broadcasts sent with the
 * activity action, the main screen's labels and ServiceConfig's fields. The answer to open comes
 * only after V2RayVpnService has started, so tests send open, call startService and only then read
 * the answer by its callback id.
 */
package com.jallaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import com.belvetec.ang.R;
import com.belvetec.ang.service.V2RayVpnService;
import com.jallaza.subprocess.ServiceConfig;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class VpnTest extends AppHost {
    /**
     * A log level and two tagged outbounds but no inbounds. The saved configuration gains its
     * inbounds from the app (socks on 10808, and socks-in and api in the core log), while these
     * outbounds come back unchanged.
     */
    private static final String CONF = "{\"log\": {\"loglevel\": \"warning\"}, \"outbounds\": "
            + "[{\"protocol\": \"vmess\", \"tag\": \"proxy\"}, {\"protocol\": \"freedom\", \"tag\": \"direct\"}]}";

    /**
     * Stores CONF with node info whose English title, Tokyo, later shows in node_name_tv. It
     * asserts code 0 so that later steps start from a saved configuration.
     */
    private Page configured() throws Exception {
        Page page = click(R.id.action_ll);
        JSONObject tunnel = new JSONObject().put("conf", CONF).put("nodeInfo",
                new JSONObject("{\"title\": {\"en\": \"Tokyo\"}, \"type\": \"json\"}"));
        assertEquals(0, page.call("setTunnelConfiguration", tunnel).getInt("code"));
        return page;
    }

    /**
     * Opens the VPN from the page, plays the system that grants it and starts the service, returns
     * the answer.
     */
    private static JSONObject connect(Page page) throws Exception {
        // send and not call: the open answer is written only once the service runs, so it is read
        // after startService.
        String id = page.send("open", new JSONObject());
        startService(page);
        return page.answer(id);
    }

    /**
     * The values seen in these tests are 1 while not connected (also between sending open and
     * starting the service) and 3 once connected.
     */
    private static int status(Page page) throws Exception {
        return page.call("getStatus", new JSONObject()).getJSONObject("data").getInt("status");
    }

    /**
     * Scans every broadcast sent so far and keeps the last one with the activity action, so at
     * least one must have been sent. Keys seen here: 11 for a state answered to a new screen, 31
     * for a start, 32 for a failed start and 41 for a stop.
     */
    private static int lastKey() {
        Intent last = null;
        for (Intent sent : shadowOf(app()).getBroadcastIntents()) {
            if ("com.belvetec.ang.action.activity".equals(sent.getAction())) last = sent;
        }
        return last.getIntExtra("key", 0);
    }

    @Test
    public void openStartsTheVpnFromTheSavedConfiguration() throws Exception {
        Page page = configured();
        String id = page.send("open", new JSONObject());
        // Still 1, because the service has not started yet.
        assertEquals(1, status(page));
        startService(page);
        assertEquals(0, page.answer(id).getInt("code"));
        assertEquals(3, status(page));
        // The date the page gets is the one held in ServiceConfig.vpnConnetTime.
        long started = page.call("getConnectedDate", new JSONObject()).getJSONObject("data").getLong("date");
        assertEquals(ServiceConfig.vpnConnetTime, started);
        assertTrue(started > 0);

        JSONObject conf = new JSONObject(page.call("getTunnelConfiguration", new JSONObject())
                .getJSONObject("data").getString("conf"));
        // CONF had no inbounds, so this socks entry on 10808 was added by the app.
        JSONObject socks = conf.getJSONArray("inbounds").getJSONObject(0);
        assertEquals(10808, socks.getInt("port"));
        assertEquals("socks", socks.getString("protocol"));
        assertEquals(new JSONObject(CONF).getJSONArray("outbounds").toString(),
                conf.getJSONArray("outbounds").toString());

        String log = page.call("getTunnelLog", new JSONObject()).getJSONObject("data").getString("log");
        // The log holds exactly one start line, so the saved configuration names a log.access file
        // and getTunnelLog reads that file back.
        assertEquals("v2ray core started: inbounds [socks-in, api], outbounds [proxy, direct]\n", log);
        assertEquals("Connected", text(R.id.state_tv));
        assertEquals("Tokyo", text(R.id.node_name_tv));
    }

    @Test
    public void configurationWithoutNodeInfoConnects() throws Exception {
        Page page = click(R.id.action_ll);
        page.call("setTunnelConfiguration", new JSONObject().put("conf", CONF));
        // Leaving out nodeInfo still connects, and the outbounds keep their order, with proxy
        // first.
        assertEquals(0, connect(page).getInt("code"));
        String conf = page.call("getTunnelConfiguration", new JSONObject()).getJSONObject("data").getString("conf");
        assertEquals("proxy", new JSONObject(conf).getJSONArray("outbounds").getJSONObject(0).getString("tag"));
    }

    @Test
    public void closeAndTheConnectButtonStopTheVpn() throws Exception {
        Page page = configured();
        connect(page);
        assertEquals(0, page.call("close", new JSONObject()).getInt("code"));
        assertEquals(41, lastKey());
        assertEquals("Disconnected", text(R.id.state_tv));
        assertEquals("", text(R.id.node_name_tv));
        assertEquals(1, status(page));
        // The stop line is appended after the start line, so the log spans start and stop.
        assertTrue(page.call("getTunnelLog", new JSONObject()).getJSONObject("data").getString("log")
                .endsWith("v2ray core stopped: inbounds [socks-in, api], outbounds [proxy, direct]\n"));

        connect(page);
        assertEquals("Connected", text(R.id.state_tv));
        // With the VPN up, tapping action_ll stops it and sets ServiceConfig.FD back to -1, where
        // earlier the same tap opened the page.
        main.findViewById(R.id.action_ll).performClick();
        idle();
        assertEquals(41, lastKey());
        assertEquals("Disconnected", text(R.id.state_tv));
        assertEquals(-1, ServiceConfig.FD);

        connect(page);
        // The page opened from R.id.account closes the VPN too.
        assertEquals(0, click(R.id.account).call("close", new JSONObject()).getInt("code"));
        assertEquals("Disconnected", text(R.id.state_tv));
    }

    @Test
    public void serviceAnswersItsStateToANewMainScreen() throws Exception {
        connect(configured());
        // A fresh main screen replaces main; the running service answers it with key 11 and the
        // connected state and node title.
        main = Robolectric.buildActivity(ToyVpnClient.class).setup().get();
        idle();
        assertEquals(11, lastKey());
        assertEquals("Connected", text(R.id.state_tv));
        assertEquals("Tokyo", text(R.id.node_name_tv));
    }

    @Test
    public void serviceThatCannotStartReportsKey32AndStops() throws Exception {
        Page page = click(R.id.action_ll);
        // The bad configuration is stored without its answer being checked; it fails only when the
        // core parses it at start.
        page.call("setTunnelConfiguration", new JSONObject().put("conf", "not json"));
        String id = page.send("open", new JSONObject());
        V2RayVpnService service = startService(page).get();
        assertEquals(32, lastKey());
        JSONObject answer = page.answer(id);
        assertEquals(-1, answer.getInt("code"));
        assertTrue(answer.getString("message"), answer.getString("message").startsWith("vpn start failed: "));
        // After failing, the service stops itself and the status falls back to 1.
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals("Disconnected", text(R.id.state_tv));
        assertEquals(1, status(page));
    }

    @Test
    public void openWithoutConfigurationFails() throws Exception {
        Page page = click(R.id.action_ll);
        JSONObject answer = page.call("open", new JSONObject());
        assertEquals(-1, answer.getInt("code"));
        assertEquals("no config", answer.getString("message"));
        // Without a saved configuration, no service is started at all.
        assertNull(shadowOf(app()).getNextStartedService());
    }

    @Test
    public void refusedPermissionReportsKey32() throws Exception {
        Page page = configured();
        // A non-null prepare result plays a device where VPN access is not yet granted, so the
        // activity asks for it for a result. RESULT_CANCELED below plays the user's refusal.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE"));
        String id = page.send("open", new JSONObject());
        Intent asked = shadowOf(page.activity).getNextStartedActivityForResult().intent;
        shadowOf(page.activity).receiveResult(asked, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals(32, lastKey());
        JSONObject answer = page.answer(id);
        assertEquals(-1, answer.getInt("code"));
        assertEquals("用户拒绝打开权限", answer.getString("message"));
        assertEquals("Disconnected", text(R.id.state_tv));
        // After the refusal nothing is left open, so close answers "vpn is close".
        assertEquals("vpn is close", page.call("close", new JSONObject()).getString("message"));
    }

    @Test
    public void failedRestartLeavesNoServiceListening() throws Exception {
        Page page = configured();
        page.send("open", new JSONObject());
        ServiceController<V2RayVpnService> service = startService(page);
        page.call("setTunnelConfiguration", new JSONObject().put("conf", "not json"));
        // A second start command (id 2) now meets the bad configuration and fails with 32.
        service.startCommand(0, 2);
        idle();
        assertEquals(32, lastKey());
        // A service-action broadcast with key 1 gets no new activity broadcast, so the service
        // that failed to restart no longer answers.
        main.sendBroadcast(new Intent("com.belvetec.ang.action.service").putExtra("key", 1));
        idle();
        assertEquals(32, lastKey());
    }

    @Test
    public void closeWhenNotOpenFails() throws Exception {
        JSONObject answer = click(R.id.action_ll).call("close", new JSONObject());
        assertEquals(-1, answer.getInt("code"));
        assertEquals("vpn is close", answer.getString("message"));
    }

    @Test
    public void openWhileConnectedStopsThenStartsAgain() throws Exception {
        Page page = configured();
        connect(page);
        // Marks the active network as VPN transport, so open sees a VPN already up. It first sends
        // 41 to stop it, then 31 once the service starts again.
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities vpn = ShadowNetworkCapabilities.newInstance();
        shadowOf(vpn).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), vpn);

        String id = page.send("open", new JSONObject());
        assertEquals(41, lastKey());
        startService(page);
        assertEquals(0, page.answer(id).getInt("code"));
        assertEquals(31, lastKey());
        assertEquals("Connected", text(R.id.state_tv));
    }
}

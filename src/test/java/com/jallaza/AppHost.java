package com.jallaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.belvetec.ang.service.V2RayVpnService;
import com.jallaza.bridge.ExplorerActivity;
import com.jallaza.html.Update;
import com.jallaza.subprocess.ServiceConfig;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

/**
 * Plays the host for the tests: starts ToyVpnClient as Android launches it, opens the browser
 * from the intents the app starts, grants the VPN permission the app asks for, and creates the VPN
 * service from the intent startService recorded.
 */
public abstract class AppHost {
    protected ToyVpnClient main;

    @Before
    public void launch() throws Exception {
        // A new process starts without these; the JVM running the tests keeps them between tests.
        Field update = Update.class.getDeclaredField("mInstance");
        update.setAccessible(true);
        update.set(null, null);
        AppConfig.vpnState = ServiceConfig.vpnState = false;
        AppConfig.vpnConnetTime = ServiceConfig.vpnConnetTime = 0;
        AppConfig.FD = ServiceConfig.FD = -1;
        main = Robolectric.buildActivity(ToyVpnClient.class).setup().get();
        idle();
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles the main looper until the condition holds, for work done on other threads.
     */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
            idle();
        }
    }

    protected String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * Clicks a main-screen view and opens the browser from the intent it started.
     */
    protected Page click(int id) {
        main.findViewById(id).performClick();
        return Page.open(shadowOf(main).getNextStartedActivity());
    }

    protected static Page open(String info) {
        return Page.open(new Intent(app(), ExplorerActivity.class).putExtra("info", info));
    }

    /**
     * Grants the VPN permission the page's browser asked for (request 101), then creates the VPN
     * service from the intent startService recorded, as the system does.
     */
    protected static ServiceController<V2RayVpnService> startService(Page page) {
        ShadowActivity.IntentForResult asked = shadowOf(page.activity).getNextStartedActivityForResult();
        assertNotNull("no VPN permission was asked for", asked);
        assertEquals(101, asked.requestCode);
        shadowOf(page.activity).receiveResult(asked.intent, Activity.RESULT_OK, null);
        idle();
        Intent intent = shadowOf(app()).getNextStartedService();
        assertNotNull("no service was started", intent);
        ServiceController<V2RayVpnService> service =
                Robolectric.buildService(V2RayVpnService.class, intent).create().startCommand(0, 1);
        idle();
        return service;
    }
}

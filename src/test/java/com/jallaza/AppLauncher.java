package com.jallaza;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.belvetec.ang.R;
import com.jallaza.tool.SPreferencesTools;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start under Robolectric, for the README's start command (the plain test command
 * leaves it out): launches ToyVpnClient as Android does, runs the main looper a few seconds for
 * the web package check, and prints what the screen shows. -DbaseUrl=... stores base_url first,
 * as the page's jallaza.setBaseUrl does, to point the app at a backend.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void launch() throws InterruptedException {
        String baseUrl = System.getProperty("baseUrl", "");
        if (!baseUrl.isEmpty()) {
            SPreferencesTools.saveLocalData("base_url", baseUrl, RuntimeEnvironment.getApplication());
        }
        ToyVpnClient main = Robolectric.buildActivity(ToyVpnClient.class).setup().get();
        for (int i = 0; i < 30; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        File page = new File(main.getExternalFilesDir(null), "vpn/html/vpn/index.html");
        TextView expiry = main.findViewById(R.id.expire_time_tv);
        System.out.println("== main screen ==");
        System.out.println("web package version: " + text(main, R.id.version_tv));
        System.out.println("state: " + text(main, R.id.state_tv));
        System.out.println("action: " + text(main, R.id.action_tv));
        System.out.println("node title: " + text(main, R.id.node_name_tv));
        System.out.println("expiry: " + (expiry.getVisibility() == View.VISIBLE ? expiry.getText() : "(none)"));
        System.out.println("page: " + page + (page.isFile() ? " (installed)" : " (missing)"));
    }

    private static String text(ToyVpnClient main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }
}

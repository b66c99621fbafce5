/*
 * Runs the app against a local BackendServer that serves app_info and an app_js.zip built from a
 * temporary folder. The serve helper writes the page, starts the server and stores its base URL
 * through the page's setBaseUrl call. Fresh launches then exercise the web package check and
 * install. The request and pingHosts bridge calls are checked against real sockets, and the
 * backend is closed after each test.
 */
package com.jallaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belvetec.ang.R;
import com.jallaza.tool.FileUtils;

import host.BackendServer;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest extends AppHost {
    /**
     * Stays null in tests that never serve, which is why stopBackend checks before closing.
     */
    private BackendServer backend;

    @After
    public void stopBackend() {
        if (backend != null) backend.close();
    }

    /** A backend serving a web package whose page reads "version". */
    private Page serve(String version) throws Exception {
        File folder = Files.createTempDirectory("web").toFile();
        FileUtils.writeStr(folder + "/vpn/index.html", "<p>" + version + "</p>");
        backend = new BackendServer(version, folder, 0);
        Page page = click(R.id.account);
        // setBaseUrl answers code 0 once the backend's base URL is stored.
        assertEquals(0, page.call("setBaseUrl", new JSONObject().put("url", backend.baseUrl())).getInt("code"));
        return page;
    }

    private String installedPage() {
        return FileUtils.readStr(main.getExternalFilesDir(null) + "/vpn/html/vpn/index.html");
    }

    private int zipDownloads() {
        return (int) backend.served.stream().filter(path -> path.endsWith("/app_js.zip")).count();
    }

    @Test
    public void startInstallsANewerWebPackageOnce() throws Exception {
        serve("1.2.0");
        // After base_url is set, a launch sees 1.2.0, newer than the bundled 1.1.3, then downloads
        // and installs the package.
        main = Robolectric.buildActivity(ToyVpnClient.class).setup().get();
        await(() -> "1.2.0".equals(text(R.id.version_tv)));
        assertEquals("<p>1.2.0</p>", installedPage());
        assertEquals(1, zipDownloads());

        // A second launch only asks app_info again. The extra idling gives a needless download
        // time to show up before the request list is checked.
        main = Robolectric.buildActivity(ToyVpnClient.class).setup().get();
        await(() -> backend.served.size() == 3);
        for (int i = 0; i < 10; i++) {
            Thread.sleep(100);
            idle();
        }
        // The full list of requests shows exactly one zip download across both launches.
        assertEquals("[/app_info, /app_js.zip, /app_info]", backend.served.toString());
        assertEquals(1, zipDownloads());
        assertEquals("1.2.0", text(R.id.version_tv));
    }

    @Test
    public void appInfoWithAnotherCodeTakesItsMessageAsTheZip() throws Exception {
        serve("2.0.0");
        // With app_info answering code 500, the package is still installed, but the version label
        // stays empty.
        backend.appInfoCode = 500;
        main = Robolectric.buildActivity(ToyVpnClient.class).setup().get();
        await(() -> "<p>2.0.0</p>".equals(installedPage()));
        assertEquals("", text(R.id.version_tv));
    }

    @Test
    public void requestAnswersTheStatusCode() throws Exception {
        Page page = serve("1.2.0");
        String id = page.send("request", new JSONObject().put("url", backend.baseUrl() + "/app_info"));
        // The request answer arrives on another thread, so the test waits for a script carrying
        // statusCode before reading the answer by id.
        page.call("getStatus", new JSONObject());
        await(() -> page.web.getLastEvaluatedJavascript().contains("statusCode"));
        assertEquals(200, page.answer(id).getJSONObject("data").getInt("statusCode"));
        id = page.send("request", new JSONObject().put("url", backend.baseUrl() + "/nothing"));
        // A missing path answers with the HTTP status itself.
        assertEquals(404, page.awaitAnswer(id).getJSONObject("data").getInt("statusCode"));
        JSONObject empty = page.call("request", new JSONObject().put("url", ""));
        // An empty URL answers at once with statusCode -1.
        assertEquals(-1, empty.getJSONObject("data").getInt("statusCode"));
    }

    @Test
    public void pingHostsAnswersDelaysPerHost() throws Exception {
        Page page = click(R.id.node);
        String id = page.send("pingHosts", new JSONObject()
                .put("hosts", new JSONArray().put("127.0.0.1").put("localhost").put("nohost.invalid").put("localhost"))
                .put("timeout", 3));
        // Answers are keyed by host, so the repeated localhost shares one key.
        JSONObject data = page.awaitAnswer(id).getJSONObject("data");
        for (String host : new String[]{"127.0.0.1", "localhost"}) {
            JSONArray delays = data.getJSONArray(host);
            assertEquals(2, delays.length());
            // Each reachable host has two delay entries, the first at least 0.
            assertTrue(delays.getJSONObject(0).getDouble("delay") >= 0);
        }
        // An unresolvable host gets an empty array.
        assertEquals(0, data.getJSONArray("nohost.invalid").length());
        // Without a hosts list, the data is an empty object.
        assertEquals(0, page.call("pingHosts", new JSONObject().put("timeout", 3)).getJSONObject("data").length());
    }
}

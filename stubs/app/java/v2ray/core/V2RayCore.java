package v2ray.core;

import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the V2Ray core, native code that can't load on the JVM. It proxies nothing: start
 * parses the config, refusing what is not JSON, and start and stop each write one line to the
 * file named under log.access, saying which inbounds and outbounds it was given.
 */
public class V2RayCore {
    private JSONObject config;

    public void start(String configJson) throws JSONException, IOException {
        JSONObject parsed = new JSONObject(configJson);
        log(parsed, "started");
        config = parsed;
    }

    public void stop() {
        if (config == null) {
            return;
        }
        try {
            log(config, "stopped");
        } catch (IOException e) {
            e.printStackTrace();
        }
        config = null;
    }

    public boolean isRunning() {
        return config != null;
    }

    private static void log(JSONObject config, String event) throws IOException {
        JSONObject log = config.optJSONObject("log");
        String access = log == null ? "" : log.optString("access");
        if (access.isEmpty()) {
            return;
        }
        try (FileWriter writer = new FileWriter(access, true)) {
            writer.write("v2ray core " + event + ": inbounds " + names(config.optJSONArray("inbounds"))
                    + ", outbounds " + names(config.optJSONArray("outbounds")) + "\n");
        }
    }

    /**
     * Each entry's tag, or its protocol when it has none.
     */
    private static List<String> names(JSONArray entries) {
        List<String> names = new ArrayList<>();
        for (int i = 0; entries != null && i < entries.length(); i++) {
            JSONObject entry = entries.optJSONObject(i);
            names.add(entry == null ? "?" : entry.optString("tag", entry.optString("protocol")));
        }
        return names;
    }
}

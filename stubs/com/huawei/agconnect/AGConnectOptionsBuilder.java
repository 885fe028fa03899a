// Stand-in for Huawei AppGallery Connect's AGConnectOptionsBuilder (the AGConnect SDK is not served
// by a registry): builds the app's AGConnect options from the agconnect-services.json configuration
// in the app's assets (or from the text a test has set) and reads values by path, e.g.
// "client/app_id".
package com.huawei.agconnect;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class AGConnectOptionsBuilder {

    public static final String CONFIG_FILE = "agconnect-services.json";

    private static volatile String configJson;

    /** Test hook: the configuration used instead of the assets file; null reads the assets again. */
    public static void setConfigJson(String json) {
        configJson = json;
    }

    public Options build(Context context) throws IOException, JSONException {
        String json = configJson;
        if (json == null) {
            json = readAsset(context);
        }
        return new Options(new JSONObject(json));
    }

    private static String readAsset(Context context) throws IOException {
        try (InputStream in = context.getAssets().open(CONFIG_FILE)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    public static class Options {
        private final JSONObject config;

        Options(JSONObject config) {
            this.config = config;
        }

        /** The value at a '/'-separated path, or null when any part of the path is missing. */
        public String getString(String path) {
            String[] parts = path.split("/");
            JSONObject node = config;
            for (int i = 0; i < parts.length - 1; i++) {
                node = node.optJSONObject(parts[i]);
                if (node == null) {
                    return null;
                }
            }
            String last = parts[parts.length - 1];
            if (!node.has(last) || node.isNull(last)) {
                return null;
            }
            return node.optString(last);
        }
    }
}

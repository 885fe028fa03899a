// Stand-in for Huawei HMS ads' AdvertisingIdClient (the HMS ads identifier SDK is not served by a
// registry): reads the device's OAID. The id is whatever the test has set; with none set the
// service is unavailable and the call throws IOException, as on a device without HMS Core.
package com.huawei.hms.ads.identifier;

import android.content.Context;

import java.io.IOException;

public class AdvertisingIdClient {

    private static volatile String advertisingId;

    /** Test hook: the OAID this device reports; null means the service is unavailable. */
    public static void setAdvertisingId(String id) {
        advertisingId = id;
    }

    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        String id = advertisingId;
        if (id == null) {
            throw new IOException("HMS advertising id service not available");
        }
        return new Info(id);
    }

    public static final class Info {
        private final String id;

        Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}

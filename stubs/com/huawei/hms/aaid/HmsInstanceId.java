// Stand-in for Huawei HMS Core's HmsInstanceId (the HMS push SDK is not served by a registry):
// gives the push token of this device for an app id and scope. The token is whatever the test has
// set; with none set there is no token (null), as on a device without HMS Core.
package com.huawei.hms.aaid;

import android.content.Context;

public class HmsInstanceId {

    private static volatile String token;

    private HmsInstanceId() {
    }

    public static HmsInstanceId getInstance(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        return new HmsInstanceId();
    }

    /** Test hook: the push token this device has; null means none can be issued. */
    public static void setToken(String newToken) {
        token = newToken;
    }

    /**
     * Returns at once; HMS's blocks and may throw ApiException.
     */
    public String getToken(String appId, String scope) {
        if (appId == null || appId.isEmpty()) {
            throw new IllegalArgumentException("appId is empty");
        }
        if (scope == null || scope.isEmpty()) {
            throw new IllegalArgumentException("scope is empty");
        }
        return token;
    }
}

// Stand-in for the AppsFlyer SDK's com.appsflyer.AppsFlyerLib (not served by Maven Central): the
// instance and setAdditionalData, which keeps the last map received so that a test can read it.
package com.appsflyer;

import java.util.Map;

public class AppsFlyerLib {
    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    /** The custom data AppsFlyer would add to its reports; null until set. */
    public volatile Map<String, Object> additionalData;

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public void setAdditionalData(Map<String, Object> customData) {
        additionalData = customData;
    }
}

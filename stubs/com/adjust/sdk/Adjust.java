// Stand-in for the Adjust SDK's Adjust entry point (the Adjust SDK is not served by a registry):
// holds the install's current attribution and its global callback parameters. A test sets it the way Adjust's server would report it;
// until then there is none (null).
package com.adjust.sdk;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Adjust {

    /** The global callback parameters Adjust would send with every later event. */
    public static final Map<String, String> globalCallbackParameters = new ConcurrentHashMap<>();

    private static volatile AdjustAttribution attribution;

    private Adjust() {
    }

    public static AdjustAttribution getAttribution() {
        return attribution;
    }

    /** Test hook: the attribution Adjust reports for this install; null means none yet. */
    public static void setAttribution(AdjustAttribution newAttribution) {
        attribution = newAttribution;
    }

    public static void addGlobalCallbackParameter(String key, String value) {
        globalCallbackParameters.put(key, value);
    }
}

/*
 * Static entry point of the analytics SDK. Every method declared directly on EmAnalytics forwards
 * its arguments to the AnalyseManager singleton, so the class holds no state of its own and
 * callers never handle the manager directly. The two single-argument overloads, track(eventName)
 * and enableThirdPartyDataSync(part), route through their two-argument forms and pass null for the
 * missing properties. The nested AutoTrackEventType enum gives each automatically tracked category
 * a single-bit value and maps the built-in '#app_' event names back to those categories.
 */
package ai.solsavia.analyse;

import ai.solsavia.analyse.core.AnalyseManager;

import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class EmAnalytics {

    /**
     * Each constant's value is one bit (1, 2, 4, 8 and 32, with TRACK_NONE as 0), so categories
     * can be OR-ed into a single int. For example, TRACK_LIFECYCLE | TRACK_CLICK gives 2 | 8 = 10,
     * and testing 10 & 4 for TRACK_SCREEN_VIEW yields 0.
     */
    public enum AutoTrackEventType {
        TRACK_NONE(0),
        TRACK_INSTALL(1),
        TRACK_LIFECYCLE(1 << 1),
        TRACK_SCREEN_VIEW(1 << 2),
        TRACK_CLICK(1 << 3),
        TRACK_CRASH(1 << 5);

        private final int value;

        AutoTrackEventType(int value) {
            this.value = value;
        }

        public int value() {
            return this.value;
        }

        /**
         * Null or empty names, and any name outside the fixed list, return TRACK_NONE rather than
         * null, so value() can always be called on the result. Matching uses String equals, so it
         * is case-sensitive and '#APP_CLICK' falls to the default. Paired names share one
         * category: both '#app_start' and '#app_exit' give TRACK_LIFECYCLE (bit 2).
         */
        public static AutoTrackEventType autoTrackEventTypeFromEventName(String eventName) {
            if (TextUtils.isEmpty(eventName)) {
                return TRACK_NONE;
            }

            switch (eventName) {
                case "#app_click":
                    return TRACK_CLICK;
                case "#app_start":
                case "#app_exit":
                    return TRACK_LIFECYCLE;
                case "#app_page_view":
                case "#app_page_leave":
                    return TRACK_SCREEN_VIEW;
                case "#app_install":
                case "#app_update":
                    return TRACK_INSTALL;
                case "#app_crash":
                    return TRACK_CRASH;
                default:
                    break;
            }
            return TRACK_NONE;
        }
    }

    public static void autoTrack(int onType, int eventType, String eventName, JSONObject properties) {
        AnalyseManager.getInstance().autoTrack(onType, eventType, eventName, properties);
    }

    public static void init(String appKey) {
        AnalyseManager.getInstance().init(appKey);
    }

    public static void login(String id) {
        AnalyseManager.getInstance().login(id);
    }

    public static void logout() {
        AnalyseManager.getInstance().logout();
    }

    public static void signup(final String id) {
        AnalyseManager.getInstance().signup(id);
    }

    public static void clearSuperProperties() {
        AnalyseManager.getInstance().clearSuperProperties();
    }

    public static void enableAutoTrack(List<AutoTrackEventType> eventTypeList) {
        AnalyseManager.getInstance().enableAutoTrack(eventTypeList);
    }

    public static void enableConversionDataSync(int conversionPart, Object conversionData) {
        AnalyseManager.getInstance().enableConversionDataSync(conversionPart, conversionData);
    }

    /**
     * Delegates to the two-argument form with null properties.
     */
    public static void enableThirdPartyDataSync(int part) {
        enableThirdPartyDataSync(part, null);
    }

    public static void enableThirdPartyDataSync(int part, Map<String, Object> properties) {
        AnalyseManager.getInstance().enableThirdPartyDataSync(part, properties);
    }

    public static void enableTrackScreenOrientation(boolean enable) {
        AnalyseManager.getInstance().enableTrackScreenOrientation(enable);
    }

    public static void flush() {
        AnalyseManager.getInstance().flush();
    }

    public static String getSDKVersion() {
        return AnalyseManager.getInstance().getSDKVersion();
    }

    public static JSONObject getSuperProperties() {
        return AnalyseManager.getInstance().getSuperProperties();
    }

    /**
     * Same as track(eventName, null), so the event carries no extra properties of its own.
     */
    public static void track(final String eventName) {
        EmAnalytics.track(eventName, null);
    }

    public static void track(final String eventName, final JSONObject properties) {
        AnalyseManager.getInstance().track(eventName, properties);
    }

    /**
     * Overload without properties; the three-argument form passes an extra JSONObject to the same
     * manager call.
     */
    public static void trackIAP(double price, String currency) {
        AnalyseManager.getInstance().trackIAP(price, currency);
    }

    public static void trackIAP(double price, String currency, JSONObject properties) {
        AnalyseManager.getInstance().trackIAP(price, currency, properties);
    }

    public static void timeEvent(final String eventName) {
        AnalyseManager.getInstance().timeEvent(eventName);
    }

    public static void setJsBridge(WebView webView) {
        AnalyseManager.getInstance().setJsBridge(webView);
    }

    public static void setLogEnable(boolean enable) {
        AnalyseManager.getInstance().setLogEnable(enable);
    }

    public static void setSuperProperties(JSONObject superProperties) {
        AnalyseManager.getInstance().setSuperProperties(superProperties);
    }

    public static void setTrackEventListener(TrackEventListener listener) {
        AnalyseManager.getInstance().setTrackEventListener(listener);
    }

    /**
     * Varargs, so calling with no names hands an empty array to the manager.
     */
    public static void unsetSuperProperty(String... superPropertyNames) {
        AnalyseManager.getInstance().unsetSuperProperty(superPropertyNames);
    }

    public static void userAdd(final Map<String, ? extends Number> properties) {
        AnalyseManager.getInstance().userAdd(properties);
    }

    public static void userAppend(final Map<String, List<Object>> properties) {
        AnalyseManager.getInstance().userAppend(properties);
    }

    public static void userDelete() {
        AnalyseManager.getInstance().userDelete();
    }

    public static void userSet(JSONObject properties) {
        AnalyseManager.getInstance().userSet(properties);
    }

    public static void userSetOnce(JSONObject properties) {
        AnalyseManager.getInstance().userSetOnce(properties);
    }

    public static void userUniqAppend(final Map<String, List<Object>> properties) {
        AnalyseManager.getInstance().userUniqAppend(properties);
    }

    /**
     * Varargs, so calling with no names hands an empty array to the manager.
     */
    public static void userUnset(String... propertyNames) {
        AnalyseManager.getInstance().userUnset(propertyNames);
    }

    public static void trackViewClick(View view) {
        AnalyseManager.getInstance().trackViewClick(view);
    }

    public static void trackPageView(Object object) {
        AnalyseManager.getInstance().trackPageView(object);
    }

    public static void trackPageLeave(Object object) {
        AnalyseManager.getInstance().trackPageLeave(object);
    }

    public static void ignoreAutoTrackScreens(List<Class<?>> list) {
        AnalyseManager.getInstance().ignoreAutoTrackScreens(list);
    }

    public static void ignoreView(View view) {
        AnalyseManager.getInstance().ignoreView(view);
    }

    public static void ignoreViewTypes(List<Class<?>> list) {
        AnalyseManager.getInstance().ignoreViewTypes(list);
    }
}

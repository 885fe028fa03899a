/*
 * Exposes the analytics and push SDK to Unity as static methods that take and return strings,
 * ints, booleans and JSON objects, and mostly forward each call straight to EmSdk. Where the SDK
 * needs richer types, the bridge converts them through Utils: bitmasks become lists of auto-track
 * types, JSON strings become maps, and map callbacks become JSON strings. Two pieces of static
 * state persist between calls: the auto-track mask that later autoTrack calls reuse, and one push
 * adapter that is created on first use and re-pointed at whichever Unity listener was set last.
 */
package ai.solsavia.sdk.unity;

import ai.solsavia.analyse.EmAnalytics;
import ai.solsavia.common.log.SLogKt;
import ai.solsavia.push.EmPush;
import ai.solsavia.push.PushMessageListener;
import ai.solsavia.sdk.EmSdk;

import android.text.TextUtils;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Solsavia The base unity bridge class, which provides all the interface methods needed to integrate the sdk into unity3d.
 */
public class EmSDKBridge {
    /**
     * Push token types accepted by {@link #registerPushToken(String, int)}.
     */
    public static final int TYPE_FCM = 1;

    public static final int TYPE_HMS = 2;

    /**
     * Single adapter kept between calls so a later null listener can unregister the exact instance
     * that was registered; null until the first non-null listener is set.
     */
    private static InnerPushMessageListener pushMessageListener;

    /**
     * Last bitmask passed to enableAutoTrack, forwarded with every autoTrack call; stays 0 until
     * enableAutoTrack runs.
     */
    private static int sAutoTrackEvents;

    /**
     * @see EmSdk#init(String)
     */
    public static void init(String config) {
        EmSdk.init(config);
    }

    /**
     * @see EmSdk#signup(String)
     */
    public static void signup(String userId) {
        EmSdk.signup(userId);
    }

    /**
     * @see EmSdk#login(String)
     */
    public static void login(String userId) {
        EmSdk.login(userId);
    }

    /**
     * @see EmSdk#logout()
     */
    public static void logout() {
        EmSdk.logout();
    }

    /**
     * @see EmSdk#trackIAP(double, String)
     */
    public static void trackIAP(double revenue, String currency) {
        EmSdk.trackIAP(revenue, currency);
    }

    /**
     * @see EmSdk#trackIAP(double, String, JSONObject)
     */
    public static void trackIAP(double revenue, String currency, JSONObject properties) {
        EmSdk.trackIAP(revenue, currency, properties);
    }

    /**
     * @see EmSdk#enableAutoTrack(List<EmAnalytics.AutoTrackEventType>)
     */
    public static void enableAutoTrack(int events) {
        sAutoTrackEvents = events;
        List<EmAnalytics.AutoTrackEventType> eventTypes = new ArrayList<>();
        // A mask of zero or below skips every check, so the SDK receives an empty list.
        if (events > 0) {
            // Each type is added only when all of its bits are set in the mask, so one int can
            // select any combination of the five types.
            if (Utils.isAutoTrackEvent(events, EmAnalytics.AutoTrackEventType.TRACK_INSTALL)) {
                eventTypes.add(EmAnalytics.AutoTrackEventType.TRACK_INSTALL);
            }
            if (Utils.isAutoTrackEvent(events, EmAnalytics.AutoTrackEventType.TRACK_LIFECYCLE)) {
                eventTypes.add(EmAnalytics.AutoTrackEventType.TRACK_LIFECYCLE);
            }
            if (Utils.isAutoTrackEvent(events, EmAnalytics.AutoTrackEventType.TRACK_SCREEN_VIEW)) {
                eventTypes.add(EmAnalytics.AutoTrackEventType.TRACK_SCREEN_VIEW);
            }
            if (Utils.isAutoTrackEvent(events, EmAnalytics.AutoTrackEventType.TRACK_CLICK)) {
                eventTypes.add(EmAnalytics.AutoTrackEventType.TRACK_CLICK);
            }
            if (Utils.isAutoTrackEvent(events, EmAnalytics.AutoTrackEventType.TRACK_CRASH)) {
                eventTypes.add(EmAnalytics.AutoTrackEventType.TRACK_CRASH);
            }
        }
        EmSdk.enableAutoTrack(eventTypes);
    }

    /**
     * @see EmSdk#enableTrackScreenOrientation(boolean)
     */
    public static void enableTrackScreenOrientation(boolean enable) {
        EmSdk.enableTrackScreenOrientation(enable);
    }

    /**
     * @see EmSdk#setSuperProperties(JSONObject)
     */
    public static void setSuperProperties(JSONObject properties) {
        EmSdk.setSuperProperties(properties);
    }

    /**
     * @see EmSdk#getSuperProperties()
     */
    public static String getSuperProperties() {
        JSONObject superProps = EmSdk.getSuperProperties();
        // A missing property object reaches Unity as null rather than as an empty JSON string.
        return superProps == null ? null : superProps.toString();
    }

    /**
     * @see EmSdk#unsetSuperProperty(String...)
     */
    public static void unsetSuperProperty(String... propertyNames) {
        if (propertyNames == null) {
            SLogKt.sLogW("unsetSuperProperty failed: properties is empty!");
            return;
        }
        EmSdk.unsetSuperProperty(propertyNames);
    }

    /**
     * @see EmSdk#clearSuperProperties()
     */
    public static void clearSuperProperties() {
        EmSdk.clearSuperProperties();
    }

    /**
     * @see EmSdk#timeEvent(String)
     */
    public static void timeEvent(String eventName) {
        EmSdk.timeEvent(eventName);
    }

    /**
     * @see EmSdk#track(String)
     */
    public static void track(String eventName) {
        // The single-argument form is the two-argument form with no properties.
        track(eventName, null);
    }

    /**
     * @see EmSdk#track(String, JSONObject)
     */
    public static void track(String eventName, JSONObject properties) {
        EmSdk.track(eventName, properties);
    }

    /**
     * @see EmSdk#autoTrack(int, int, String, JSONObject)
     */
    public static void autoTrack(int channel, String eventName, JSONObject properties) {
        // The stored mask is sent along so the SDK sees which auto-track types were enabled.
        EmSdk.autoTrack(sAutoTrackEvents, channel, eventName, properties);
    }

    /**
     * @see EmSdk#flush()
     */
    public static void flush() {
        EmSdk.flush();
    }

    /**
     * @see EmSdk#userSet(JSONObject)
     */
    public static void userSet(JSONObject properties) {
        EmSdk.userSet(properties);
    }

    /**
     * @see EmSdk#userSetOnce(JSONObject)
     */
    public static void userSetOnce(JSONObject properties) {
        EmSdk.userSetOnce(properties);
    }

    /**
     * @see EmSdk#userAdd(Map<String, Number>)
     */
    public static void userAdd(String properties) {
        // Only numeric values survive the conversion, and unparsable input arrives as an empty map
        // rather than failing here.
        EmSdk.userAdd(Utils.str2MapNum(properties));
    }

    /**
     * @see EmSdk#userAppend(Map<String, List<Object>>)
     */
    public static void userAppend(String properties) {
        // Entries whose value is not a non-empty JSON array are dropped before the SDK sees them.
        EmSdk.userAppend(Utils.str2MapList(properties));
    }

    /**
     * @see EmSdk#userUniqAppend(Map<String, List<Object>>)
     */
    public static void userUniqAppend(String properties) {
        EmSdk.userUniqAppend(Utils.str2MapList(properties));
    }

    /**
     * @see EmSdk#userDelete()
     */
    public static void userDelete() {
        EmSdk.userDelete();
    }

    /**
     * @see EmSdk#userUnset(String...)
     */
    public static void userUnset(String... properties) {
        EmSdk.userUnset(properties);
    }

    /**
     * Callback handed to setTrackEventListener, which turns the SDK's event objects into plain
     * values before calling it and reads its returned array back as a report decision plus
     * optional replacement data.
     */
    public interface ITrackEventListener {
        /**
         * call before an event is reported
         *
         * @param channel  reported event type
         * @param eventName name of event
         * @param data     data of event
         * @return return array of strings means that properties or data of event has been changed;
         * return null means that the event to be reported will be discarded;
         * if the returned array of strings is ["false"], the event will be discarded;
         * other return values will be considered as ["true"]
         */
        String[] onTrackEvent(int channel, String eventName, String data);
    }

    /**
     * @see EmSdk#setTrackEventListener(TrackEventListener)
     */
    public static void setTrackEventListener(final ITrackEventListener listener) {
        if (listener == null) {
            EmSdk.setTrackEventListener(null);
            return;
        }

        EmSdk.setTrackEventListener(
                (type, name, data) -> {
                    // A missing event type is reported as channel 0, and missing data as an empty
                    // string, so the Unity side never receives null for these.
                    String[] result =
                            listener.onTrackEvent(
                                    type != null ? type.value() : 0,
                                    name,
                                    data == null ? "" : data.toString());
                    if (result == null) {
                        // A null array from the listener discards the event.
                        return false;
                    } else try {
                        // An empty array makes this read throw; the outer catch then discards the
                        // event.
                        String info = result[0];

                        boolean needReport = true;
                        // Only "false", in any letter case, suppresses the report; an empty or any
                        // other first element keeps it.
                        if (!TextUtils.isEmpty(info)) {
                            if (info.equalsIgnoreCase("false")) {
                                needReport = false;
                            }
                        }

                        // The second element is optional: if it is missing, empty or not valid
                        // JSON, the data is left untouched but the decision from the first element
                        // still holds.
                        try {
                            String newData = result[1];
                            if (!TextUtils.isEmpty(newData)) {
                                JSONObject newJson = new JSONObject(newData);
                                // Keys starting with "#" survive and all others are cleared before
                                // the new keys are copied in. For example, data
                                // {"#id":1,"level":3} with result[1] = {"level":4,"mode":"hard"}
                                // becomes {"#id":1,"level":4,"mode":"hard"}.
                                Utils.removeKeys(data);
                                Utils.putKeys(data, newJson);
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }

                        return needReport;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return false;
                });
    }

    /**
     * @see EmSdk#enableThirdPartyDataSync(int, Map<String, Object>)
     */
    public static void enableThirdPartyDataSync(int thirdPartyType, JSONObject data) {
        EmSdk.enableThirdPartyDataSync(thirdPartyType, Utils.json2Map(data));
    }

    /**
     * @see EmSdk#enableConversionDataSync(int, Map<String, Object>)
     */
    public static void enableConversionDataSync(int type, JSONObject data) {
        EmSdk.enableConversionDataSync(type, Utils.json2Map(data));
    }

    /**
     * @see EmSdk#setLogEnable(boolean)
     */
    public static void setLogEnable(boolean enable) {
        EmSdk.setLogEnable(enable);
    }

    /**
     * @see EmSdk#getSDKVersion()
     */
    public static String getSDKVersion() {
        return EmSdk.getSDKVersion();
    }

    /**
     * @see EmSdk#registerPushToken(String, EmPush.PushType)
     */
    public static void registerPushToken(String token, int type) {
        // Any value other than TYPE_FCM or TYPE_HMS matches no case, so the token is not
        // registered.
        switch (type) {
            case TYPE_FCM:
                EmSdk.registerPushToken(token, EmPush.PushType.FCM);
                break;
            case TYPE_HMS:
                EmSdk.registerPushToken(token, EmPush.PushType.HMS);
                break;
        }
    }

    /**
     * @see EmSdk#isEmPushMessage(String)
     */
    public static boolean isEmPushMessage(String msg) {
        return EmSdk.isEmPushMessage(msg);
    }

    /**
     * @see EmSdk#handleRemoteMessage(String)
     */
    public static void handleRemoteMessage(String msg) {
        EmSdk.handleRemoteMessage(msg);
    }

    /**
     * Receives the outcome of requestNotificationPermission.
     */
    public interface IPushPermissionListener {
        void response(boolean isSuccess);
    }

    /**
     * @see EmSdk#requestNotificationPermission(boolean, PushPermissionListener)
     */
    public static void requestNotificationPermission(
            boolean autoOpenSettings, final IPushPermissionListener listener) {
        EmSdk.requestNotificationPermission(
                autoOpenSettings,
                accepted -> {
                    // A null listener is allowed; the result is then dropped.
                    if (listener != null)
                        listener.response(accepted);
                });
    }

    /**
     * @see EmSdk#showNotificationPermissionRationale(Activity)
     */
    public static boolean showNotificationPermissionRationale() {
        // Stays false when there is no current Unity activity or when the SDK call throws.
        boolean result = false;
        try {
            if (UnityPlayer.currentActivity != null)
                result = EmSdk.showNotificationPermissionRationale(UnityPlayer.currentActivity);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * @see EmSdk#navigateNotificationSettings()
     */
    public static void navigateNotificationSettings() {
        EmSdk.navigateNotificationSettings();
    }

    /**
     * @see EmSdk#isNotificationPermissionGranted()
     */
    public static boolean isNotificationPermissionGranted() {
        return EmSdk.isNotificationPermissionGranted();
    }

    /**
     * Push callbacks as Unity receives them: each payload is the notification's key/value data as
     * JSON text, or null when that data is empty.
     */
    public interface IPushMessageListener {
        void onNotificationReceived(String notification);

        void onNotificationClicked(String notification);

        void handleCustomAction(String content);

        void onNotificationDismissed(String notification, boolean cancel);
    }

    /**
     * @see EmSdk#registerMessageListener(PushMessageListener)
     */
    public static void setPushMessageListener(IPushMessageListener listener) {
        // Passing null unregisters the adapter that is held and forgets it; the next non-null
        // listener creates a new one.
        if (listener == null) {
            EmSdk.unRegisterMessageListener(pushMessageListener);
            pushMessageListener = null;
            return;
        }

        // The existing adapter is reused, so setting a new listener only swaps the target it
        // forwards to before it is registered again.
        if (pushMessageListener == null) {
            pushMessageListener = new InnerPushMessageListener();
        }
        pushMessageListener.setListener(listener);
        EmSdk.registerMessageListener(pushMessageListener);
    }

    /**
     * Turns the SDK's map-based push callbacks into string callbacks through Utils.map2String;
     * when no Unity listener is set, events are dropped.
     */
    private static class InnerPushMessageListener extends PushMessageListener {
        private IPushMessageListener listener;

        public void setListener(IPushMessageListener listener) {
            this.listener = listener;
        }

        @Override
        public void onNotificationReceived(Map<String, ?> params) {
            if (listener != null) {
                listener.onNotificationReceived(Utils.map2String(params));
            }
        }

        @Override
        public void onNotificationClicked(Map<String, ?> params) {
            if (listener != null) {
                listener.onNotificationClicked(Utils.map2String(params));
            }
        }

        @Override
        public void handleCustomAction(Map<String, ?> params) {
            if (listener != null) {
                listener.handleCustomAction(Utils.map2String(params));
            }
        }

        @Override
        public void onNotificationDismissed(Map<String, ?> params, boolean manually) {
            if (listener != null) {
                listener.onNotificationDismissed(Utils.map2String(params), manually);
            }
        }
    }
}

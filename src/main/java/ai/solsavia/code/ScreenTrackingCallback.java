/*
 * Tracks activity screens through lifecycle callbacks, once register has added this object to
 * LifecycleManager. On resume it records the page URL, the referrer and a start time, keyed by the
 * activity's hash, and sends a page view. On pause it takes that entry back out and sends a page
 * leave with the time spent. Only resume and pause do any work.
 */
package ai.solsavia.code;

import ai.solsavia.analyse.EmAnalytics;
import ai.solsavia.analyse.core.AnalyseManager;
import ai.solsavia.common.LifecycleManager;
import ai.solsavia.common.OnActivityLifecycleCallback;

import android.app.Activity;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity 生命周期回调，实现全埋点页面追踪
 */
public class ScreenTrackingCallback implements OnActivityLifecycleCallback {
    public final Map<String, JSONObject> pendingPages = new ConcurrentHashMap<>();
    public static ScreenTrackingCallback getInstance() {
        return SingletonHolder.INSTANCE;
    }
    public void register() {
        LifecycleManager.addOnActivityLifecycleCallback(this);
    }
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }
    @Override
    public void onActivityStarted(Activity activity) {

    }
    @Override
    public void onActivityResumed(Activity activity) {
        try {
            String activityRef = ReferrerHolder.mReferrerScreenUrl;
            String activityUrl = ActivityPropertyProvider.getPageUrl(activity);
            JSONObject activityProperties = new JSONObject();
            if (!TextUtils.isEmpty(activityRef)) {
                activityProperties.put("#referrer", activityRef);
            }
            activityProperties.put("#url", activityUrl);
            // elapsedRealtime does not follow wall-clock changes, so the duration measured on
            // pause is not skewed when the clock is adjusted.
            activityProperties.put("key_page_start_time", SystemClock.elapsedRealtime());
            pendingPages.put(LifecycleManager.hash(activity), activityProperties);
            // This is updated after the entry is built, so this page keeps the previous page as
            // its referrer, and the next resumed activity gets this URL.
            ReferrerHolder.mReferrerScreenUrl = activityUrl;
            trackScreenView(activityUrl, activity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    public void onActivityPaused(Activity activity) {
        try {
            String hash = LifecycleManager.hash(activity);
            JSONObject pending = pendingPages.remove(hash);
            // No entry means no matching resume was recorded, so no leave event is sent.
            if (pending == null) return;
            trackScreenDuration(pending, activity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    public void onActivityStopped(Activity activity) {
    }
    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    public static void trackScreenDuration(JSONObject activityProperties, Activity activity) throws JSONException {
        AnalyseManager analyseManager = AnalyseManager.getInstance();
        // Ignored activity classes are checked first. For them, and when screen-view tracking is
        // off, nothing is sent, and the removed entry is simply discarded.
        if (analyseManager.isAutoTrackAppViewScreenIgnored(activity.getClass())) return;
        if (analyseManager.isAutoTrackEventType(EmAnalytics.AutoTrackEventType.TRACK_SCREEN_VIEW)) {
            long startTime = activityProperties.optLong("key_page_start_time");
            // The internal start-time key is removed so it is not sent with the leave event.
            activityProperties.remove("key_page_start_time");
            Float duration = DurationCalculator.elapsedSeconds(startTime, SystemClock.elapsedRealtime());
            // Visits shorter than 0.05 seconds are dropped without an event.
            if (duration < 0.05f) {
                return;
            }
            // The URL is read again from the activity at pause time and replaces the one stored on
            // resume.
            activityProperties.put("#url", ActivityPropertyProvider.getPageUrl(activity));
            activityProperties.put("#duration", duration);
            activityProperties.put("#screen_name", activity.getClass().getCanonicalName());
            ScreenInfoHelper.putScreenInfo(activityProperties, activity);
            FragmentRegistry.sendPageLeave(activity, activityProperties);
        }
    }

    public static void trackScreenView(String screenUrl, Activity activity) throws JSONException {
        AnalyseManager analyseManager = AnalyseManager.getInstance();
        if (!analyseManager.isAutoTrackAppViewScreenIgnored(activity.getClass())
                && analyseManager.isAutoTrackEventType(EmAnalytics.AutoTrackEventType.TRACK_SCREEN_VIEW)) {
            JSONObject properties = new JSONObject();
            properties.put("#url", screenUrl);
            properties.put("#screen_name", activity.getClass().getCanonicalName());
            ScreenInfoHelper.putScreenInfo(properties, activity);
            FragmentRegistry.sendPageView(activity, screenUrl, properties);
        }
        // These lines run even when the view event was skipped, so ScreenUrlHolder follows every
        // resumed activity, and the previous current URL becomes the referrer.
        ScreenUrlHolder.referrer = ScreenUrlHolder.currentUrl;
        ScreenUrlHolder.currentUrl = screenUrl;
    }

    public static final class SingletonHolder {
        public static final ScreenTrackingCallback INSTANCE = new ScreenTrackingCallback();
    }
}

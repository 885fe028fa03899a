/*
 * Sends automatic page-view and page-leave events for fragments and other screen objects through
 * AnalyseManager.trackInternal. trackFragmentStart records a start snapshot in pendingPages under
 * the fragment's hashCode; trackPageLeaveEvent takes properties of that shape, turns the stored
 * start time into #duration and sends #app_page_leave. Page views go through sendPageView, which
 * shifts the shared ScreenUrlHolder current URL into its referrer, while fragment starts keep a
 * separate referrer chain in ReferrerHolder. Both send methods do nothing while analytics is
 * disabled.
 */
package ai.solsavia.code;

import ai.solsavia.analyse.EmAnalytics;
import ai.solsavia.analyse.ScreenAutoTracker;
import ai.solsavia.analyse.core.AnalyseManager;
import ai.solsavia.common.log.DevLogKt;
import ai.solsavia.common.log.SLogKt;

import android.os.SystemClock;
import android.text.TextUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentRegistry {

    public static final String TAG = TagUtils.buildTag(FragmentRegistry.class, new StringBuilder(), ": ");
    /**
     * Start snapshots are keyed by the object's hashCode, so objects with equal hash codes share
     * one slot and a later start replaces an earlier one. The concurrent map allows access from
     * several threads.
     */
    public static final Map<Integer, JSONObject> pendingPages = new ConcurrentHashMap<>();

    public static void trackFragmentViewScreen(Object fragment) {
        try {
            // Skips classes excluded from screen tracking, and skips every object when screen-view
            // auto-tracking is off.
            if (AnalyseManager.getInstance().isAutoTrackAppViewScreenIgnored(fragment.getClass())
                    || !AnalyseManager.getInstance().isAutoTrackEventType(EmAnalytics.AutoTrackEventType.TRACK_SCREEN_VIEW)) {
                SLogKt.sLogD(TAG + "trackFragmentViewScreen fragment class ignored, return " + fragment);
                return;
            }
            // No activity is passed, so the page info looks up the fragment's host activity
            // itself.
            JSONObject properties = ActivityPropertyProvider.getFragmentPageInfo(null, fragment);
            String pageUrl = ActivityPropertyProvider.getPageUrl(fragment);
            sendPageView(fragment, pageUrl, properties);
        } catch (Exception e) {
            ErrorReporter.report(new StringBuilder(), TAG, "trackFragmentViewScreen failed: ", e);
        }
    }

    public static void trackPageLeaveEvent(Object target, JSONObject properties) {
        try {
            // The start-time key is removed from the caller's object so it is not sent as an event
            // property; if it is absent, optLong yields 0 as the start time.
            long startTimestamp = properties.optLong("key_page_start_time");
            properties.remove("key_page_start_time");
            Float duration = DurationCalculator.elapsedSeconds(startTimestamp, SystemClock.elapsedRealtime());
            // Visits shorter than 0.05 produce no leave event at all.
            if (duration < 0.05F) {
                return;
            }
            properties.put("#duration", duration);
            sendPageLeave(target, properties);
        } catch (Exception e) {
            ErrorReporter.report(new StringBuilder(), TAG, "trackPageLeaveEvent failed: ", e);
        }
    }

    /**
     * Tracker properties that pass the filter are copied over the given ones, so they win on
     * shared keys, with nested arrays and objects deep-converted.
     */
    public static void sendPageLeave(Object target, JSONObject properties) throws JSONException {
        if (!AnalyseManager.getInstance().isEnabled()) {
            return;
        }

        if (target instanceof ScreenAutoTracker) {
            ScreenAutoTracker screenAutoTracker = (ScreenAutoTracker) target;
            JSONObject otherProperties = screenAutoTracker.getTrackProperties();
            if (otherProperties != null) {
                if (JsonValidator.filterProperties(otherProperties, "#", null)) {
                    JsonMerger.copyConverted(otherProperties, properties, null);
                } else {
                    SLogKt.sLogW(TAG + "track page leave event invalid properties: " + otherProperties);
                }
            }
        }

        AnalyseManager.getInstance().trackInternal("#app_page_leave", properties);
    }

    /**
     * Records the start time, URL, referrer and page info for a later leave event. The referrer is
     * read before ReferrerHolder.mReferrerScreenUrl is set to this page, so the next fragment gets this page as
     * its referrer.
     */
    public static void trackFragmentStart(Object fragment) {
        try {
            JSONObject properties = new JSONObject();
            // elapsedRealtime is the same clock trackPageLeaveEvent reads, so the later duration
            // is unaffected by wall-clock changes.
            properties.put("key_page_start_time", SystemClock.elapsedRealtime());

            String pageUrl = ActivityPropertyProvider.getPageUrl(fragment);
            properties.put("#url", pageUrl);

            String referrer = ReferrerHolder.mReferrerScreenUrl;
            if (!TextUtils.isEmpty(referrer)) {
                properties.put("#referrer", referrer);
            }

            // Page info is merged after #url and #referrer, so its keys overwrite those of the
            // same name.
            JSONObject pageInfos = ActivityPropertyProvider.getFragmentPageInfo(null, fragment);
            JsonMerger.mergeInto(pageInfos, properties);

            pendingPages.put(fragment.hashCode(), properties);
            ReferrerHolder.mReferrerScreenUrl = pageUrl;
        } catch (JSONException e) {
            DevLogKt.logW(TAG + "trackFragmentStart failed: " + e);
        }
    }

    /**
     * Order matters: the old current URL becomes the referrer before screenUrl replaces it, so
     * views of A then B send B with #referrer A. Caller properties are copied after #url, and
     * tracker properties after those, so later sources override earlier ones on the same key.
     */
    public static void sendPageView(Object target, String screenUrl, JSONObject properties) throws JSONException {
        if (!AnalyseManager.getInstance().isEnabled()) {
            return;
        }

        JSONObject timelineEventProperties = new JSONObject();
        ScreenUrlHolder.referrer = ScreenUrlHolder.currentUrl;
        ScreenUrlHolder.currentUrl = screenUrl;

        if (!TextUtils.isEmpty(ScreenUrlHolder.referrer)) {
            timelineEventProperties.put("#referrer", ScreenUrlHolder.referrer);
        }

        timelineEventProperties.put("#url", ScreenUrlHolder.currentUrl);
        JsonMerger.copyConverted(properties, timelineEventProperties, null);

        if (target instanceof ScreenAutoTracker) {
            ScreenAutoTracker autoTrackFragment = (ScreenAutoTracker) target;
            JSONObject otherProperties = autoTrackFragment.getTrackProperties();
            if (otherProperties != null) {

                if (JsonValidator.filterProperties(otherProperties, "#", null)) {
                    JsonMerger.copyConverted(otherProperties, timelineEventProperties, null);
                } else {
                    SLogKt.sLogW(TAG + "The properties contains invalid key or value: " + otherProperties);
                }
            }
        }

        AnalyseManager.getInstance().trackInternal("#app_page_view", timelineEventProperties);
    }
}

/*
 * Measures fragment page views. It records a start snapshot when a trackable fragment becomes
 * shown and reports a page-leave event when it is hidden, made invisible or paused. Snapshots are
 * kept in a map keyed by the fragment's hashCode. A leave removes the matching snapshot and
 * reports only if one existed, so each start yields at most one leave report. Visibility decisions
 * come from FragmentValidator. The static ReferrerHolder URL links each started page to the page
 * started before it.
 */
package ai.solsavia.code;

import ai.solsavia.analyse.EmAnalytics;
import ai.solsavia.analyse.core.AnalyseManager;
import ai.solsavia.common.log.DevLogKt;
import ai.solsavia.common.log.SLogKt;

import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentPageTracker implements FragmentLifecycleListener {
    public static final String TAG = TagUtils.buildTag(FragmentPageTracker.class, new StringBuilder(), ": ");
    /**
     * A second start for the same fragment overwrites its earlier snapshot, so only the latest
     * start time is kept.
     */
    public final Map<Integer, JSONObject> pageStartTimes = new ConcurrentHashMap<>();

    @Override
    public void onViewCreated(Object fragment, View view, Bundle savedInstanceState) {
        //ignore
    }

    @Override
    public void onCreated(Object fragment) {
        //ignore
    }

    @Override
    public void onResumed(Object fragment) {
        // A resumed fragment is recorded only if it is actually shown, for example not hidden
        // inside its parent.
        if (FragmentValidator.isTrackable(fragment) && FragmentValidator.isShown(fragment)) {
            trackPageStart(fragment);
        }
    }

    @Override
    public void onPaused(Object fragment) {
        try {
            int hashCode = fragment.hashCode();
            // Only fragments still holding a start snapshot are reported on pause; those already
            // left through a hide have none.
            if(pageStartTimes.containsKey(hashCode)) {
                //尚未上报离开的页面在此补报
                trackPageLeave(fragment);
            }
        } catch (Exception e) {
            ErrorReporter.report(new StringBuilder(), TAG, "fragment onPause failed: ", e);
        }
    }

    @Override
    public void onHiddenChanged(Object fragment, boolean hidden) {
        // Shown starts a page and anything else ends it; ending does nothing when no start
        // snapshot is pending.
        if (FragmentValidator.isTrackable(fragment)) {
            if (FragmentValidator.isShown(fragment)) {
                trackPageStart(fragment);
            } else {
                trackPageLeave(fragment);
            }
        }
    }

    @Override
    public void onVisibilityChanged(Object fragment, boolean isVisible) {
        if (FragmentValidator.isTrackable(fragment)) {
            if (FragmentValidator.isShown(fragment)) {
                trackPageStart(fragment);
            } else {
                trackPageLeave(fragment);
            }
        }
    }

    @Override
    public void onDestroyed(Object fragment) {
        //ignore
    }

    public final void trackPageStart(Object fragment) {
        try {
            JSONObject properties = new JSONObject();
            // elapsedRealtime is monotonic and unaffected by wall-clock changes, so the start time
            // stays comparable at leave time.
            properties.put("key_page_start_time", SystemClock.elapsedRealtime());

            // referrer
            String pageUrl = ActivityPropertyProvider.getPageUrl(fragment);
            properties.put("#url", pageUrl);
            // Holds the URL of the previously started page, shared by every tracked fragment.
            String referrer = ReferrerHolder.mReferrerScreenUrl;
            if (!TextUtils.isEmpty(referrer)) {
                properties.put("#referrer", referrer);
            }

            JSONObject fragmentProperties = ActivityPropertyProvider.getFragmentPageInfo(null, fragment);
            JsonMerger.mergeInto(fragmentProperties, properties);
            // The snapshot is stored only after all properties are built; a JSONException before
            // this leaves no snapshot, so no leave is reported.
            pageStartTimes.put(fragment.hashCode(), properties);//按照fragment-hashcode匹配

            // Updated after the snapshot, so this page keeps the previous page as its referrer and
            // the next page gets this page's URL.
            ReferrerHolder.mReferrerScreenUrl = pageUrl;
        } catch (JSONException e) {
            DevLogKt.logW(TAG + "trackFragmentStart failed: " + e);
        }
    }

    public final void trackPageLeave(Object fragment) {
        try {
            int hashCode = fragment.hashCode();
            // The snapshot is removed before the ignore checks, so an ignored fragment or a
            // disabled screen-view type still clears its pending entry.
            JSONObject startProps = pageStartTimes.remove(hashCode);
            if (AnalyseManager.getInstance().isAutoTrackAppViewScreenIgnored(fragment.getClass())) {
                SLogKt.sLogD(TAG + "trackPageLeave fragment class ignored,return " + fragment);
                return;
            }
            if (!AnalyseManager.getInstance().isAutoTrackEventType(EmAnalytics.AutoTrackEventType.TRACK_SCREEN_VIEW)) {
                SLogKt.sLogD(TAG + "AutoTrackEventType TRACK_SCREEN_VIEW ignored, return: " + fragment);
                return;
            }
            // Without a pending start (its leave was already reported on pause) nothing is sent.
            if (startProps == null) {
                return;
            }
            // Start time and referrer come from the start snapshot, while page info and URL are
            // read again at leave time.
            long startTime = startProps.optLong("key_page_start_time");
            String referrer = startProps.optString("#referrer");
            JSONObject properties = ActivityPropertyProvider.getFragmentPageInfo(null, fragment);
            properties.put("key_page_start_time", startTime);
            properties.put("#url", ActivityPropertyProvider.getPageUrl(fragment));
            if (!TextUtils.isEmpty(referrer)) {
                properties.put("#referrer", referrer);
            }
            FragmentRegistry.trackPageLeaveEvent(fragment, properties);
        } catch (Exception e) {
            ErrorReporter.report(new StringBuilder(), TAG, "trackAppPageLeave failed: ", e);
        }
    }
}

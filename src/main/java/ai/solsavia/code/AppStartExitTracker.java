/*
 * Turns SessionTracker's foreground and background notifications into #app_start and #app_exit
 * events. register adds the singleton to SessionTracker's listener list. Each onSessionChanged
 * call first checks that lifecycle auto-tracking is enabled, then builds properties and passes
 * them to AnalyseManager.trackInternal. The backgroundTimer set on exit is what the next start
 * reads to compute #background_duration, so exit and start share that field.
 */
package ai.solsavia.code;

import ai.solsavia.analyse.EmAnalytics;
import ai.solsavia.analyse.core.AnalyseManager;
import ai.solsavia.common.log.SLogKt;

import android.os.SystemClock;
import android.text.TextUtils;

import org.json.JSONObject;

public class AppStartExitTracker implements SessionTracker.SessionListener {

    public static final String TAG = TagUtils.buildTag(AppStartExitTracker.class, new StringBuilder(), ": ");

    public static AppStartExitTracker getInstance() {
        return AppStartExitTracker.AppLifecycleHolder.instance;
    }

    /**
     * Holder idiom: the instance is created the first time getInstance touches this class.
     */
    public static final class AppLifecycleHolder {
        public static final AppStartExitTracker instance = new AppStartExitTracker();
    }

    public AdjustTimestamp backgroundTimer;

    @Override
    public void onSessionChanged(String sessionId, boolean isStart, boolean windowFocus, long foregroundDuration) {
        if (isStart) {
            if (!AnalyseManager.getInstance().isAutoTrackEventType(EmAnalytics.AutoTrackEventType.TRACK_LIFECYCLE)) {
                SLogKt.sLogD(TAG +"track AppStart ignored, return");
                return;
            }

            JSONObject properties = new JSONObject();
            try {
                // 如果是从后台切换到前台，计算并添加后台时长
                if (backgroundTimer != null) {
                    // Example: a timer started at 10,000 ms with the current time at 25,500 ms
                    // gives 15,500 ms. toSeconds turns this into a Float, which is added only when
                    // positive.
                    long backgroundDuration = SystemClock.elapsedRealtime() - backgroundTimer.startTime;
                    Float result = DurationCalculator.toSeconds(backgroundDuration);
                    if (result > 0) {
                        properties.put("#background_duration", result);
                    }
                }
                // This property simply mirrors the windowFocus flag passed through by
                // SessionTracker.
                properties.put("#resume_from_background", windowFocus ? 1 : 0);
                String startReason = StartReasonProvider.getIntentData();
                if (!TextUtils.isEmpty(startReason)) {
                    properties.put("#start_reason", startReason);
                }
            } catch (Throwable ignore) {
            }
            // The event is still sent if building properties failed part-way, carrying whatever
            // keys were already added.
            AnalyseManager.getInstance().trackInternal("#app_start", properties);
            return;
        }

        if (!AnalyseManager.getInstance().isAutoTrackEventType(EmAnalytics.AutoTrackEventType.TRACK_LIFECYCLE)) {
            SLogKt.sLogD(TAG +"track AppEnd ignored, return");
            return;
        }

        // The timer is set only when tracking is enabled. If the check fails at exit, the previous
        // timer (or null) is left for the next start.
        backgroundTimer = new AdjustTimestamp();

        JSONObject properties = new JSONObject();
        try {
            Float result = DurationCalculator.toSeconds(foregroundDuration);
            if (result > 0) {
                properties.put("#duration", result);
            }
        } catch (Throwable ignore){
        }
        AnalyseManager.getInstance().trackInternal("#app_exit", properties);
        // Exit is the only path here that calls flush after tracking.
        AnalyseManager.getInstance().flush();
    }

    public void register() {
        // Each call appends again, so registering twice would deliver every change twice.
        SessionTracker.SessionTrackerHolder.instance.listeners.add(this);
    }
}

/*
 * Turns uncaught crashes into analytics events. install adds this object to the shared crash
 * source's callback list and, on the first install, makes that source the process-wide default
 * uncaught exception handler while keeping the earlier handler. When a crash message arrives,
 * onAppCrash records a crash event and an exit event and flushes them, but only while crash
 * auto-tracking is enabled.
 */
package ai.solsavia.code;

import ai.solsavia.analyse.EmAnalytics;
import ai.solsavia.analyse.core.AnalyseManager;
import ai.solsavia.common.log.DevLogKt;

import android.text.TextUtils;

import org.json.JSONObject;

public class CrashTracker implements CrashSource.CrashCallback {

    @Override
    public void onAppCrash(String errorMsg) {
        // Null or empty messages are dropped before any analytics lookup.
        if (TextUtils.isEmpty(errorMsg)) {
            return;
        }

        // 是否需要接收#app_crash事件
        boolean shouldTrackCrash = AnalyseManager.getInstance().isAutoTrackEventType(EmAnalytics.AutoTrackEventType.TRACK_CRASH);
        DevLogKt.logD(TAG + "handleAppCrash shouldTrackCrash: " + shouldTrackCrash);
        if (!shouldTrackCrash) {
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("#app_crashed_reason", errorMsg);
            // The crash event is recorded before the exit event, and flush comes last so that it
            // covers both events just queued.
            AnalyseManager.getInstance().trackInternal("#app_crash", jsonObject);
            AnalyseManager.getInstance().trackInternal("#app_exit", null);
            AnalyseManager.getInstance().flush();
        } catch (Exception e) {
            ErrorLogger.appendAndLog(e, new StringBuilder().append(TAG).append("uncaughtException error: "));
        }
    }

    public void install() {
        // 注册当前实例到CrashSource
        CrashSource registry = CrashSource.Holder.instance;
        // The contains check stops repeated install calls from registering this instance twice.
        if (!registry.callbacks.contains(this)) {
            registry.callbacks.add(this);
        }
        // 将CrashSource设为默认异常处理器(如果尚未初始化)
        if (!registry.initialized.get()) {
            try {
                // The earlier handler is stored only when it is not already a CrashSource, so the
                // stored handler never points back at a crash source.
                if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashSource)) {
                    registry.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
                }
                Thread.setDefaultUncaughtExceptionHandler(registry);
            } catch (Exception e) {
                ErrorLogger.appendAndLog(e, new StringBuilder().append(CrashSource.TAG).append(" init error: "));
            }
            // This flag is set even if the handler swap threw, so the swap is attempted only once.
            registry.initialized.set(true);
        }
    }

    public static final class Holder {
        /**
         * This is a holder-class singleton: the tracker is built the first time Holder is
         * accessed.
         */
        public static final CrashTracker instance = new CrashTracker();
    }

    public static final String TAG = TagUtils.buildTag(CrashTracker.class, new StringBuilder(), ": ");
}

/*
 * Tracks foreground and background transitions reported by LifecycleManager. It keeps a session
 * id, timestamps and the last foreground duration, and passes each transition to the registered
 * SessionListeners. The constructor, run once through SessionTrackerHolder, registers the status
 * listener. A return to foreground after more than sessionTimeoutMs in the background replaces
 * sessionId with a random UUID. sessionId stays null until the first such timeout.
 */
package ai.solsavia.code;

import ai.solsavia.common.LifecycleManager;
import ai.solsavia.common.OnAppStatusChangedListener;
import ai.solsavia.common.log.DevLogKt;

import android.app.Activity;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class SessionTracker {

    public SessionTracker() {
        LifecycleManager.addOnAppStatusChangedListener(new OnAppStatusChangedListener() {
            @Override
            public void onForeground(Activity activity, boolean windowFocus) {
                DevLogKt.logD("q0 onForeground: " + activity);
                // A backgroundStartTime of 0 means no background period is pending, as on the
                // first foreground.
                if (backgroundStartTime > 0) {
                    long elapsed = SystemClock.elapsedRealtime() - backgroundStartTime;
                    // Example: background at 100,000 ms and foreground at 131,000 ms gives 31,000,
                    // which is greater than 30,000, so a new id is generated. Exactly 30,000 keeps
                    // the old id.
                    boolean timeout = elapsed > sessionTimeoutMs;
                    // 新会话
                    if (timeout) {
                        sessionId = UUID.randomUUID().toString();
                    }
                    backgroundStartTime = 0;
                }
                // 避免重复
                if (foregroundStartTime == 0) {
                    foregroundStartTime = SystemClock.elapsedRealtime();
                }
                notifyListeners(true, windowFocus);
            }

            @Override
            public void onBackground(Activity activity, boolean windowFocus) {
                DevLogKt.logD("q0 onBackground: " + activity);
                backgroundStartTime = SystemClock.elapsedRealtime();
                // This is computed before foregroundStartTime is cleared, because it needs that
                // start value.
                lastForegroundDuration = backgroundStartTime - foregroundStartTime;
                foregroundStartTime = 0;
                notifyListeners(false, windowFocus);
            }
        });
    }
    public String sessionId;
    public long backgroundStartTime = 0;
    public long foregroundStartTime = 0;
    public long sessionTimeoutMs = 30 * 1000; // 后台超过30秒视为新会话

    public long lastForegroundDuration = 0;

    public interface SessionListener {
        void onSessionChanged(String sessionId, boolean isStart, boolean windowFocus, long foregroundDuration);
    }

    /**
     * A listener added here, as AppStartExitTracker.register does, is called for every transition
     * in insertion order.
     */
    public final List<SessionListener> listeners = new ArrayList<>();

    public void notifyListeners(boolean isStart, boolean windowFocus) {
        for (SessionListener listener : listeners) {
            if (listener != null) {
                // Every call passes lastForegroundDuration. On a foreground call it still holds
                // the previous period's value.
                listener.onSessionChanged(sessionId, isStart, windowFocus, lastForegroundDuration);
            }
        }
    }

    public static final class SessionTrackerHolder {
        public static final SessionTracker instance = new SessionTracker();
    }
}

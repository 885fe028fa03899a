/*
 * Holds analytics settings as public fields and reports whether an auto-track event type is
 * enabled by checking its bit value against autoTrackMask.
 */
package ai.solsavia.code;

import ai.solsavia.analyse.EmAnalytics;

/**
 * 埋点配置
 */
public class AnalyseConfig {
    public String sessionId;
    public int eventType;
    public long autoTrackMask;
    public String name;
    public int flags;
    public int priority;
    public int retryCount;
    public int status;
    public int debugMode;
    public int sessionTimeoutSeconds;
    public int autoTrackMode;
    public int flushBulkSize;
    public int flushIntervalSeconds;
    public String rawConfig;

    public boolean isAutoTrackEnabled(EmAnalytics.AutoTrackEventType eventType)
    {
        boolean isAutoTrack = false;
        if(eventType != null && eventType.value() > 0)
        {
            if(autoTrackMask <= 0)
            {
                return false;
            }
            long trackType = eventType.value();
            // Every bit of the type must be set in the mask: mask 6 with value 2 gives 6 & 2 = 2,
            // so it is enabled, while value 1 gives 0 and is not. A null type, a non-positive
            // value or a non-positive mask all yield false.
            if((autoTrackMask & trackType ) == trackType)
            {
                isAutoTrack = true;
            }
        }
        return isAutoTrack;
    }
}

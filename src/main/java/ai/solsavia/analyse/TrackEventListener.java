package ai.solsavia.analyse;

import org.json.JSONObject;

/**
 * Sees every event before it is saved. EventReporter.notifyTrackListener passes the auto-track kind
 * of the event (TRACK_NONE for custom events), its name and a filtered copy of its properties.
 */
public interface TrackEventListener {

    /**
     * @return true to keep the event, false to drop it
     */
    boolean onTrackEvent(EmAnalytics.AutoTrackEventType eventType, String eventName, JSONObject properties);
}

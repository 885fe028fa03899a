package ai.solsavia.analyse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implemented by an Activity or Fragment that supplies its own page url and extra page-view
 * properties. ActivityPropertyProvider prefers getScreenUrl() over @AutoTrackAppViewScreenUrl.
 */
public interface ScreenAutoTracker {

    /**
     * @return the "#url" of this page; null falls back to the class name
     */
    String getScreenUrl();

    /**
     * @return extra properties merged into page events; may be null
     */
    JSONObject getTrackProperties() throws JSONException;
}

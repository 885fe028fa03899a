/*
 * Receives event data from web pages. track is exposed to JavaScript, logs the string and hands it
 * to TaskExecutor.executor, where trackFromH5 saves each JSON object through EventReporter.
 */
package ai.solsavia.analyse.core;

import ai.solsavia.code.TaskExecutor;
import ai.solsavia.code.ErrorLogger;
import ai.solsavia.code.EventReporter;
import ai.solsavia.common.log.DevLogKt;

import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsInterface {
    private static final String TAG = JsInterface.class.getSimpleName() + ": ";

    private static void trackFromH5(String eventInfo) {
        if (TextUtils.isEmpty(eventInfo)) {
            return;
        }

        try {
            // Input must be a JSON array of objects. A bad element ends the loop there, so earlier
            // elements remain saved, later ones are dropped, and the error is logged.
            JSONArray jsonArray = new JSONArray(eventInfo);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                EventReporter.SingletonHolder.INSTANCE.saveHtmlEvent(jsonObject);
            }
        } catch (Exception e) {
            ErrorLogger.appendAndLog(e, new StringBuilder().append(TAG).append("Exception occurred when track data from H5: "));
        }
    }

    @JavascriptInterface
    public void track(final String eventInfo) {
        if (TextUtils.isEmpty(eventInfo)) {
            return;
        }
        DevLogKt.logD(TAG + "track event: " + eventInfo);
        TaskExecutor.executor.execute(() -> trackFromH5(eventInfo));
    }
}

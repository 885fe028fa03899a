/*
 * Routes conversion data to a handler picked by an integer code, where 1 and 2 each select one
 * object and any other code does nothing. dispatchMapData wraps the attribution map in a new task
 * and runs it, while syncConversionData logs the payload and hands it, as a plain Object, to a
 * newly built value callback.
 */
package ai.solsavia.code;

import ai.solsavia.common.log.DevLogKt;

import java.util.Map;

public class ConversionSyncDispatcher {

    public static void dispatchMapData(int dispatchType, final Map<String, Object> attributionData) {
        ConversionTask conversionTask = null;
        // Codes other than 1 and 2 leave the task null, so the call returns without running
        // anything.
        switch (dispatchType) {
            case 1:
                conversionTask = new MappedConversionTask(attributionData);
                break;
            case 2:
                conversionTask = new SessionConversionTask(attributionData);
                break;
        }

        if (conversionTask != null) {
            conversionTask.execute();
        }
    }

    public static void syncConversionData(int conversionType, Object conversionData) {
        DevLogKt.logD(TAG + "syncConversionData:" + conversionType + "\n" + "data: " + conversionData);
        ValueCallback callback = null;
        // Uses the same 1/2 mapping as dispatchMapData, but selects a callback instead of a task.
        switch (conversionType) {
            case 1:
                callback = new AdjustAttributionHandler();
                break;
            case 2:
                callback = new AppsFlyerConversionListener();
                break;
        }

        if (callback != null) {
            callback.onValue(conversionData);
        }
    }

    /**
     * Log prefix; messages are appended straight after it.
     */
    public static final String TAG = TagUtils.buildTag(ConversionSyncDispatcher.class, new StringBuilder(), ": ");
}

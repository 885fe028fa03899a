/*
 * Turns tracked events into stored records and uploads stored batches. The two save paths, native
 * and HTML, follow the same steps: add a measured duration, offer the event to the app's track
 * listener unless it is a user operation event, attach active campaign IDs, normalize property
 * types and pass the record to CoreSettings for storage. A listener that returns false drops the
 * event. reportEvents is the upload side: it wraps a JSON array of events in the base request
 * fields, gzips it and posts it to the configured server.
 */
package ai.solsavia.code;

import ai.solsavia.analyse.EmAnalytics;
import ai.solsavia.analyse.TrackEventListener;
import ai.solsavia.analyse.core.AnalyseManager;
import ai.solsavia.analyse.core.RequestBuilder;
import ai.solsavia.analyse.core.SdkInitializer;
import ai.solsavia.analyse.core.db.CampaignManager;
import ai.solsavia.common.DeviceIdsManager;
import ai.solsavia.common.log.DevLogKt;
import ai.solsavia.common.log.SLogKt;
import ai.solsavia.common.utils.AppUtils;
import ai.solsavia.common.utils.ContextUtils;
import ai.solsavia.common.utils.Gzip;
import ai.solsavia.common.utils.http.BaseRequest;
import ai.solsavia.common.utils.http.HttpResponse;

import android.app.Application;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Save Events & report Events
 */
public class EventReporter {
    public static final String TAG = TagUtils.buildTag(EventReporter.class, new StringBuilder(), ": ");

    /**
     * Returns at once; the save runs on the shared executor, with the arguments reordered to
     * saveEvent's (properties, eventName) order.
     */
    public void saveEventAsync(String eventName, JSONObject properties) {
        // 在后台线程保存事件
        TaskExecutor.executor.execute(() -> {
            saveEvent(properties, eventName);
        });
    }

    public final void saveEvent(JSONObject properties, String eventName) {
        try {
            // 为事件设置默认值，防止空指针异常
            if (properties == null) {
                properties = new JSONObject();
            }

            // The duration is added before the listener runs, so the listener also sees
            // "#duration".
            attachEventDuration(eventName, properties);
            TrackEvent eventRecord = new TrackEvent(eventName);
            boolean returnValue = true;
            // User operation events skip the listener and so cannot be dropped by it; any other
            // event can be.
            if (ReservedKeys.userOperationKeys.contains(eventName)) {
                eventRecord.props = properties;
            } else {
                returnValue = notifyTrackListener(eventName, properties);
            }
            if (!returnValue) {
                SLogKt.sLogW(TAG + "saveEvent return, onTrackEvent return false");
                return;
            }
            // Campaign IDs are attached only after the listener has approved the event, so the
            // listener never sees "#push_cids".
            attachValidCampaigns(eventName, properties);
            JsonMerger.normalizeTypes(properties);
            eventRecord.props = properties;
            CoreSettings.SingletonHolder.INSTANCE.saveEvent(eventRecord);
        } catch (Exception e) {
            e.printStackTrace();
            ErrorLogger.appendAndLog(e, new StringBuilder().append(TAG).append("save event `").append(eventName).append("` failed: "));
        }
    }

    /**
     * Returns the listener's answer only when a listener is registered and the event name maps to
     * an auto-track type. With no listener, a name that does not map, or an exception, it returns
     * true and the event is kept.
     */
    public final boolean notifyTrackListener(String eventName, JSONObject properties) {
        try {
            AnalyseManager analyseManager = AnalyseManager.getInstance();
            TrackEventListener trackEventListener = analyseManager.getTrackEventListener();
            if (trackEventListener != null) {
                EmAnalytics.AutoTrackEventType eventType = EmAnalytics.AutoTrackEventType.autoTrackEventTypeFromEventName(eventName);
                if (eventType != null) {
                    return trackEventListener.onTrackEvent(eventType, eventName, new FilteredJSONObject(properties));
                }
            }
        } catch (Exception e) {
            SLogKt.sLogW(TAG + "obtainTrackEventProperties get trackEvent property failed, eventName: " + eventName + ", " + e.getMessage());
        }
        return true;
    }

    /**
     * Returns false without sending when the array is empty or the app key is empty. Otherwise it
     * returns true once any HTTP response arrives, whatever its code, and false on a null response
     * or an exception while sending.
     */
    public boolean reportEvents(JSONArray events) throws PackageManager.NameNotFoundException, JSONException {
        if (events.length() == 0) {
            DevLogKt.logD(TAG + "report events return: events is null");
            return false;
        }
        if (TextUtils.isEmpty(DeviceIdStore.appKey)) {
            SLogKt.sLogD(TAG + "report events blocked: AppKey is empty");
            return false;
        }
        Application application = ContextUtils.getApplication();
        // If device IDs are not ready, the thread blocks for at most one second waiting for them,
        // then continues either way, so the body may be built before the IDs are prepared.
        if (!DeviceIdsManager.isReady()) {
            CountDownLatch countDownLatch = new CountDownLatch(1);
            DeviceIdsManager.prepareIds(application, () -> {
                countDownLatch.countDown();
                return null;
            });
            try {
                countDownLatch.await(1L, TimeUnit.SECONDS);
            } catch (Throwable t) {
            }
        }
        JSONObject body = RequestBuilder.buildBaseRequestFields();
        body.put("events", events);
        // Logs the whole batch indented by four spaces, which formats every event on each upload.
        SLogKt.sLogI(TAG + "reportEvents: " + events.toString(4));
        boolean result = false;
        if (body.length() == 0) {
            // 空的请求直接忽略
            SLogKt.sLogI(RequestBuilder.logTag + "track event failed: body is null");
        } else {
            try {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                headers.put("Content-Encoding", "gzip");
                // The JSON is encoded as UTF-8 and gzipped, to match the Content-Encoding header
                // set above.
                byte[] gzipBody = Gzip.inGzip(body.toString().getBytes(StandardCharsets.UTF_8));
                StringBuilder urlBuilder = new StringBuilder();
                // The server base comes from a manifest meta-data key, with a fixed default when
                // that key is absent or empty; "/e" is then appended as the path.
                String serverUrl = AppUtils.getMetaData(ContextUtils.getApplication(), "ai.solsavia.sdk.SERVER_URL");
                if (TextUtils.isEmpty(serverUrl)) {
                    serverUrl = "https://events.example";
                }
                HttpResponse response = BaseRequest.postWithException(urlBuilder.append(serverUrl)
                        .append("/e").toString(), headers, gzipBody);
                if (response == null) {
                    SLogKt.sLogI(RequestBuilder.logTag + "track event error: response is null");
                } else {
                    int code = response.getCode();
                    SLogKt.sLogD(RequestBuilder.logTag
                            + "track event response code: " + code);
                    // Any code of 200 or above, error codes included, is passed to
                    // handleTrackResponse.
                    if (code >= 200) {
                        RequestBuilder.handleTrackResponse(response);
                    }
                    result = true;
                }
            } catch (Exception e) {
                SLogKt.sLogW(RequestBuilder.logTag
                        + "track event error, Exception occurred while sending message to Server: " + e.getMessage());
            }
        }
        return result;
    }

    /**
     * Saves an event that comes from web content, where the input carries the event name under
     * "eid" and its properties under "props"; null or empty input is ignored.
     */
    public void saveHtmlEvent(JSONObject properties) {
        if (properties == null || properties.length() == 0) {
            return;
        }
        try {
            // A missing "eid" gives an empty-string name, which still goes through the duration,
            // listener and campaign steps.
            String eventName = properties.optString("eid");
            JSONObject eventProps = properties.optJSONObject("props");
            if (eventProps == null) {
                eventProps = new JSONObject();
            }
            attachEventDuration(eventName, eventProps);
            boolean isReservedUserEvent = ReservedKeys.userOperationKeys.contains(eventName);
            boolean returnValue = true;
            if (isReservedUserEvent) {
                // 用户行为事件不回调监听器
            } else {
                returnValue = notifyTrackListener(eventName, eventProps);
            }
            if (!returnValue) {
                SLogKt.sLogW(TAG + "saveEvent return, onTrackEvent return false");
                return;
            }
            attachValidCampaigns(eventName, eventProps);
            JsonMerger.normalizeTypes(eventProps);
            // The normalized props are written back into the outer object, and the whole object,
            // not just props, becomes the stored record.
            properties.put("props", eventProps);
            TrackEvent eventRecord = new TrackEvent(properties);
            CoreSettings.SingletonHolder.INSTANCE.saveEvent(eventRecord);
        } catch (Exception e) {
            ErrorLogger.appendAndLog(e, new StringBuilder().append(TAG).append("saveHtmlEvent failed: "));
        }
    }

    /**
     * Returns false until SdkInitializer.applyConfig has stored a config; after that the config
     * decides, and each disabled type is logged.
     */
    public static boolean isAutoTrackEventTypeEnabled(EmAnalytics.AutoTrackEventType eventType) {
        AnalyseConfig config = SdkInitializer.SingletonHolder.INSTANCE.config;
        if (config == null) {
            return false;
        }
        boolean enabled = config.isAutoTrackEnabled(eventType);
        if (!enabled) {
            SLogKt.sLogD(TAG + "AutoTrackEventType ignored: " + eventType.name());
        }
        return enabled;
    }

    /**
     * Reserved event names get no campaign IDs. Otherwise each valid campaign ID is added as a
     * string, so IDs 12 and 34 become ["12","34"] under "#push_cids"; a null or empty list adds
     * nothing.
     */
    public final void attachValidCampaigns(String eventName, JSONObject properties) {
        if (ReservedKeys.reservedEventKeys.contains(eventName)) {
            return;
        }
        List<Long> validCampaigns = CampaignManager.getInstance().getValidCampaigns();
        if (validCampaigns == null || validCampaigns.isEmpty()) {
            return;
        }
        try {
            JSONArray campaignIds = new JSONArray();
            for (Long campaignId : validCampaigns) {
                campaignIds.put(String.valueOf(campaignId));
            }
            properties.put("#push_cids", campaignIds);
        } catch (JSONException e) {
            DevLogKt.logW(TAG + " track event:" + eventName + " add campaign id failed: " + e.getMessage());
        }
    }

    /**
     * Adds "#duration" in seconds only when the manager reports a positive elapsed time and its
     * conversion to seconds is also positive; otherwise the properties are left unchanged.
     */
    public final void attachEventDuration(String eventName, JSONObject properties) throws JSONException {
        AnalyseManager analyseManager = AnalyseManager.getInstance();
        long durationMillis = analyseManager.obtainEventDur(eventName);
        if (durationMillis > 0) {
            Float duration = DurationCalculator.toSeconds(durationMillis);
            if (duration > 0) {
                properties.put("#duration", duration);
            }
        }
    }

    public static final class SingletonHolder {
        public static final EventReporter INSTANCE = new EventReporter();
    }
}

/*
 * Builds and sends the SDK's init request and turns server replies into configuration.
 * buildBaseRequestFields collects device, session and app fields into one JSONObject.
 * sendInitRequest adds the given app key and stored cdid, gzips the JSON, POSTs it to the
 * configured server's /init path, and walks the reply through decompression and parseInitResponse.
 * The outcome goes to notifyInitFailed or notifyInitSuccess, which write the result and status
 * onto the SdkInitializer held by an InitCallbackAdapter; on success they also persist the raw
 * config and update the session id in AnalyseManager. handleTrackResponse reads a later session id
 * from event upload replies.
 */
package ai.solsavia.analyse.core;

import ai.solsavia.code.AnalyseConfig;
import ai.solsavia.code.DeviceIdStore;
import ai.solsavia.code.ErrorInfo;
import ai.solsavia.code.ErrorReporter;
import ai.solsavia.code.OrientationDetector;
import ai.solsavia.code.SessionTracker;
import ai.solsavia.common.BaseConstants;
import ai.solsavia.common.DeviceIdsManager;
import ai.solsavia.common.log.DevLogKt;
import ai.solsavia.common.log.SLogKt;
import ai.solsavia.common.utils.AppUtils;
import ai.solsavia.common.utils.ContextUtils;
import ai.solsavia.common.utils.DeviceUtils;
import ai.solsavia.common.utils.Gzip;
import ai.solsavia.common.utils.SPUtils;
import ai.solsavia.common.utils.http.BaseRequest;
import ai.solsavia.common.utils.http.HttpResponse;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationManagerCompat;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestBuilder {
    public static final String logTag = RequestBuilder.class.getSimpleName() + ": ";

    /**
     * Starts from BaseRequest.baseRequestFields and puts appk, rid and session without checks;
     * every later key is put only when its condition holds. JSON and package lookup errors are
     * thrown, and sendInitRequest catches them.
     */
    public static JSONObject buildBaseRequestFields() throws PackageManager.NameNotFoundException, JSONException {
        Application app = ContextUtils.getApplication();
        JSONObject event = BaseRequest.baseRequestFields();
        event.put("appk", DeviceIdStore.appKey);
        event.put("rid", DeviceUtils.createReqId());
        event.put("session", SessionTracker.SessionTrackerHolder.instance.sessionId);
        // sco stays 0, and is not sent, unless the detector exists and is enabled. 0 or 180
        // degrees gives 1, 90 or 270 gives 2, and any other reading, such as 45, leaves it 0.
        int sco = 0;
        OrientationDetector orientationDetector = AnalyseManager.getInstance().getOrientationDetector();
        if (null != orientationDetector) {
            OrientationDetector currentDetector = AnalyseManager.getInstance().getOrientationDetector();
            if (currentDetector.enabled) {
                int orientation = currentDetector.orientation;
                if (orientation == 0 || orientation == 180) {
                    sco = 1; // 1 是竖屏
                } else if (orientation == 90 || orientation == 270) {
                    sco = 2; // 2是横屏
                }
            }
        }

        if (sco != 0) {
            event.put("sco", sco);
        }
        // 设备类型
        event.put("dtype", DeviceUtils.getDeviceType());
        // gaid
        String gaid = DeviceIdsManager.getGaid(app);
        if (!TextUtils.isEmpty(gaid) && !gaid.equals("00000000-0000-0000-0000-000000000000")) {
            event.put("gaid", gaid);
        }
        // 是否禁止谷歌广告跟踪
        if (!DeviceIdsManager.isLimitAdTrackingEnabled(app)) {
            event.put("adtk", 1);
        }

        // 是否打开推送
        boolean notifyEnable = true;
        try {
            notifyEnable = NotificationManagerCompat.from(ContextUtils.getApplication()).areNotificationsEnabled();
        } catch (Throwable ignored) {

        }
        if (notifyEnable) {
            event.put("ntf", 1);
        }

        // 商店类型
        if (AppUtils.isApkInstalled(app, BaseConstants.PKG_GP)) {
            event.put("gp", 1);
        }
        // 通用属性
        JSONObject superProperties = AnalyseManager.getInstance().getSuperProperties();
        if (null != superProperties) {
            event.put("bps", superProperties);
        }

        final String ssid = AnalyseManager.getInstance().getSSID();
        if (!TextUtils.isEmpty(ssid)) {
            event.put("ssid", ssid);
        }

        // Uses the release string by default; on HarmonyOS the HarmonyOS version replaces it, and
        // an empty result leaves osv out.
        String osv = Build.VERSION.RELEASE;
        if (DeviceUtils.isHarmonyOS()) {
            osv = DeviceUtils.getHarmonyOSVersion();
        }

        if (!TextUtils.isEmpty(osv)) {
            event.put("osv", osv);
        }

        return event;
    }

    public static void sendInitRequest(String pKey, SdkInitializer.InitCallback callback) {
        try {
            JSONObject requestFields = buildBaseRequestFields();
            // Overwrites the appk from the base fields with the key passed in, since put replaces
            // an existing value.
            requestFields.put("appk", pKey);
            final String cdid = DeviceIdStore.loadCdid();
            if (!TextUtils.isEmpty(cdid)) {
                requestFields.put("cdid", cdid);
            }

            HashMap<String, String> headers = new HashMap<>();
            headers.put("Content-Type", "application/json");
            headers.put("Content-Encoding", "gzip");
            // The body is the UTF-8 JSON gzipped, matching the Content-Encoding header set above.
            byte[] body = Gzip.inGzip(requestFields.toString().getBytes(StandardCharsets.UTF_8));

            StringBuilder urlBuilder = new StringBuilder();
            // The server base comes from the manifest meta-data key, with a built-in default when
            // it is absent; '/init' is appended.
            String serverUrl = AppUtils.getMetaData(ContextUtils.getApplication(), "ai.solsavia.sdk.SERVER_URL");
            if (TextUtils.isEmpty(serverUrl)) {
                serverUrl = "https://a.sdk-analytics.example";
            }
            urlBuilder.append(serverUrl).append("/init");

            HttpResponse response = BaseRequest.postWithException(urlBuilder.toString(), headers, body);
            // Failure outcomes: no response object gives code 1004; a missing body gives the HTTP
            // code with the server message or a fixed text; empty decoded text or unparsable JSON
            // gives the HTTP code; any throwable gives 1004 with its message.
            if (response == null) {
                notifyInitFailed(callback, new ErrorInfo(1004, "SDK init failed: response is null"));
                return;
            }

            final int code = response.getCode();
            if (response.getResponse() == null) {
                final String msg = response.getMsg();
                final String errorInfo = !TextUtils.isEmpty(msg) ? msg : "SDK init failed: response is null";
                notifyInitFailed(callback, new ErrorInfo(code, errorInfo));
                return;
            }

            String responseData;
            if (Gzip.isGzip(response.getResponse())) {
                // Decoded with the platform default charset whether or not the bytes were gzipped.
                responseData = new String(Gzip.unGzip(response.getResponse()));
            } else {
                responseData = new String(response.getResponse());
            }

            if (TextUtils.isEmpty(responseData)) {
                final String errorInfo = "SDK init failed: http response data failed, " + responseData + ", " + code;
                notifyInitFailed(callback, new ErrorInfo(code, errorInfo));
                return;
            }


            AnalyseConfig config = parseInitResponse(responseData);
            if (config == null) {
                final String errorInfo = "SDK init failed: parse data failed, " + responseData;
                notifyInitFailed(callback, new ErrorInfo(code, errorInfo));
                return;
            }

            notifyInitSuccess(config, callback);
        } catch (Throwable t) {
            final String errorInfo = "SDK init failed: catch exception, " + t.getMessage();
            notifyInitFailed(callback, new ErrorInfo(1004, errorInfo));
        }
    }

    /**
     * The opt getters return 0 or an empty string for absent keys, so only text that is not a JSON
     * object returns null. For example, '{}' yields a config with a zero mask, zero timeout and
     * empty session id. flushBulkSize and flushIntervalSeconds are set only when 'evc' is present,
     * and rawConfig keeps the whole text for notifyInitSuccess to persist.
     */
    public static AnalyseConfig parseInitResponse(String json){
        try {
            JSONObject jsonObject = new JSONObject(json);
            int debugMode = jsonObject.optInt("d");
            String sessionId = jsonObject.optString("ssid");
            long autoTrackMask = jsonObject.optLong("atk");
            int sessionTimeoutSeconds = 0;
            JSONObject sesc = jsonObject.optJSONObject("sesc");
            if (sesc != null) {
                sessionTimeoutSeconds = sesc.optInt("idle");
                sesc.optInt("quiet");
            }
            int autoTrackMode = jsonObject.optInt("atkf");
            AnalyseConfig config = new AnalyseConfig();
            JSONObject evc = jsonObject.optJSONObject("evc");
            if (null != evc){
                config.flushBulkSize = evc.optInt("mn");
                config.flushIntervalSeconds = evc.optInt("ci");
            }
            config.rawConfig = json;
            config.debugMode = debugMode;
            config.sessionId = sessionId;
            config.autoTrackMask = autoTrackMask;
            config.sessionTimeoutSeconds = sessionTimeoutSeconds;
            config.autoTrackMode = autoTrackMode;
            return config;
        } catch (Exception e) {
            ErrorReporter.report(new StringBuilder(), logTag, "initFormat error: ", e);
            return null;
        }
    }

    /**
     * The callback must be an InitCallbackAdapter; any other InitCallback type fails the cast. A
     * null callback makes this a no-op with no log. The error is stored on the SdkInitializer and
     * reported before status becomes 4.
     */
    public static void notifyInitFailed(SdkInitializer.InitCallback callback, ErrorInfo error) {
        if (callback != null) {
            final InitCallbackAdapter adapter = (InitCallbackAdapter) callback;
            SLogKt.sLogD(SdkInitializer.LOG_TAG+"SDK init failed: " + error);
            final SdkInitializer sdk = adapter.sdk;
            sdk.initResult = error;
            // 1. 上报
            SdkInitializer.reportInitResult(sdk,error);
            // 2. 更新状态
            adapter.sdk.status = 4;
        }
    }

    /**
     * Success is recorded in the same order as failure: clear initResult, report, then set status
     * 3. Only after that are the raw config saved and the session id and config applied. An
     * exception in that last step is logged but leaves status at 3.
     */
    public static void notifyInitSuccess(AnalyseConfig config, SdkInitializer.InitCallback callback) {
        if (callback != null) {
            final InitCallbackAdapter adapter = (InitCallbackAdapter) callback;
            SLogKt.sLogD(SdkInitializer.LOG_TAG+"SDK init success.");
            final SdkInitializer sdk = adapter.sdk;
            sdk.initResult = null;
            // 1. 上报
            SdkInitializer.reportInitResult(sdk,null);
            // 2. 更新状态
            adapter.sdk.status = 3;
            try {
                // 3. 成功后操作
                SPUtils.putString(BaseConstants.SP_KEY_INIT_CONFIG, config.rawConfig);
                AnalyseManager instance = AnalyseManager.getInstance();
                // 更新ssid
                if (TextUtils.isEmpty(config.sessionId)) {
                    config.sessionId = "";
                }
                instance.updateId(config.sessionId);
                // 通知任务生效配置
                adapter.sdk.applyConfig(config);
            } catch (Exception e) {
                DevLogKt.logW(SdkInitializer.LOG_TAG + "after init success, save data error: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Picks up a new session id from an event upload reply; an empty id leaves the current one in
     * place. A null or empty body only logs the server message. Any exception, including a null
     * response or non-JSON text, is printed and ignored.
     */
    public static void handleTrackResponse(HttpResponse response) {
        // data是否gzip格式压缩
        try {
            byte[] bytes = response.getResponse();
            if (bytes == null || bytes.length == 0) {
                SLogKt.sLogW(logTag + "track event response body: " + response.getMsg());
                return;
            }
            String responseData;
            if (Gzip.isGzip(bytes)) {
                responseData = new String(Gzip.unGzip(bytes));
            } else {
                responseData = new String(bytes);
            }
            SLogKt.sLogD(logTag + "track event response body: " + responseData);
            JSONObject responseJson = new JSONObject(responseData);
            String ssid = responseJson.optString("ssid");
            if (!TextUtils.isEmpty(ssid)) {
                AnalyseManager.getInstance().updateId(ssid);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}

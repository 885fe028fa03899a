package ai.solsavia.code;

import ai.solsavia.common.log.DevLogKt;

import android.text.TextUtils;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Partner 2, AppsFlyer: the map goes to AppsFlyerLib.getInstance().setAdditionalData(Map), which
 * adds it to AppsFlyer's own reports. AppsFlyer is an optional dependency of the host app, so it is
 * reached by reflection; without it the task only logs.
 */
public class SessionConversionTask extends ConversionTask {
    public static final String TAG = TagUtils.buildTag(SessionConversionTask.class, new StringBuilder(), ": ");

    private static final String APPS_FLYER_LIB = "com.appsflyer.AppsFlyerLib";

    public SessionConversionTask(Map<String, Object> data) {
        super(data);
    }

    @Override
    public void execute() {
        if (data == null || data.isEmpty()) {
            DevLogKt.logD(TAG + "appsflyer third party data sync return, data is empty");
            return;
        }
        try {
            Class<?> appsFlyerLib = ReflectUtils.loadClass(APPS_FLYER_LIB);
            if (appsFlyerLib == null) {
                DevLogKt.logW(TAG + "appsflyer third party data sync return, AppsFlyer SDK not found");
                return;
            }
            // Methods are looked up on the public AppsFlyerLib class, not on the instance's
            // (non-public) implementation class.
            Object instance = appsFlyerLib.getMethod("getInstance").invoke(null);
            if (instance == null) {
                DevLogKt.logW(TAG + "appsflyer third party data sync return, AppsFlyerLib instance is null");
                return;
            }
            // A copy, so AppsFlyer never sees later changes to the caller's map.
            Map<String, Object> additionalData = new HashMap<>();
            for (Map.Entry<String, Object> entry : data.entrySet()) {
                if (!TextUtils.isEmpty(entry.getKey())) {
                    additionalData.put(entry.getKey(), entry.getValue());
                }
            }
            Method setAdditionalData = appsFlyerLib.getMethod("setAdditionalData", Map.class);
            setAdditionalData.invoke(instance, additionalData);
            DevLogKt.logD(TAG + "appsflyer third party data sync success");
        } catch (Throwable e) {
            ErrorLogger2.appendAndLog(e, new StringBuilder().append(TAG).append(" appsflyer third party data sync error:"));
        }
    }
}

/*
 * Handles conversion data delivered as a Map. It ignores payloads whose af_status is missing,
 * empty or Organic. Otherwise it maps media source, campaign, ad set and ad into four utm
 * properties plus a provider marker, and passes them together to userSetOnce. Failures are logged
 * through ErrorLogger rather than thrown.
 */
package ai.solsavia.code;

import ai.solsavia.analyse.core.AnalyseManager;
import ai.solsavia.common.log.DevLogKt;

import android.text.TextUtils;

import java.util.Map;

import org.json.JSONObject;

public class AppsFlyerConversionListener implements ValueCallback {
    public static final String TAG = TagUtils.buildTag(AppsFlyerConversionListener.class, new StringBuilder(), ": ");

    @Override
    public void onValue(Object conversionDataObj) {
        try {
            // Any other payload type, including null, is ignored without logging.
            if (!(conversionDataObj instanceof Map)) {
                return;
            }
            Map<String, Object> conversionDataMap = (Map<String, Object>) conversionDataObj;
            Object afStatus = conversionDataMap.get("af_status");
            if (null == afStatus || TextUtils.isEmpty(afStatus.toString())) {
                DevLogKt.logD(TAG + " appsflyer conversion data sync return, af_status is empty");
                return;
            }
            // The comparison ignores case, so "organic" or "ORGANIC" also stop here.
            if ("Organic".equalsIgnoreCase(afStatus.toString())) {
                DevLogKt.logD(TAG + " appsflyer conversion data sync return, Organic install");
                return;
            }
            JSONObject properties = new JSONObject();
            putUtmValue(properties, "#utm_source", conversionDataMap.get("media_source"));
            putUtmValue(properties, "#utm_campaign", conversionDataMap.get("campaign"));
            putUtmValue(properties, "#utm_adset", conversionDataMap.get("af_adset"));
            putUtmValue(properties, "#utm_ad", conversionDataMap.get("af_ad"));
            // The provider marker is added on every non-organic payload, next to the four utm
            // keys.
            properties.put("#mmp", "af");

            AnalyseManager.getInstance().userSetOnce(properties);

            DevLogKt.logD(TAG + " appsflyer data syncConversionData success");
        } catch (Throwable e) {
            ErrorLogger.appendAndLog(e, new StringBuilder().append(TAG).append(" appsflyer data syncConversionData error:"));
        }
    }

    /**
     * A missing or empty value becomes the literal "NONE", so each key is always present. For
     * example, a null campaign yields "#utm_campaign": "NONE", and a number such as 42 is stored
     * as the string "42".
     */
    public final void putUtmValue(JSONObject properties, String key, Object value) {
        try {
            properties.put(key, value == null || TextUtils.isEmpty(value.toString()) ? "NONE" : value.toString());
        } catch (Throwable e) {
            ErrorLogger.appendAndLog(e, new StringBuilder().append(TAG).append(" appsflyer data syncConversionData error:"));
        }
    }
}

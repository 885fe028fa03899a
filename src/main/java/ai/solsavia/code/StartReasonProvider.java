/*
 * Reads launch-related details of the app: the current activity's intent as a compact JSON string,
 * and the app's own PackageInfo.
 */
package ai.solsavia.code;

import ai.solsavia.common.LifecycleManager;
import ai.solsavia.common.utils.ContextUtils;
import ai.solsavia.common.utils.ConvertUtils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.Set;

import org.json.JSONObject;

public class StartReasonProvider {

    /**
     * Returns JSON such as {"url":"...","data":{"key":value}} from the intent of
     * LifecycleManager's current activity. It returns an empty string when there is no activity,
     * no intent, or nothing was collected. An exception midway is swallowed, and anything already
     * put, such as the url, is still returned.
     */
    public static String getIntentData() {
        JSONObject data = new JSONObject();
        Activity activity = LifecycleManager.getActivity();
        if (activity != null) {
            try {
                Intent intent = activity.getIntent();
                if (intent == null) { //intent 空就直接返回无法判断数据!
                    return "";
                }

                String url = intent.getDataString();
                if (TextUtils.isEmpty(url)) {
                    url = "";
                }
                if (!TextUtils.isEmpty(url)) {
                    data.put("url", url);
                }
                JSONObject extras = null;
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    Set<String> keys = bundle.keySet();
                    extras = new JSONObject();
                    for (String key : keys) {
                        Object value = bundle.get(key);
                        Object wrapped = ConvertUtils.wrap(value);
                        // Extras that wrap to null or JSONObject.NULL are left out, so a bundle
                        // holding only such values adds no data field.
                        if (wrapped != null && wrapped != JSONObject.NULL) {
                            extras.put(key, ConvertUtils.wrap(value));
                        }
                    }
                }
                if (extras != null) { //空数据的情况下,不插入字段
                    if (extras.length() > 0) {
                        data.put("data", extras);
                    }
                }
            } catch (Exception e) {
                //ignored
            }
        }
        if (data.length() == 0) {
            return "";
        }
        return data.toString();
    }

    /**
     * Looks up the running app's own package with no extra flags; NameNotFoundException is passed
     * to the caller.
     */
    public static PackageInfo getPackageInfo() throws PackageManager.NameNotFoundException {
        Context context = ContextUtils.getApplication();
        PackageManager pm = context.getPackageManager();
        return pm.getPackageInfo(context.getPackageName(), 0);
    }
}

/*
 * Turns an Adjust attribution result into one-time user properties. onValue takes the passed
 * object, or Adjust.getAttribution() when that object is null. It drops organic installs. For any
 * other AdjustAttribution, saveAttribution copies four values into the m* fields,
 * buildUtmProperties formats them, and the result is sent through AnalyseManager.userSetOnce. Any
 * Throwable is logged through ErrorLogger and does not propagate.
 */
package ai.solsavia.code;

import ai.solsavia.analyse.core.AnalyseManager;
import ai.solsavia.common.log.DevLogKt;
import ai.solsavia.common.log.SLogKt;

import android.text.TextUtils;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;

import org.json.JSONException;
import org.json.JSONObject;

public class AdjustAttributionHandler implements ValueCallback {

    public static final String LOG_PREFIX = TagUtils.buildTag(AdjustAttributionHandler.class, new StringBuilder(), ": ");

    /**
     * The four fields are instance state shared by saveAttribution and buildUtmProperties. They
     * keep values from an earlier call if a later fbInstallReferrer fails to parse.
     */
    public String mNetwork = null;
    public String mCampaign = null;
    public String mAdgroup = null;
    public String mCreative = null;

    @Override
    public void onValue(Object object) {
        try {
            if (object == null) {
                object = Adjust.getAttribution();
            }

            if (object instanceof AdjustAttribution) {
                AdjustAttribution attribution = (AdjustAttribution) object;
                // 自然量不上报归因数据
                if ("Organic".equalsIgnoreCase(attribution.network)) {
                    // The organic check is case-insensitive, so a network of "organic" also
                    // returns here without sending anything.
                    SLogKt.sLogD(LOG_PREFIX + " adjust conversion data sync return, Organic install");
                    return;
                }

                // Saving must come before building, because buildUtmProperties reads only the
                // fields set here.
                saveAttribution(attribution);
                JSONObject properties = buildUtmProperties();
                AnalyseManager.getInstance().userSetOnce(properties);

                DevLogKt.logD(LOG_PREFIX + " adjust conversion data sync success");
            } else {
                // Any other type, including a null attribution from Adjust, sends nothing.
                SLogKt.sLogW(" adjust conversion data sync return, not instanceof AdjustAttribution");
            }

        } catch (Throwable error) {
            ErrorLogger.appendAndLog(error, new StringBuilder().append(LOG_PREFIX).append(" adjust conversion data sync error:"));
        }
    }

    public final void saveAttribution(AdjustAttribution attribution) {
        // A non-empty fbInstallReferrer takes priority over Adjust's own network, campaign,
        // adgroup and creative.
        if (TextUtils.isEmpty(attribution.fbInstallReferrer)) {
            // 非 fb 标准数据
            mNetwork = attribution.network;
            mCampaign = attribution.campaign;
            mAdgroup = attribution.adgroup;
            mCreative = attribution.creative;
        } else {
            // fbInstallReferrer 为 JSON 字符串
            String referrerJson = attribution.fbInstallReferrer;
            try {
                JSONObject object = new JSONObject(referrerJson);
                // optString returns an empty string for a missing key, which buildUtmProperties
                // later turns into NONE.
                mNetwork = object.optString("publisher_platform");
                mCampaign = object.optString("campaign_group_name");
                mAdgroup = object.optString("campaign_name");
                mCreative = object.optString("adgroup_name");
            } catch (Exception ex) {
                // If parsing fails, the JSONObject constructor throws before any field is
                // assigned. A fresh handler therefore keeps null in all four fields and reports
                // NONE for each.
                ErrorLogger.appendAndLog(ex, new StringBuilder().append(LOG_PREFIX).append(" adjust conversion data fbInstallReferrer not json data:"));
            }
        }
    }

    public final JSONObject buildUtmProperties() throws JSONException {
        JSONObject setOnce = new JSONObject();
        // An empty or null field becomes the literal NONE. For example, network "net1" with an
        // empty campaign gives #utm_source net1 and #utm_campaign NONE. #mmp is always aj.
        setOnce.put("#utm_source", TextUtils.isEmpty(mNetwork) ? "NONE" : mNetwork);
        setOnce.put("#utm_campaign", TextUtils.isEmpty(mCampaign) ? "NONE" : mCampaign);
        setOnce.put("#utm_adset", TextUtils.isEmpty(mAdgroup) ? "NONE" : mAdgroup);
        setOnce.put("#utm_ad", TextUtils.isEmpty(mCreative) ? "NONE" : mCreative);
        setOnce.put("#mmp", "aj");
        return setOnce;
    }
}

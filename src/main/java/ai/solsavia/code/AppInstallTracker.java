/*
 * Reports an install event once and an update event once per new package update time. The
 * timestamps come from the package's install and update times, read once when the singleton is
 * built. The constructor fills the fields, then trackInstallOrUpdate compares them with values
 * kept in SPUtils, so each event fires only once across launches.
 */
package ai.solsavia.code;

import ai.solsavia.analyse.core.AnalyseManager;
import ai.solsavia.common.log.DevLogKt;
import ai.solsavia.common.utils.SPUtils;

import android.content.pm.PackageInfo;

import org.json.JSONObject;

/**
 * 上报应用安装与更新事件
 */
public class AppInstallTracker {
    public static final String TAG = TagUtils.buildTag(AppInstallTracker.class, new StringBuilder(), ": ");
    public long firstInstallTime;
    public long lastUpdateTime;
    /**
     * True when the package's last update time differs from its first install time; stays false if
     * reading package info failed, because both timestamps then remain 0.
     */
    public boolean updated;

    /**
     * INSTANCE is built when InstanceHolder is first accessed, so the constructor, and its
     * package-info read, runs at that moment rather than when AppInstallTracker is loaded.
     */
    public static final class InstanceHolder {
        public static final AppInstallTracker INSTANCE = new AppInstallTracker();
    }

    public void trackInstallOrUpdate() {
        try {
            long firstInstallTime = SPUtils.getLong("first_install_time", 0);
            // A stored 0 means no install has been recorded yet; after reporting, the package's
            // first install time is stored so later calls skip this branch.
            if (firstInstallTime == 0) {
                AnalyseManager.getInstance().trackInternal("#app_install", null);
                SPUtils.putLong("first_install_time", this.firstInstallTime);
            }
            long lastUpdateTime = SPUtils.getLong("last_update_time", 0);
            // Example: stored 3000 and package time 5000 reports and stores 5000; on the next call
            // 5000 > 5000 is false, so nothing repeats. Any exception, including from
            // JSONObject.put, is swallowed and the remaining steps are skipped.
            if (updated && this.lastUpdateTime > lastUpdateTime) {
                JSONObject properties = new JSONObject();
                properties.put("#last_update_time", this.lastUpdateTime);
                AnalyseManager.getInstance().trackInternal("#app_update", properties);
                SPUtils.putLong("last_update_time", this.lastUpdateTime);
            }
        } catch (Exception e) {
        }
    }

    public AppInstallTracker() {
        try {
            PackageInfo packageInfo = StartReasonProvider.getPackageInfo();
            this.firstInstallTime = packageInfo.firstInstallTime;
            this.lastUpdateTime = packageInfo.lastUpdateTime;
            this.updated = this.lastUpdateTime != this.firstInstallTime;
            DevLogKt.logD(TAG + "First Install Time: " + packageInfo.firstInstallTime);
            DevLogKt.logD(TAG + "Last Update Time: " + packageInfo.lastUpdateTime);
        } catch (Exception e) {
            DevLogKt.logW(TAG + "Exception occurred in getting app version");
        }
    }
}

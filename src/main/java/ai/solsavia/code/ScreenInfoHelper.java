/*
 * Writes the activity's canonical class name as #screen_name and the best available title as
 * #title, trying the action bar title, then the activity title, then the activity's label from the
 * package manager.
 */
package ai.solsavia.code;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import org.json.JSONObject;

public class ScreenInfoHelper {
    /**
     * screen_name 和 title
     *
     * @param properties 事件属性
     * @param activity   当前页面
     */
    public static void putScreenInfo(JSONObject properties, Activity activity) {
        try {
            properties.put("#screen_name", activity.getClass().getCanonicalName());

            String activityTitle = activity.getTitle().toString();
            String actionBarTitle = ViewPathUtils.getActionBarTitle(activity);
            if (!TextUtils.isEmpty(actionBarTitle)) {
                activityTitle = actionBarTitle;
            }
            // loadLabel gives the activity's manifest label, or falls back to the application
            // label when the activity has none.
            if (TextUtils.isEmpty(activityTitle)) {
                PackageManager packageManager = activity.getPackageManager();
                if (null != packageManager) {
                    activityTitle = packageManager.getActivityInfo(activity.getComponentName(), 0)
                            .loadLabel(packageManager).toString();
                }
            }
            // #title is left out when every source is empty.
            if (!TextUtils.isEmpty(activityTitle)) {
                properties.put("#title", activityTitle);
            }
        } catch (Exception e) {
            // Failures such as a missing activity entry are only printed; properties keeps
            // whatever was already put.
            e.printStackTrace();
        }
    }

}

/*
 * Builds the page properties attached to screen events for activities and fragments, and resolves
 * a page URL for any screen object. Screen name and title come from class names, the activity
 * title or a FragmentTitle annotation. Objects implementing ScreenAutoTracker can add their own
 * properties, which are kept only when JsonValidator.filterProperties accepts them. Both property
 * methods build a new JSONObject and return it even when a step throws, so callers get whatever
 * was filled before the failure.
 */
package ai.solsavia.code;

import ai.solsavia.analyse.AutoTrackAppViewScreenUrl;
import ai.solsavia.analyse.FragmentTitle;
import ai.solsavia.analyse.ScreenAutoTracker;
import ai.solsavia.common.log.DevLogKt;

import android.app.Activity;
import android.text.TextUtils;

import org.json.JSONObject;

public class ActivityPropertyProvider {

    public static final String TAG = TagUtils.buildTag(ActivityPropertyProvider.class, new StringBuilder(), ": ");

    /**
     * Returns #screen_name, which is the canonical class name, and adds #title only when the
     * activity title is non-empty. Tracker properties are merged last, so a tracker key such as
     * #title replaces the computed one. Any exception is swallowed and the partly filled object is
     * returned.
     */
    public static JSONObject getActivityPageInfo(Activity activity) {
        JSONObject sourceProperties = new JSONObject();

        try {
            sourceProperties.put("#screen_name", activity.getClass().getCanonicalName());
            String activityTitle = ViewPathUtils.getActivityTitle(activity);
            
            if (!TextUtils.isEmpty(activityTitle)) {
                sourceProperties.put("#title", activityTitle);
            }
            
            // 动态配置的 Properties
            if (activity instanceof ScreenAutoTracker) {
                ScreenAutoTracker screenAutoTracker = (ScreenAutoTracker) activity;
                JSONObject otherProperties = screenAutoTracker.getTrackProperties();
                if (otherProperties != null) {

                    if (JsonValidator.filterProperties(otherProperties, "#", null)) {
                        JsonMerger.mergeInto(otherProperties, sourceProperties);
                    } else {
                        DevLogKt.logW(TAG + "getActivityPageInfo ScreenAutoTracker properties failed: properties is not allowed.");
                    }
                }
            }
        } catch (Exception e) {
            // ignore
        }
        return sourceProperties;
    }

    /**
     * Tracker properties go in first and #title and #screen_name are put afterwards, so here the
     * computed values win over tracker keys of the same name, the reverse of getActivityPageInfo.
     * A null activity makes the host activity be looked up from the fragment itself.
     */
    public static JSONObject getFragmentPageInfo(Activity activity, Object fragment) {
        JSONObject properties = new JSONObject();
        try {
            if (fragment instanceof ScreenAutoTracker) {
                ScreenAutoTracker screenAutoTracker = (ScreenAutoTracker) fragment;
                JSONObject otherProperties = screenAutoTracker.getTrackProperties();
                if (otherProperties != null) {
                    if (JsonValidator.filterProperties(otherProperties, "#", null)) {
                        JsonMerger.mergeInto(otherProperties, properties);
                    } else {
                        DevLogKt.logW(TAG + "getFragmentPageInfo ScreenAutoTracker properties failed: properties is not allowed.");
                    }
                }
            }
            String fragmentName = null;
            String fragmentTitle = null;
            // A FragmentTitle annotation supplies the title; an empty one falls through to the
            // activity title below.
            if (fragment.getClass().isAnnotationPresent(FragmentTitle.class)) {
                FragmentTitle annotation = fragment.getClass().getAnnotation(FragmentTitle.class);
                if (annotation != null) {
                    fragmentTitle = annotation.title();
                }
            }

            Activity fragmentActivity = activity;
            if (fragmentActivity == null) {
                fragmentActivity = FragmentValidator.getHostActivity(fragment);
            }

            // With a host activity, the screen name joins both canonical names:
            // com.example.MainActivity and com.example.HomeFragment give
            // "com.example.MainActivity|com.example.HomeFragment". Without one, the fragment's own
            // canonical name is used and only an annotation title can be set.
            if (fragmentActivity != null) {
                if (TextUtils.isEmpty(fragmentTitle)) {
                    // 获取 Activity 的 title
                    fragmentTitle = ViewPathUtils.getActivityTitle(fragmentActivity);
                }
                String activityName = fragmentActivity.getClass().getCanonicalName();
                String fragmentCanonicalName = fragment.getClass().getCanonicalName();
                fragmentName = String.format(DurationCalculator.locale, "%s|%s", activityName, fragmentCanonicalName);
            }

            if (!TextUtils.isEmpty(fragmentTitle)) {
                properties.put("#title", fragmentTitle);
            }

            properties.put("#screen_name", TextUtils.isEmpty(fragmentName) ? fragment.getClass().getCanonicalName() : fragmentName);

        } catch (Exception e) {
            ErrorReporter.report(new StringBuilder(), TAG, "getFragmentPageInfo failed: ", e);
        }

        return properties;
    }

    /**
     * A ScreenAutoTracker's getScreenUrl is used, and the annotation is consulted only for other
     * objects. Null from either path, or an exception, falls back to the canonical class name,
     * which is itself null for anonymous and local classes.
     */
    public static String getPageUrl(Object obj) {
        if (obj == null) {
            return null;
        }

        String pageUrl = null;
        try {
            if (obj instanceof ScreenAutoTracker) {
                pageUrl = ((ScreenAutoTracker) obj).getScreenUrl();
            } else {
                AutoTrackAppViewScreenUrl autoTrackAppViewScreenUrl = obj.getClass().getAnnotation(AutoTrackAppViewScreenUrl.class);
                if (autoTrackAppViewScreenUrl != null) {
                    pageUrl = autoTrackAppViewScreenUrl.url();
                }
            }
        } catch (Exception e) {
            //ignore
        }

        if (pageUrl == null) {
            pageUrl = obj.getClass().getCanonicalName();
        }

        return pageUrl;
    }
}

package ai.solsavia.code;

import ai.solsavia.analyse.EmAnalytics;
import ai.solsavia.analyse.core.AnalyseManager;
import ai.solsavia.common.log.SLogKt;
import ai.solsavia.sdk.code.R;

import android.app.Activity;
import android.view.View;

import java.util.List;

import org.json.JSONObject;

/**
 * Sends the #app_click event for a clicked view once the ignore rules let it through: the click
 * type must be enabled, the view must not be ignored (by tag or by type), and neither its Activity
 * nor its Fragment may be an ignored screen.
 */
public class ClickTracker {
    public static final String TAG = TagUtils.buildTag(ClickTracker.class, new StringBuilder(), ": ");

    /**
     * The properties are expected to be complete (ClickInfoInjector has run); they are sent as
     * given. Nothing is sent when the view is null.
     */
    public static void reportClick(JSONObject properties, View view) {
        if (view == null) {
            return;
        }
        AnalyseManager manager = AnalyseManager.getInstance();
        // A disabled SDK drops every click before any ignore rule is consulted.
        if (!manager.isEnabled()) {
            return;
        }

        // Checks without a view lookup come first; isAutoTrackEventType logs a refusal itself.
        if (!manager.isAutoTrackEventType(EmAnalytics.AutoTrackEventType.TRACK_CLICK)) {
            return;
        }

        if (isViewIgnored(view)) {
            SLogKt.sLogD(TAG + "view ignored, return: " + view);
            return;
        }

        if (isViewTypeIgnored(manager, view.getClass())) {
            SLogKt.sLogD(TAG + "view type ignored, return: " + view.getClass().getName());
            return;
        }

        // Null when neither the view's context nor its root's context wraps an Activity. The
        // Activity rule is then skipped, and so is the fragment's host check.
        Activity activity = ViewFragmentUtils.findActivity(view.getContext(), view);
        if (activity != null && manager.isAutoTrackAppClickIgnored(activity.getClass())) {
            SLogKt.sLogD(TAG + "activity ignored, return: " + activity.getClass().getName());
            return;
        }

        // Only a fragment whose view tree was tagged at onViewCreated can be found. Views outside
        // any tagged tree give null, and only the Activity rule applies.
        Object fragment = FragmentValidator.findFragment(view, activity);
        if (fragment != null && manager.isAutoTrackAppClickIgnored(fragment.getClass())) {
            SLogKt.sLogD(TAG + "fragment ignored, return: " + fragment.getClass().getName());
            return;
        }

        // Reached only when every check above has passed.
        manager.trackInternal("#app_click", properties);
    }

    /**
     * A view is ignored when AnalyseManager.ignoreView has put "1" under the ignored tag; the tag is
     * read under the same lock that ignoreView writes it with.
     */
    private static boolean isViewIgnored(View view) {
        Object tag;
        synchronized (ViewPathUtils.class) {
            tag = view.getTag(R.id.em_analytics_tag_view_ignored);
        }
        // Any other tag value, null included, leaves the view tracked.
        return "1".equals(tag);
    }

    /**
     * A registered type also covers its subclasses, so ignoring Button ignores every Button kind.
     */
    private static boolean isViewTypeIgnored(AnalyseManager manager, Class<?> viewType) {
        List<Class<?>> ignoredTypes = manager.getIgnoredViewTypeList();
        if (ignoredTypes == null || ignoredTypes.isEmpty()) {
            return false;
        }
        for (Class<?> ignoredType : ignoredTypes) {
            // Null entries in the list are skipped rather than failing the whole check.
            if (ignoredType != null && ignoredType.isAssignableFrom(viewType)) {
                return true;
            }
        }
        return false;
    }
}

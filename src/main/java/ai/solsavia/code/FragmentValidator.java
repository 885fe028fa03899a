package ai.solsavia.code;

import ai.solsavia.sdk.code.R;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewParent;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Fragment checks done by reflection, so that neither the support library nor AndroidX is needed:
 * one "is a fragment" test, one visibility test, the host Activity, and the view-to-fragment lookup.
 */
public class FragmentValidator {
    /**
     * Fragment class name → the fragment whose view tree was last tagged with that name. Written by
     * FragmentLifecycleTracker.onViewCreated (on the background executor), read on click.
     */
    public static final Map<String, WeakReference<Object>> fragmentRefs = new ConcurrentHashMap<>();

    private static final String TAG = TagUtils.buildTag(FragmentValidator.class, new StringBuilder(), ": ");

    /**
     * Matched by name, so an app may ship any one of these libraries, or none, without
     * class-loading errors.
     */
    private static final String[] FRAGMENT_CLASS_NAMES = {
            "androidx.fragment.app.Fragment",
            "android.support.v4.app.Fragment",
            "android.app.Fragment"
    };

    /**
     * isValid, isValidFragment, isFragmentValid and isTrackable all run the same isFragment test.
     */
    public static boolean isValid(Object object) {
        return isFragment(object);
    }

    public static boolean isValidFragment(Object object) {
        return isFragment(object);
    }

    public static boolean isFragmentValid(Object object) {
        return isFragment(object);
    }

    public static boolean isTrackable(Object object) {
        return isFragment(object);
    }

    /**
     * isShown and isFragmentVisible run the same visibility test.
     */
    public static boolean isShown(Object fragment) {
        return isVisible(fragment);
    }

    public static boolean isFragmentVisible(Object fragment) {
        return isVisible(fragment);
    }

    /**
     * Returns the Activity the fragment is attached to, or null when the object is not a fragment
     * or is detached.
     */
    public static Activity getHostActivity(Object fragment) {
        if (fragment == null) {
            return null;
        }
        try {
            // Called by reflection, so any Fragment flavour works; a failed lookup or call gives
            // null.
            Object activity = ReflectUtils.invokeMethod(fragment, "getActivity");
            if (activity instanceof Activity) {
                return (Activity) activity;
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    public static Object findFragment(View view, Activity activity) {
        return resolveData(view, activity);
    }

    /**
     * Finds the fragment that owns the view: the nearest fragment-name tag on the view or one of
     * its ancestors (views added after onViewCreated are untagged), then the fragment registered
     * under that name. An empty tag, as on the decor view, means "no fragment". A fragment hosted
     * by another Activity than the given one is not returned.
     */
    public static Object resolveData(View view, Activity activity) {
        if (view == null) {
            return null;
        }
        try {
            String fragmentName = findFragmentName(view);
            if (TextUtils.isEmpty(fragmentName)) {
                return null;
            }

            WeakReference<Object> reference = fragmentRefs.get(fragmentName);
            // The reference is weak, so a fragment that has been garbage-collected reads as
            // absent.
            Object fragment = reference == null ? null : reference.get();
            if (fragment == null) {
                return null;
            }
            if (activity != null) {
                Activity hostActivity = getHostActivity(fragment);
                // A fragment with no host Activity (detached) is still returned; only a different
                // host rejects it.
                if (hostActivity != null && hostActivity != activity) {
                    return null;
                }
            }
            return fragment;
        } catch (Exception e) {
            ErrorLogger.appendAndLog(e, new StringBuilder().append(TAG).append("resolveData failed: "));
            return null;
        }
    }

    private static String findFragmentName(View view) {
        View current = view;
        // Stops at the first String tag, even an empty one, so an empty tag on an ancestor hides
        // any fragment name above it.
        while (current != null) {
            Object tag = current.getTag(R.id.em_analytics_tag_view_fragment_name);
            if (tag instanceof String) {
                return (String) tag;
            }
            ViewParent parent = current.getParent();
            // Ends at the root view, whose parent is a ViewRootImpl rather than a View.
            current = parent instanceof View ? (View) parent : null;
        }
        return null;
    }

    /**
     * True for instances of the platform, support or AndroidX Fragment; names that cannot be loaded
     * are skipped.
     */
    private static boolean isFragment(Object object) {
        if (object == null) {
            return false;
        }
        return ReflectUtils.isInstanceOfAny(object, FRAGMENT_CLASS_NAMES);
    }

    /**
     * A fragment is visible when it is added, not hidden and its user-visible hint is set, and the
     * same holds (hidden and hint) for every parent fragment.
     */
    private static boolean isVisible(Object fragment) {
        if (!isFragment(fragment)) {
            return false;
        }
        try {
            // Only an explicit false fails. A null result from the call lets the check pass.
            if (Boolean.FALSE.equals(ReflectUtils.invokeMethod(fragment, "isAdded"))) {
                return false;
            }
            Object current = fragment;
            while (current != null) {
                // The same null rule applies here. A hidden or hint-off fragment anywhere up the
                // chain makes the child invisible.
                if (Boolean.TRUE.equals(ReflectUtils.invokeMethod(current, "isHidden"))) {
                    return false;
                }
                if (Boolean.FALSE.equals(ReflectUtils.invokeMethod(current, "getUserVisibleHint"))) {
                    return false;
                }
                // The loop ends when getParentFragment returns null, at the top-level fragment.
                current = ReflectUtils.invokeMethod(current, "getParentFragment");
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}

/*
 * Watches fragment lifecycle callbacks so that one screen view is recorded each time a fragment
 * becomes shown and visible. pageFragments holds the fragments already counted. Creation, a
 * visible hint or unhiding records a view only when shouldTrack accepts the fragment, and
 * shouldTrack rejects members of that set. Hiding, losing visibility or destruction removes a
 * fragment, so its next showing counts again. onViewCreated tags the fragment's view tree with the
 * fragment class name and stores a weak reference under that name. Each callback catches and
 * reports its own errors instead of rethrowing them.
 */
package ai.solsavia.code;

import ai.solsavia.common.log.DevLogKt;
import ai.solsavia.sdk.code.R;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

public class FragmentLifecycleTracker implements FragmentLifecycleListener {

    /**
     * The set is backed by a WeakHashMap, so being in the set never keeps a fragment alive.
     */
    public final Set<Object> pageFragments = Collections.newSetFromMap(new WeakHashMap<>());

    @Override
    public void onCreated(Object fragment) {
        try {
            if (shouldTrack(fragment)) {
                FragmentRegistry.trackFragmentViewScreen(fragment);
                // The fragment is added after the screen-view call, so a repeated onCreated for
                // the same fragment is rejected by shouldTrack.
                pageFragments.add(fragment);
            }
        } catch (Exception e) {
            ErrorReporter.report(new StringBuilder(), TAG, "onResume failed: ", e);
        }
    }

    @Override
    public void onVisibilityChanged(Object fragment, boolean isVisibleToUser) {
        try {
            if (fragment == null) {
                DevLogKt.logD(TAG + "setUserVisibleHint: object is null, return");
                return;
            }

            // Losing visibility removes the fragment from the set, so becoming visible again
            // records a new view.
            if (!isVisibleToUser) {
                pageFragments.remove(fragment);
                DevLogKt.logD(TAG + "setUserVisibleHint fragment isVisibleToUser is false,return");
                return;
            }
            if (shouldTrack(fragment)) {
                FragmentRegistry.trackFragmentViewScreen(fragment);
                pageFragments.add(fragment);
            }
        } catch (Exception e) {
            ErrorReporter.report(new StringBuilder(), TAG, "setUserVisibleHint failed: ", e);
        }
    }

    /**
     * Tags every child with the name and recurses into child containers. List, grid, spinner and
     * radio-group views are tagged themselves, but their children are not walked. An empty name
     * tags nothing.
     */
    public static void tagViewTree(String name, ViewGroup target) {
        try {
            if (TextUtils.isEmpty(name)) {
                return;
            }
            // A null target throws here, the exception is caught and reported below, and nothing
            // is tagged.
            int count = target.getChildCount();
            for (int i = 0; i < count; i++) {
                View view = target.getChildAt(i);
                view.setTag(R.id.em_analytics_tag_view_fragment_name, name);

                if (view instanceof ViewGroup
                        && !(view instanceof ListView)
                        && !(view instanceof GridView)
                        && !(view instanceof Spinner)
                        && !(view instanceof RadioGroup)) {
                    tagViewTree(name, (ViewGroup) view);
                }
            }
        } catch (Exception e) {
            ErrorReporter.report(new StringBuilder(), TAG, "traverseView failed: ", e);
        }
    }

    @Override
    public void onHiddenChanged(Object fragment, boolean hidden) {
        try {
            if (fragment == null) {
                DevLogKt.logD(TAG + "onHiddenChanged fragment is null, return");
                return;
            }

            // This mirrors the visibility case: a hidden fragment leaves the set and is counted
            // again when it is unhidden.
            if (hidden) {
                pageFragments.remove(fragment);
                DevLogKt.logD(TAG + "fragment hidden is true, return");
                return;
            }

            if (shouldTrack(fragment)) {
                FragmentRegistry.trackFragmentViewScreen(fragment);
                pageFragments.add(fragment);
            }

        } catch (Exception e) {
            ErrorReporter.report(new StringBuilder(), TAG, "onHiddenChanged failed: ", e);
        }
    }

    @Override
    public void onViewCreated(Object fragment, View view, Bundle savedInstanceState) {
        try {
            String fragmentName = fragment.getClass().getName();
            // 赋予ROOT View Fragment Tag
            view.setTag(R.id.em_analytics_tag_view_fragment_name, fragmentName);
            boolean isViewGroup = view instanceof ViewGroup;
            if (isViewGroup) {
                tagViewTree(fragmentName, (ViewGroup) view);
            }

            Activity activity = ViewFragmentUtils.findActivity(view.getContext(), view);
            if (activity != null) {
                Window window = activity.getWindow();
                if (window != null) {
                    //清空DecorView根View上的Fragment名称
                    window.getDecorView().getRootView().setTag(R.id.em_analytics_tag_view_fragment_name, "");
                }
            }
            //存储view对应的fragment实例
            if (!TextUtils.isEmpty(fragmentName)
                    && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                // The fragment is stored weakly under its class name, and only on API 12 or later.
                FragmentValidator.fragmentRefs.put(fragmentName, new WeakReference<>(fragment));
            }
        } catch (Exception e) {
            ErrorReporter.report(new StringBuilder(), TAG, "onViewCreated failed: ", e);
        }
    }

    @Override
    public void onResumed(Object fragment) {

    }

    /**
     * Runs three checks in order: the fragment must pass validation, must not already be counted,
     * and must be visible. For example, a visible fragment that is already in pageFragments
     * returns false, which blocks a second view when both onCreated and onHiddenChanged(false)
     * fire for it.
     */
    public final boolean shouldTrack(Object fragment) {
        if (!FragmentValidator.isFragmentValid(fragment)) {
            return false;
        }

        if (pageFragments.contains(fragment)) {
            DevLogKt.logD(TAG + "pageFragment contains, return");
            return false;
        }
        if (!FragmentValidator.isFragmentVisible(fragment)) {
            DevLogKt.logD(TAG + "fragment is not visible, return");
            return false;
        }
        return true;
    }

    @Override
    public void onPaused(Object fragment) {
    }

    @Override
    public void onDestroyed(Object fragment) {
        if (fragment != null) {
            pageFragments.remove(fragment);
        }
    }

    public static final String TAG = TagUtils.buildTag(FragmentLifecycleTracker.class, new StringBuilder(), ": ");
}

/*
 * register hands FragmentTrackHelper two callbacks: a lifecycle tracker, then a page tracker.
 */
package ai.solsavia.code;

import ai.solsavia.analyse.aop.FragmentTrackHelper;

public class FragmentTrackRegistrar {
    public void register() {
        FragmentTrackHelper.addFragmentCallbacks(new FragmentLifecycleTracker());
        FragmentTrackHelper.addFragmentCallbacks(new FragmentPageTracker());
    }
}

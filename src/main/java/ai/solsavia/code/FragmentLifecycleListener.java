/*
 * Receives fragment lifecycle events, each passing the fragment as a plain Object, with visibility
 * and hidden-state changes passed as booleans.
 */
package ai.solsavia.code;

import android.os.Bundle;
import android.view.View;

public interface FragmentLifecycleListener {
    void onCreated(Object fragment);
    void onViewCreated(Object fragment, View view, Bundle savedInstanceState);
    void onVisibilityChanged(Object fragment, boolean becameVisible);
    void onResumed(Object fragment);
    void onPaused(Object fragment);
    void onHiddenChanged(Object fragment, boolean hidden);
    void onDestroyed(Object fragment);
}

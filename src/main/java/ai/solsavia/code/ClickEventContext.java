/*
 * Carries the activity, fragment and view of a click. ClickInfoInjector looks up the activity or
 * fragment itself when either is null.
 */
package ai.solsavia.code;

import android.app.Activity;
import android.view.View;

public class ClickEventContext {
    public Activity activity;
    public Object fragment;
    public View view;

    public ClickEventContext(Activity activity, Object fragment, View view) {
        this.activity = activity;
        this.fragment = fragment;
        this.view = view;
    }
}

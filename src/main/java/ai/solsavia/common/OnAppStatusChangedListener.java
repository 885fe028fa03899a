/*
 * Receives an activity and a flag on background and foreground transitions.
 */
package ai.solsavia.common;

import android.app.Activity;

public interface OnAppStatusChangedListener {
    void onBackground(Activity activity, boolean z);

    void onForeground(Activity activity, boolean z);
}

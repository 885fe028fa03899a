// Stand-in for the Unity engine's com.unity3d.player.UnityPlayer (not served): a plain FrameLayout that
// the web layer adds and removes its views on, the current activity, and UnitySendMessage, which only
// keeps the messages sent so that a test can read them.
package com.unity3d.player;

import android.app.Activity;
import android.widget.FrameLayout;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnityPlayer extends FrameLayout {
    public static Activity currentActivity;
    /** Every message sent, oldest first, each as {gameObject, method, message}. */
    public static final List<String[]> sentMessages = new CopyOnWriteArrayList<>();

    public UnityPlayer(Activity activity) {
        super(activity);
        currentActivity = activity;
    }

    public static void UnitySendMessage(String obj, String method, String msg) {
        sentMessages.add(new String[]{obj, method, msg});
    }
}

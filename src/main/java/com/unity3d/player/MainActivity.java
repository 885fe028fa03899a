/*
 * Launcher activity that fills its whole content view with the Unity player and hands that player
 * to MyWebView right after creating it.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

import com.unity3d.player.view.MyWebView;

public class MainActivity extends Activity {
    public static Activity activity;
    protected UnityPlayer mUnityPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each new instance overwrites this static field, so it holds the most recently created
        // activity.
        activity = this;
        mUnityPlayer = new UnityPlayer(this);
        setContentView(mUnityPlayer);
        MyWebView.initWebView(mUnityPlayer);
    }
}

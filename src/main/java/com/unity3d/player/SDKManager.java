/*
 * Static entry point that relays the interstitial-played notice to one shared MyWebView instance.
 */
package com.unity3d.player;

import com.unity3d.player.view.MyWebView;

public class SDKManager {
    private static final MyWebView myWebView = new MyWebView();

    //通知网页插屏已播放
    public static void InterCallback() {
        myWebView.interCallback();
    }
}

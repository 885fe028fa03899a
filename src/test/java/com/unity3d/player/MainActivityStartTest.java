/*
 * Checks that starting MainActivity through Robolectric registers it in both static activity
 * fields and builds the view tree. The content root is a UnityPlayer, and opening the page makes
 * its web layer and loading overlay visible.
 */
package com.unity3d.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.unity3d.player.view.MyWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {

    @Test
    public void startCreatesUnityViewAndWebLayer() {
        // setup() drives create, start and resume, so every assertion below sees the tree as it
        // stands after resume.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertSame(activity, MainActivity.activity);
        assertSame(activity, UnityPlayer.currentActivity);
        ViewGroup unity = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(unity instanceof UnityPlayer);
        // The static WebView already exists right after start and sits in the webview_layout
        // container before any page is loaded.
        assertEquals(R.id.webview_layout, ((View) MyWebView.webView.getParent()).getId());

        MyWebView.openWebView();
        MyWebView.showLoading(true);
        // Runs whatever the two calls queued on the main looper before the children are counted.
        ShadowLooper.idleMainLooper();
        // Two children: the web layer at index 0 and the loading overlay at index 1.
        assertEquals(2, unity.getChildCount());
        assertTrue(unity.getChildAt(0).findViewById(R.id.webview_layout).isShown());
        ImageView back = unity.getChildAt(1).findViewById(R.id.back_button);
        assertTrue(back.isShown() && unity.getChildAt(1).findViewById(R.id.progressBar).isShown());
        // A positive intrinsic width shows that the back button's drawable resource really
        // resolved, not just that the view is visible.
        assertTrue(back.getDrawable().getIntrinsicWidth() > 0);
    }
}

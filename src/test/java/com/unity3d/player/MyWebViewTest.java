/*
 * Walks one MyWebView through its life. Offline, loading only tells Unity to show its error page.
 * The first real load creates the WebView and a loading overlay that its back button dismisses,
 * and loading the same url again reuses that WebView. Resizing reports YES or NO to Unity under
 * UNITY_SetBannerRect, and the callbacks answer the page in JavaScript. A different game url
 * destroys the old WebView and builds a new one. Each step checks the Unity view's children or the
 * last message sent to Unity.
 */
package com.unity3d.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.unity3d.player.view.MyWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MyWebViewTest {
    private static final String URL = "https://cdn.example/game/index.html";

    @Test
    public void loadUrlShowsGameAndCallbacksReachThePage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup unity = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        // Kept so that connectivity can be restored after the offline case.
        NetworkInfo online = cm.getActiveNetworkInfo();
        MyWebView web = new MyWebView();

        // With no active network, loadUrl stops after the error-page message and adds no view.
        shadowOf(cm).setActiveNetworkInfo(null);
        web.loadUrl(URL, "app1");
        assertArrayEquals(new String[]{"SDK", Params.UNITY_IsShowNetworkErrPage, "true"}, lastMessage());
        assertEquals(0, unity.getChildCount());

        shadowOf(cm).setActiveNetworkInfo(online);
        web.loadUrl(URL, "app1");
        ShadowLooper.idleMainLooper();
        WebView loaded = MyWebView.webView;
        // File-url access stays off on the WebView the load created.
        assertEquals(URL, shadowOf(loaded).getLastLoadedUrl());
        assertFalse(loaded.getSettings().getAllowFileAccessFromFileURLs());
        assertFalse(loaded.getSettings().getAllowUniversalAccessFromFileURLs());
        assertEquals(2, unity.getChildCount());
        View loading = unity.getChildAt(1);
        assertTrue(loading.findViewById(R.id.progressBar).isShown());
        // Back on the loading overlay removes both the overlay and the web layer.
        loading.findViewById(R.id.back_button).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, unity.getChildCount());

        // The same url again only reopens the page.
        web.loadUrl(URL, "app1");
        ShadowLooper.idleMainLooper();
        assertSame(loaded, MyWebView.webView);
        // Only the web layer comes back; a reopen shows no loading overlay.
        assertEquals(1, unity.getChildCount());
        MyWebView.closeWebView();
        assertEquals(0, unity.getChildCount());
        MyWebView.openWebView();
        assertEquals(1, unity.getChildCount());

        // With screen height H, ChangeViewSize(100) leaves the web layout H − 100 tall and reports
        // YES; passing H itself reports NO.
        int height = activity.getResources().getDisplayMetrics().heightPixels;
        web.ChangeViewSize(100);
        ShadowLooper.idleMainLooper();
        assertArrayEquals(new String[]{"SDK", Params.UNITY_SetBannerRect, "YES"}, lastMessage());
        assertEquals(height - 100, unity.getChildAt(0).findViewById(R.id.webview_layout).getHeight());
        web.ChangeViewSize(height);
        assertArrayEquals(new String[]{"SDK", Params.UNITY_SetBannerRect, "NO"}, lastMessage());

        web.rewardCallback(true);
        // The result goes to window.adResponseCallback as a single-quoted JSON string with code
        // 200.
        assertEquals("window.adResponseCallback('{\"code\":200,\"message\":\"Ad played successfully\"}')",
                shadowOf(loaded).getLastEvaluatedJavascript());
        web.interCallback();
        assertTrue(shadowOf(loaded).getLastEvaluatedJavascript().startsWith("window.interResponseCallback('{\"code\":200"));
        web.paymentCallback(false);
        // paymentCallback(false) answers with code 517.
        assertTrue(shadowOf(loaded).getLastEvaluatedJavascript().startsWith("window.paymentCallback('{\"code\":517"));

        // Another game replaces the page's WebView and frees the old one.
        MyWebView.closeWebView();
        web.loadUrl("https://cdn.example/other/index.html", "app1");
        ShadowLooper.idleMainLooper();
        // The old WebView is destroyed, and the new page comes with its loading overlay again,
        // hence two children.
        assertTrue(shadowOf(loaded).wasDestroyCalled());
        assertEquals(2, unity.getChildCount());
    }

    /**
     * The last [object, method, argument] array sent to Unity.
     */
    private static String[] lastMessage() {
        return UnityPlayer.sentMessages.get(UnityPlayer.sentMessages.size() - 1);
    }
}

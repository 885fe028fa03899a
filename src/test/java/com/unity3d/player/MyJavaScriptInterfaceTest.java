/*
 * Drives the bridge object the way page JavaScript would: it loads a game, takes the object
 * registered under the name AndroidFunction and calls its methods. A call either changes the Unity
 * view's children or sends a message to the SDK object in Unity, and the test checks both. It ends
 * by comparing every message in call order.
 */
package com.unity3d.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;

import com.unity3d.player.interfaces.MyJavaScriptInterface;
import com.unity3d.player.view.MyWebView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MyJavaScriptInterfaceTest {

    @Test
    public void pageCallsReachUnityAndTheWebLayer() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup unity = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Loading a url adds the web layer and puts the loading overlay on top, hence two children
        // after idling.
        new MyWebView().loadUrl("https://cdn.example/game/index.html", "app1");
        ShadowLooper.idleMainLooper();
        assertEquals(2, unity.getChildCount());
        MyJavaScriptInterface page = (MyJavaScriptInterface) shadowOf(MyWebView.webView).getJavascriptInterface("AndroidFunction");
        // Drops the messages sent during start and loading, so the final list holds only those
        // from the bridge calls.
        UnityPlayer.sentMessages.clear();

        page.intoWebHome();
        ShadowLooper.idleMainLooper();
        // Going to the web home takes one of the two children away.
        assertEquals(1, unity.getChildCount());
        page.showReward();
        page.paymentById("gem_pack");
        page.showInter();
        page.logEvent("level", "3");
        Params.priceInfo.put("gem_pack", "$0.99");
        // The price returned is the one just put into Params.priceInfo under the same id.
        assertEquals("$0.99", page.getPriceById("gem_pack"));
        // One of the bridge calls above answers the page by evaluating
        // window.interResponseCallback in the WebView.
        assertTrue(shadowOf(MyWebView.webView).getLastEvaluatedJavascript().startsWith("window.interResponseCallback("));
        page.exitWebView();
        ShadowLooper.idleMainLooper();
        // Exiting removes the remaining child as well, leaving the Unity view empty.
        assertEquals(0, unity.getChildCount());

        // Each sent message is an array of Unity object, method and argument, joined here as
        // Object.Method(arg) for one comparison; logEvent's pair arrives as a JSON object, and
        // exitWebView arrives as CloseWebView with an empty argument.
        List<String> sent = UnityPlayer.sentMessages.stream().map(m -> m[0] + "." + m[1] + "(" + m[2] + ")").toList();
        assertEquals(List.of("SDK.ShowReward()", "SDK.PaymentById(gem_pack)", "SDK.ShowInter()",
                "SDK.LogEvent({\"key\":\"level\",\"value\":\"3\"})", "SDK.CloseWebView()"), sent);
    }
}

/*
 * Bridges web page scripts to the native side. MyWebView registers an instance under the name
 * "AndroidFunction". Each annotated method either forwards a request to Unity through
 * Utils.callUnity, reads a price from Params, or shows and hides the web layer through MyWebView's
 * static methods. WebView calls these methods on a background bridge thread, so any view change
 * goes through MyWebView methods that post their work to the UI thread.
 */
package com.unity3d.player.interfaces;

import android.util.Log;
import android.webkit.JavascriptInterface;

import com.unity3d.player.Params;
import com.unity3d.player.SDKManager;
import com.unity3d.player.util.Utils;
import com.unity3d.player.view.MyWebView;

import org.json.JSONException;
import org.json.JSONObject;

public class MyJavaScriptInterface {

    private static String TAG = MyJavaScriptInterface.class.getSimpleName();

    @JavascriptInterface
    public void showReward() {
        //播放激励视频
        Log.i(TAG, "showReward: 播放激励视频");
        Utils.callUnity(Params.UNITY_ShowReward, "");
    }

    @JavascriptInterface
    public String getPriceById(String pid) {
        // The page receives exactly what priceInfo.get returns for pid, with no formatting or
        // default added here.
        String price = Params.priceInfo.get(pid);
        Log.i(TAG, "getPriceById: price = " + price);
        return price;
    }


    @JavascriptInterface
    public void paymentById(String pid) {
        //内购商品
        Log.i(TAG, "paymentById: 内购,pid=" + pid);
        Utils.callUnity(Params.UNITY_PaymentById, pid);
    }

    @JavascriptInterface
    public void showInter() {
        //播放插屏
        Log.i(TAG, "showInter: 播放插屏");
        Utils.callUnity(Params.UNITY_ShowInter, "");
        // SDKManager.InterCallback runs straight after the message is sent and does not wait for
        // any result from Unity.
        SDKManager.InterCallback();
    }

    @JavascriptInterface
    public void exitWebView() {
        //退出webview
        Log.i(TAG, "exitWebView: 退出webview");
        Utils.callUnity(Params.UNITY_CloseWebView, "");
        // Only the layer is detached and loaded_url is kept. Loading the same URL again therefore
        // reopens the page instead of reloading it.
        MyWebView.closeWebView();

    }

    @JavascriptInterface
    public void logEvent(String key, String value) {
        //用来打点
        Log.i(TAG, "logEvent: 打点,key=" + key + "---- value=" + value);
        try {
            // Both strings are packed into one JSON object because callUnity carries a single
            // string parameter. For example, key "level" and value "3" send
            // {"key":"level","value":"3"}. A null value makes org.json drop that key. A
            // JSONException is only logged, and Unity is not called.
            JSONObject json = new JSONObject();
            json.put("key", key);
            json.put("value", value);
            Log.i(TAG, "logEvent: json=" + json.toString());
            Utils.callUnity(Params.UNITY_LogEvent, json.toString());
        } catch (JSONException e) {
            Log.i(TAG, "logEvent: err,msg=" + e.getMessage());
        }

    }


    @JavascriptInterface
    public void intoWebHome() {
        Log.i(TAG, "intoWebHome: 进入游戏主页");
        MyWebView.openWebView();
        MyWebView.closeLoading();
    }

    @JavascriptInterface
    public void loadLevel() {
        Log.i(TAG, "loadLevel: 加载关卡");
        if (MyWebView.loaded_url.equals("https://cdn.example/game/index.html")) {
        }

    }

    @JavascriptInterface
    public void intoLevel() {
        Log.i(TAG, "loadLevel: 进入关卡");
        if (MyWebView.loaded_url.equals("https://cdn.example/game/index.html")) {
        }

    }

}

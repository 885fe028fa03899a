/*
 * Hosts a WebView as a layer over the UnityPlayer view and lets Unity drive it. Almost all state
 * is static and shared by the static and instance methods. loadUrl rebuilds the layout and WebView
 * through initWebView when the URL differs from loaded_url, adds the layer with addView and shows
 * a loading overlay. Repeating the same URL only re-adds the existing layer. Page scripts then
 * reach openWebView, closeLoading and closeWebView, and Unity's ad and payment results are passed
 * to the page as JavaScript calls. initWebView must run once with a UnityPlayer before loadUrl,
 * because loadUrl reuses the stored player.
 */
package com.unity3d.player.view;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.unity3d.player.MainActivity;
import com.unity3d.player.Params;
import com.unity3d.player.R;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.interfaces.MyJavaScriptInterface;
import com.unity3d.player.util.Utils;

import java.lang.reflect.Method;

import org.json.JSONObject;

public class MyWebView {
    private static String TAG = MyWebView.class.getSimpleName();
    public static String appId;
    private WebView webview;
    public static WebView webView;

    /**
     * Set only by initWebView. Every add and remove of the layers goes through it.
     */
    private static UnityPlayer unityPlayer;
    private static boolean isAdded = false;//判断webview是否被加载进Unityview
    private static View loading_view;
    private static View view;//通过LayoutInflater加载的webview布局
    private static ProgressBar progressBar;
    private static int progressStatus;
    private static RelativeLayout relativeLayout;
    private static RelativeLayout.LayoutParams layoutParams;//保存relativeLayout的高度，由屏幕高度减去横幅广告高度得出

    public static String loaded_url = "";//当前打开的游戏url

    public static void initWebView(UnityPlayer mUnityPlayer) {
        unityPlayer = mUnityPlayer;
        LayoutInflater layoutInflater = LayoutInflater.from(MainActivity.activity);
        // The layouts are inflated on the calling thread, outside the UI block. Each call replaces
        // view, loading_view and relativeLayout, so earlier views are no longer reachable through
        // these fields.
        view = layoutInflater.inflate(R.layout.webview, null);//加载webview布局
        loading_view = layoutInflater.inflate(R.layout.loading_view, null);  //加载loading界面布局
        //获取webview布局里的元素
        relativeLayout = (RelativeLayout) view.findViewById(R.id.webview_layout);
        // A fresh layout has its XML height, so the height saved by ChangeViewSize is applied
        // again here to keep the banner gap.
        if (layoutParams != null) {
            Log.i(TAG, "initWebView: 为relativeLayout");
            MyWebView.relativeLayout.setLayoutParams(layoutParams);
        }
        // When called from loadUrl, this already runs on the UI thread, and runOnUiThread then
        // runs the block at once. webView is therefore the new instance by the time loadUrl calls
        // webView.loadUrl.
        MainActivity.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (webView != null) webView.destroy();//销毁上一个webview，避免实例累积
                webView = new WebView(MainActivity.activity);
                webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                webView.setWebViewClient(new MyWebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);
                        Log.i(TAG, "onPageFinished: webview加载完成");
                        // The bridge object is registered again after each finished page load,
                        // under the same name used before loading.
                        webView.addJavascriptInterface(new MyJavaScriptInterface(), "AndroidFunction");//注册给js调用的参数
                    }
                });

                webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
                webView.getSettings().setAllowFileAccessFromFileURLs(false);
                webView.getSettings().setDomStorageEnabled(true);
                webView.getSettings().setDatabaseEnabled(true);
                webView.addJavascriptInterface(new MyJavaScriptInterface(), "AndroidFunction");
                webView.getSettings().setSupportZoom(false);
                webView.getSettings().setBuiltInZoomControls(false);
                webView.getSettings().setDisplayZoomControls(false);
                webView.getSettings().setJavaScriptEnabled(true);
                webView.getSettings().setDomStorageEnabled(true); // 启用DOM存储
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    try {
                        Class<?> clazz = Class.forName("android.webkit.WebView");
                        // The static debugging switch is looked up by reflection and invoked with
                        // a null receiver. Any failure is only logged, and setup continues.
                        Method method = clazz.getMethod("setWebContentsDebuggingEnabled", boolean.class);
                        if (method != null) {
                            method.setAccessible(true);
                            method.invoke(null, true);
                        }
                    } catch (Exception e) {
                        Log.i(TAG, "onClick: 出现错误,e=" + e.getMessage());
                    }
                }
                // The new WebView is attached to the newly inflated layout. It becomes visible
                // only when addView puts view on the UnityPlayer.
                relativeLayout.removeView(webView);
                relativeLayout.addView(webView);
            }
        });


    }

    public void loadUrl(String url, String app_id) {
        MainActivity.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Stored first because MyWebViewClient builds the cache path of every page request
                // from appId.
                MyWebView.appId = app_id;
                if (Utils.isNetWork()) {
                    // A different URL gets a full rebuild and reload, while the same URL only
                    // shows the existing layer and keeps the page state. When offline, nothing
                    // loads, loaded_url is kept and Unity is asked to show its network error page.
                    if (!loaded_url.equals(url)) {
                        initWebView(unityPlayer);
                        addView();
                        showLoading(true);
                        webView.loadUrl(url);

                    } else {
                        openWebView();
                    }
                    loaded_url = url;

                } else {
                    Utils.callUnity(Params.UNITY_IsShowNetworkErrPage, "true");
                }

            }
        });


    }


    public void interCallback() {
        MainActivity.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject json = new JSONObject();
                    json.put("code", 200);
                    json.put("message", "Ad played successfully");
                    // The JSON text sits inside single quotes, so the page function receives the
                    // string '{"code":200,"message":"Ad played successfully"}' and must parse it
                    // itself.
                    String callback = "window.interResponseCallback('" + json.toString() + "')";
                    Log.i(TAG, "run: 发放激励奖励");
                    webView.evaluateJavascript(callback, null);
                } catch (Exception e) {
                    Log.i(TAG, "rewardCallback: err=" + e.getMessage());

                }
            }
        });


    }

    public void rewardCallback(boolean isOver) {
        MainActivity.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Nothing is sent to the page when isOver is false, so the page only hears
                    // about completed ads.
                    if (isOver) {
                        JSONObject json = new JSONObject();
                        json.put("code", 200);
                        json.put("message", "Ad played successfully");
                        String callback = "window.adResponseCallback('" + json.toString() + "')";
                        Log.i(TAG, "run: 发放激励奖励");
                        webView.evaluateJavascript(callback, null);
                    }
                } catch (Exception e) {
                    Log.i(TAG, "rewardCallback: err=" + e.getMessage());

                }
            }
        });


    }

    public void paymentCallback(boolean isSuc) {
        MainActivity.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject json = new JSONObject();
                    // Success sends code 200 with "Success". Failure sends code 517 with "Failed "
                    // including its trailing space, which page code comparing messages must
                    // expect.
                    if (isSuc) {
                        json.put("code", 200);
                        json.put("message", "Success");
                    } else {
                        json.put("code", 517);
                        json.put("message", "Failed ");

                    }
                    Log.i(TAG, "run:paymentCallback");
                    String callback = "window.paymentCallback('" + json.toString() + "')";

                    webView.evaluateJavascript(callback, null);
                } catch (Exception e) {
                    Log.i(TAG, "rewardCallback: err=" + e.getMessage());

                }
            }
        });


    }

    public static void openWebView() {
        MainActivity.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Does nothing until initWebView has inflated view.
                if (view != null) {
                    Log.i(TAG, "run: 打开网页");
                    addView();
                }
            }
        });


    }

    public static void closeWebView() {
        MainActivity.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Clearing the flag lets the next addView attach view again. The WebView is not
                // destroyed, so its page survives until initWebView replaces it.
                isAdded = false;
                unityPlayer.removeView(view);
            }
        });


    }

    public static void addView() {
        MainActivity.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The flag stops view from being added a second time, which Android rejects for a
                // view that already has a parent.
                if (view != null && !isAdded) {
                    isAdded = true;
                    unityPlayer.addView(view);
                }
            }
        });
    }

    public static void showLoading(boolean isHome) {
        MainActivity.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loading_view != null) {
                    ImageView back_button = (ImageView) loading_view.findViewById(R.id.back_button);
                    // On the home page the back button is shown and closes both the layer and the
                    // overlay. Otherwise it is hidden.
                    if (isHome) {
                        back_button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                closeWebView();
                                closeLoading();
                            }
                        });
                        back_button.setVisibility(View.VISIBLE);
                    } else {
                        back_button.setVisibility(View.GONE);
                    }
                    progressStatus = 0;
                    progressAdd();
                    // In loadUrl this runs after addView, so the overlay sits above the web layer
                    // until closeLoading removes it, for example when the page calls intoWebHome.
                    unityPlayer.addView(loading_view);

                }
            }
        });


    }

    public static void closeLoading() {
        MainActivity.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loading_view != null) {
                    unityPlayer.removeView(loading_view);
                }
            }
        });

    }

    public void ChangeViewSize(int bannerHeight) {
        Log.i(TAG, "ChangeViewSize: bannerHeight=" + bannerHeight);
        WindowManager wm = (WindowManager) MainActivity.activity.getSystemService(Context.WINDOW_SERVICE);
        // Stays 0 when the WindowManager is unavailable, and 0 is the failure signal checked
        // below.
        int adjustedHeight = 0;
        DisplayMetrics displayMetrics = new DisplayMetrics();
        if (wm != null) {
            wm.getDefaultDisplay().getMetrics(displayMetrics);
            Log.i(TAG, "ChangeViewSize: displayMetrics.heightPixels=" + displayMetrics.heightPixels);
            int height = displayMetrics.heightPixels;
            //计算高度需要减掉横幅广告的高度
            adjustedHeight = height - bannerHeight;
        }
        // A banner exactly as tall as the screen also gives 0 and is reported as a failure. "YES"
        // is sent right after the resize is posted, before the UI thread has applied it.
        if (adjustedHeight != 0) {
            int finalHeight = adjustedHeight;
            MainActivity.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.i(TAG, "run: finalHeight=" + finalHeight);
                    // Kept in the static field so that initWebView can reapply it to layouts
                    // inflated later.
                    layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, finalHeight);
                    relativeLayout.setLayoutParams(layoutParams);
                }
            });

            Utils.callUnity(Params.UNITY_SetBannerRect, "YES");
        } else {
            Log.e(TAG, "ChangeViewSize: 获取高度失败");
            Utils.callUnity(Params.UNITY_SetBannerRect, "NO");

        }


    }

    public static void progressAdd() {
        Log.i(TAG, "onCreate: 显示进度条");
        // loading_view must already be inflated, otherwise this lookup throws.
        progressBar = (ProgressBar) loading_view.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.VISIBLE);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Steps by 1 every 100 ms, so the bar reaches 100 after about 10 seconds
                // regardless of real page progress.
                while (progressStatus < 100) {
                    progressStatus += 1;
                    progressBar.setProgress(progressStatus);
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        thread.start();
    }


}

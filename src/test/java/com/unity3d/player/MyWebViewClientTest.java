/*
 * Tests the WebView client's request interception against a local JDK HTTP server. A file bundled
 * in the app's assets is answered directly. Other files under the game url return null at first,
 * so the WebView loads them itself, while a copy is downloaded into the external cache under the
 * app id and served from there later. A path that climbs out of the game folder is neither fetched
 * nor written, and a file still downloading is held back until it is complete. The server records
 * each path it serves, so the test can see which requests reached the network.
 */
package com.unity3d.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.view.MyWebView;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyWebViewClientTest {

    @Test
    public void requestsAreServedFromAssetsOrTheAppCache() throws Exception {
        // 14 bytes of script; the slow handler sends them as 4 then 10, so a partial file sits on
        // disk mid-download.
        byte[] level = "var level = 2;".getBytes(StandardCharsets.UTF_8);
        List<String> served = new CopyOnWriteArrayList<>();
        // Port 0 lets the OS pick a free port; the address read back below gives the real one.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        CountDownLatch rest = new CountDownLatch(1);
        // The longer prefix wins over "/", so slow requests never enter the served list; the
        // handler sends the full length header and 4 bytes, then blocks until the latch opens.
        server.createContext("/game/slow/", exchange -> {
            exchange.sendResponseHeaders(200, level.length);
            exchange.getResponseBody().write(level, 0, 4);
            exchange.getResponseBody().flush();
            try {
                rest.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            exchange.getResponseBody().write(level, 4, level.length - 4);
            exchange.close();
        });
        // A cached pool lets the blocked slow handler keep its thread while other requests are
        // still answered.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            served.add(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(200, level.length);
            exchange.getResponseBody().write(level);
            exchange.close();
        });
        server.start();
        String host = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            new MyWebView().loadUrl(host + "/game/index.html", "app1");
            WebView webView = MyWebView.webView;

            // game.js is answered from the app's bundled assets with no server request, which is
            // why served is still empty afterwards.
            assertEquals("window.game = \"chaonao\";\n", read(intercept(webView, host + "/game/js/game.js")));

            // The first request for an uncached file returns null and starts the download into the
            // cache.
            assertNull(intercept(webView, host + "/game/js/level.js"));
            File cached = new File(activity.getExternalCacheDir(), "app1/game/js/level.js");
            // Polls up to 50 × 100 ms = 5 s until all 14 bytes are on disk.
            for (int i = 0; i < 50 && cached.length() < level.length; i++) {
                Thread.sleep(100);
            }
            assertEquals("var level = 2;", read(intercept(webView, host + "/game/js/level.js")));
            // Only the download reached the server; the second level.js request was answered from
            // the cache.
            assertEquals(List.of("/game/js/level.js"), served);

            // The .. segments would climb above the cache folder; nothing is written there, and
            // served stays at 1, so nothing was fetched.
            assertNull(intercept(webView, host + "/game/../../../../escape.js"));
            assertFalse(new File(activity.getExternalCacheDir(), "../../escape.js").exists());
            assertEquals(1, served.size());

            // A file still downloading is not served from the cache, and is once it is whole.
            File slowDir = new File(activity.getExternalCacheDir(), "app1/game/slow");
            assertNull(intercept(webView, host + "/game/slow/level.js"));
            for (int i = 0; i < 50 && (slowDir.list() == null || slowDir.list().length == 0); i++) {
                Thread.sleep(100);
            }
            // The file now exists with 4 of its 14 bytes and still must not be served.
            assertNull(intercept(webView, host + "/game/slow/level.js"));
            // Releases the handler so the remaining 10 bytes are written and the exchange closes.
            rest.countDown();
            File slow = new File(slowDir, "level.js");
            for (int i = 0; i < 50 && slow.length() < level.length; i++) {
                Thread.sleep(100);
            }
            assertEquals("var level = 2;", read(intercept(webView, host + "/game/slow/level.js")));
        } finally {
            server.stop(0);
        }
    }

    /**
     * Calls the client's shouldInterceptRequest directly with a minimal GET subresource request,
     * so no real page load is needed.
     */
    private static WebResourceResponse intercept(WebView webView, String url) {
        return shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        });
    }

    /**
     * Decodes the whole response body as UTF-8; a null response fails here with
     * NullPointerException.
     */
    private static String read(WebResourceResponse response) throws Exception {
        return new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
    }
}

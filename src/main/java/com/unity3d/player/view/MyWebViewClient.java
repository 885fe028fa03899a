/*
 * Serves WebView resource requests from a bundled asset, a copy in the external cache directory,
 * or the network, in that order. shouldInterceptRequest maps each URL to an asset path and to a
 * cache path keyed by MyWebView.appId. On a cache miss it starts a background download into that
 * path and returns null. WebView then fetches the resource itself this time, and later requests
 * can use the saved copy.
 */
package com.unity3d.player.view;

import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.unity3d.player.MainActivity;
import com.unity3d.player.util.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MyWebViewClient extends WebViewClient {
    private final ExecutorService executorService = Executors.newFixedThreadPool(5);
    public static String file_dir;
    private static String TAG = MyWebViewClient.class.getSimpleName();


    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        Log.i(TAG, "shouldInterceptRequest: url=" + request.getUrl().toString());
        if (request != null && request.getUrl() != null) {
            String ResUrl = request.getUrl().toString();
            try {

                // For a URL with no dot, lastIndexOf returns -1 and substring throws. The catch
                // below then returns null, leaving the request to WebView.
                String suffix = ResUrl.substring(ResUrl.lastIndexOf("."));
                if (suffix.lastIndexOf("?") > -1) {
                    suffix = suffix.substring(0, suffix.lastIndexOf("?"));
                }


                String path = extractDirectoryPath(ResUrl);
                String file_path = path.substring(path.indexOf('/', path.indexOf('/') + 1) + 1);
                String file_name = ResUrl.substring(ResUrl.lastIndexOf("/") + 1);
                InputStream localFileStream = CheckLocalFile(file_path + file_name);
                if (localFileStream != null) {
                    // A bundled asset takes precedence over both the cache and the network.
                    return new WebResourceResponse("", "UTF-8", localFileStream);
                }

                // The cache name keeps the full directory path and the query, so the example above
                // caches to appId/a/b/c.js?v=1. Each distinct query string gets its own file.
                File file = new File(view.getContext().getExternalCacheDir(), MyWebView.appId + path + file_name);
                File folder = new File(view.getContext().getExternalCacheDir() + "/" + MyWebView.appId + path);
                File cacheDir = view.getContext().getExternalCacheDir();
                // If either canonical path falls outside the cache directory, the request is left
                // to WebView.
                if (!isInsideDir(cacheDir, file) || !isInsideDir(cacheDir, folder)) {
                    return null;
                }
                //不存在就创建
                if (!folder.exists()) {
                    folder.mkdirs();
                }
                if (!file.exists()) {
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            HttpURLConnection conn = null;
                            File part = null;
                            try {
                                URL remoteURL = new URL(ResUrl);
                                conn = (HttpURLConnection) remoteURL.openConnection();
                                conn.setConnectTimeout(5000);
                                conn.setRequestMethod("GET");
                                conn.setDoInput(true);
                                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                                    Log.i(TAG, "run: 网络获取成功");
                                    //先写临时文件，下载完整后再改名，残缺的文件不会被当作缓存
                                    part = File.createTempFile(file.getName(), null, folder);
                                    try (InputStream in = conn.getInputStream(); FileOutputStream fos = new FileOutputStream(part)) {
                                        int len = -1;
                                        byte[] buff = new byte[1024];
                                        while ((len = in.read(buff)) != -1) {
                                            fos.write(buff, 0, len);
                                        }
                                    }
                                    part.renameTo(file);
                                }
                            } catch (Exception e) {
                                Log.i(TAG, "run: err=" + e.getMessage());
                                e.printStackTrace();
                            } finally {
                                // After a successful rename the temp path no longer exists. Delete
                                // therefore only removes what a failed or interrupted download
                                // left behind.
                                if (part != null) part.delete();
                                if (conn != null) conn.disconnect();
                            }
                        }
                    }).start();

                }

                // The download has only just started, so on a cache miss this check normally fails
                // and the request goes to the network.
                if (file.exists()) {
                    Log.i(TAG, "shouldInterceptRequest: 访问的文件存在,name=" + file.getName());
                    //在这里过滤一下

                    if (FilterFile(file) && Utils.isNetWork()) {
                        // Files matched by FilterFile come from the network whenever it is
                        // available. Their cached copy is served only when offline.
                        return null;


                    } else {
                        BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
                        return new MyWebResourceResponse("", "UTF-8", bis);
                    }
                }


            } catch (Exception e) {
                Log.i(TAG, "shouldInterceptRequest: err =" + e.getMessage());
            }

        }
        return null;
    }

    private static boolean isInsideDir(File baseDir, File target) throws java.io.IOException {
        // A null base falls back to the canonical form of the empty path, which is the process
        // working directory.
        String base = (baseDir != null ? baseDir : new File("")).getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return targetPath.equals(base) || targetPath.startsWith(prefix);
    }

    private boolean FilterFile(File file) {
        if (file.getName().equals("customs_with_project?project_id=143")) {
            return true;

        } else if (file.getName().equals("index.b1bac.js")) {
            return true;
        }
        return false;

    }


    public InputStream CheckLocalFile(String filePath) {
        try {
            Log.i(TAG, "CheckLocalFile: filename="+filePath);
            // The query is dropped, so "b/c.js?v=1" looks up the asset "chaonao/b/c.js". Any open
            // failure means the file is not bundled.
            String assetPath = filePath.split("\\?")[0];
            InputStream assetStream = MainActivity.activity.getAssets().open("chaonao/" + assetPath);
            Log.i(TAG, "CheckLocalFile: 文件存在,"+assetPath);

            return assetStream;
        } catch (Exception e) {
            Log.i(TAG, "CheckLocalFile: 文件不存在");

            return null;
        }

    }

    public static String extractDirectoryPath(String urlString) {
        try {
            URL url = new URL(urlString);
            String path = url.getPath();

            // 提取最后一个"/"之前的部分
            int lastSlashIndex = path.lastIndexOf('/');
            // "/a/b/c.js" gives "/a/b/". An empty URL path gives an empty string, because
            // lastIndexOf returns -1.
            String directoryPath = path.substring(0, lastSlashIndex + 1); // 包括最后一个斜杠

            return directoryPath;
        } catch (Exception e) {
            e.printStackTrace();
            return ""; // 如果解析出错，返回空字符串
        }
    }


}

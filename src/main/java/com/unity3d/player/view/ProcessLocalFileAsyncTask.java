/*
 * Wraps an already opened InputStream in a WebResourceResponse on the AsyncTask background thread.
 * onPostExecute takes no action, so the response is reachable only through the task's own result.
 * ClearWebViewRunnable empties the task's WebView when run.
 */
package com.unity3d.player.view;

import android.os.AsyncTask;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.InputStream;

class ProcessLocalFileAsyncTask extends AsyncTask<Void, Void, WebResourceResponse> {
    private WebView webView;
    private InputStream stream;
    private String TAG=ProcessLocalFileAsyncTask.class.getSimpleName();
    public ProcessLocalFileAsyncTask(WebView webView, InputStream stream) {
        this.webView = webView;
        this.stream = stream;
    }

    // 清空任务所属WebView的内容
    static class ClearWebViewRunnable implements Runnable {
        final ProcessLocalFileAsyncTask task;

        ClearWebViewRunnable(ProcessLocalFileAsyncTask task) {
            this.task = task;
        }

        @Override
        public void run() {
            // Loading empty HTML with no base URL replaces whatever page the WebView was showing.
            this.task.webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        }
    }

    @Override
    protected WebResourceResponse doInBackground(Void... voids) {
        return new WebResourceResponse("", "UTF-8", stream);
    }

    @Override
    protected void onPostExecute(WebResourceResponse response) {

    }
}

package com.unity3d.player.view;

// 清空任务所属WebView的内容
class ProcessLocalFileAsyncTask$1 implements Runnable {
   final ProcessLocalFileAsyncTask task;

   ProcessLocalFileAsyncTask$1(ProcessLocalFileAsyncTask task) {
      this.task = task;
   }

   @Override
   public void run() {
      ProcessLocalFileAsyncTask.getWebView(this.task).loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
   }
}

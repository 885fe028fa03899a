/*
 * Starts the SDK from a ContentProvider's onCreate, which Android runs before
 * Application.onCreate. onCreate registers lifecycle callbacks, queues device id preparation on a
 * background executor, then initialises analytics and push on the calling thread.
 */
package ai.solsavia.sdk;

import ai.solsavia.analyse.core.AnalyseManager;
import ai.solsavia.common.DeviceIdsManager;
import ai.solsavia.common.LifecycleManager;
import ai.solsavia.common.log.DevLogKt;
import ai.solsavia.common.utils.ContextUtils;
import ai.solsavia.code.TaskExecutor;
import ai.solsavia.push.PushProvider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * ContentProvider for the SDK.
 * 用于自动初始化（和FileProvider一样）
 */
public class EmProvider extends ContentProvider {

  public static final String TAG = "EmProvider";

  @Override
  public boolean onCreate() {
    Context context = this.getContext();
    if (context != null) {
      try {
        // A failure here is swallowed so analytics and push still initialise.
        LifecycleManager.registerLifecycleCallback(ContextUtils.getApplication());
      } catch (Exception ignore) {
      }
      TaskExecutor.executor.execute(
          () -> {
            // Runs off the calling thread, so AnalyseManager.init may start before device ids are
            // ready; the passed callback just returns null.
            DeviceIdsManager.prepareIds(context, () -> null);
          });
      AnalyseManager.getInstance().init(context);
      PushProvider.getInstance().init();
    } else {
      DevLogKt.logE(TAG + ", Could not add uri match because context is null");
      // Returning false reports failed creation; no part of the SDK is initialised then.
      return false;
    }
    return true;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    // Queries and type lookups return null, and delete and update report zero rows, so the
    // provider exposes no data.
    return null;
  }

  @Override
  public String getType(Uri uri) {
    return null;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    return null;
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    return 0;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    return 0;
  }
}

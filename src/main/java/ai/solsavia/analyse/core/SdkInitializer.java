/*
 * Applies configuration and runs SDK startup. initAsync starts a timer named "#sdk_init" and moves
 * the init request onto the background executor, waiting for device IDs first when they are not
 * ready. applyConfig pushes AnalyseConfig values into the manager, the debug log switch, the
 * session tracker and the flush settings. It also keeps the config, which other code reads later
 * for auto-track checks. reportInitResult records the outcome as a "#sdk_init" event.
 */
package ai.solsavia.analyse.core;

import ai.solsavia.code.AnalyseConfig;
import ai.solsavia.code.CoreSettings;
import ai.solsavia.code.ErrorInfo;
import ai.solsavia.code.SessionTracker;
import ai.solsavia.code.TagUtils;
import ai.solsavia.common.DeviceIdsManager;
import ai.solsavia.common.log.LogSettingsKt;
import ai.solsavia.common.utils.ContextUtils;
import ai.solsavia.code.TaskExecutor;
import ai.solsavia.common.utils.SPUtils;

import org.json.JSONObject;

/**
 * SDK初始化器
 * 单例模式，负责SDK初始化管理
 */
public class SdkInitializer {
    public static final String LOG_TAG = ai.solsavia.code.TagUtils.buildTag(SdkInitializer.class, new StringBuilder(), ": ");

    public interface InitCallback {
    }

    public int status = 1;
    public ErrorInfo initResult = null;
    public boolean initialized = false;

    public AnalyseConfig config;

    public SdkInitializer() {
    }

    /**
     * 初始化SDK
     * 
     * @param appKey 应用Key
     */
    public static void initAsync(String appKey, InitCallback initCallback) {
        // 开始计时SDK初始化耗时
        AnalyseManager.getInstance().timeEvent("#sdk_init");

        // 在后台线程中执行初始化逻辑
        TaskExecutor.executor.execute(() -> {
            // When IDs are already prepared, the request goes out at once; otherwise it is sent
            // from the callback passed to prepareIds.
            if (DeviceIdsManager.isReady()) {
                RequestBuilder.sendInitRequest(appKey, initCallback);
            } else {
                DeviceIdsManager.prepareIds(ContextUtils.getApplication(), () -> {
                    RequestBuilder.sendInitRequest(appKey, initCallback);
                    return null;
                });
            }
        });
    }

    /**
     * 上报初始化结果
     */
    public static void reportInitResult(SdkInitializer initializer, ErrorInfo errorInfo) {
        try {
            JSONObject object = new JSONObject();
            // A null errorInfo means success and is reported as code 200; otherwise the error's
            // code and message are sent. Any JSON or tracking exception is swallowed, so reporting
            // never throws to the caller.
            if (errorInfo != null) {
                object.put("#init_code", errorInfo.errorCode);
                object.put("#init_fail_reason", errorInfo.errorMessage);
            } else {
                object.put("#init_code", 200);
            }
            AnalyseManager.getInstance().trackInternal("#sdk_init", object);
        } catch (Exception e) {
        }
    }

    /**
     * 应用配置参数到SDK组件
     */
    public final void applyConfig(AnalyseConfig config) {
        this.config = config;
        AnalyseManager analyseManager = AnalyseManager.getInstance();
        // 启用AutoTrack功能
        analyseManager.enableInitAutoTrack(config);
        // Debug logging is on when either the manager already has logging enabled or the config
        // sets debugMode to 1.
        // 设置调试日志开关
        LogSettingsKt.setDebugEnabled(analyseManager.isLogEnabled() || config.debugMode == 1);
        // 设置会话超时时间（使用配置的秒数，转换为毫秒）
        SessionTracker sessionTracker = SessionTracker.SessionTrackerHolder.instance;
        // Seconds become milliseconds, e.g. 30 becomes 30000; zero or a negative value leaves the
        // tracker's current timeout unchanged.
        long sessionTimeout = config.sessionTimeoutSeconds * 1000L;
        if (sessionTimeout > 0L) {
            sessionTracker.sessionTimeoutMs = sessionTimeout;
        }
        CoreSettings settings = CoreSettings.SingletonHolder.INSTANCE;
        int bulkSize = config.flushBulkSize;
        int bulkInterval = config.flushIntervalSeconds * 1000;
        // Only positive values are persisted with SPUtils, so a zero in the config does not
        // overwrite a value stored earlier.
        if (bulkSize > 0) {
            SPUtils.putInt("flush_bulk_size", bulkSize);
        }
        if (bulkInterval > 0) {
            SPUtils.putInt("flush_bulk_interval", bulkInterval);
        }
        // The live settings fall back to defaults: a bulk size of 0 becomes 5, and a flush
        // interval of 0 seconds (0 ms, under 1000) becomes 5000 ms, while 10 seconds stays 10000
        // ms.
        settings.bulkSize = bulkSize <= 0 ? 5 : bulkSize;
        settings.flushInterval = bulkInterval < 1000 ? 5000 : bulkInterval;
    }

    /**
     * Stores the flag on the given instance and returns the same value, so a caller can set and
     * test it in one expression.
     */
    public static boolean setInitialized(SdkInitializer initializer, boolean initialized) {
        initializer.initialized = initialized;
        return initialized;
    }

    /**
     * Holds the shared instance, created when the holder class is first used; the constructor is
     * public, so other instances can still be made.
     */
    public static final class SingletonHolder {
        public static final SdkInitializer INSTANCE = new SdkInitializer();
    }
}

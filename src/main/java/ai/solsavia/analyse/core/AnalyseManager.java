/*
 * AnalyseManager is the singleton entry point of an analytics SDK. It starts the SDK, records
 * custom, system, page, click and purchase events, and forwards user-property operations. Every
 * event is recorded through trackInternal, which hands it to EventReporter. User-property events
 * go through the shared PropertyTracker instead. Super properties, the account id, the ssid and
 * the login time are kept in SharedPreferences via SPUtils. Super-property updates run on
 * TaskExecutor under one lock. Auto-tracking is gated in one of two modes: the local event-type
 * list set by enableAutoTrack is consulted only while priority is NORMAL and enableAutoTrack has
 * run; otherwise the server config's bit mask decides.
 */
package ai.solsavia.analyse.core;

import ai.solsavia.analyse.EmAnalytics;
import ai.solsavia.analyse.IgnoreTrackAppClick;
import ai.solsavia.analyse.IgnoreTrackAppViewScreen;
import ai.solsavia.analyse.IgnoreTrackAppViewScreenAndAppClick;
import ai.solsavia.analyse.TrackEventListener;
import ai.solsavia.code.ScreenTrackingCallback;
import ai.solsavia.code.ViewFragmentUtils;
import ai.solsavia.code.EventReporter;
import ai.solsavia.code.JsonValidator;
import ai.solsavia.code.DeviceIdStore;
import ai.solsavia.code.ConversionSyncDispatcher;
import ai.solsavia.code.CrashTracker;
import ai.solsavia.code.CoreSettings;
import ai.solsavia.code.AnalyseConfig;
import ai.solsavia.code.DurationCalculator;
import ai.solsavia.code.AppInstallTracker;
import ai.solsavia.code.ClickTracker;
import ai.solsavia.code.ErrorReporter;
import ai.solsavia.code.FragmentValidator;
import ai.solsavia.code.OrientationDetector;
import ai.solsavia.code.ActivityPropertyProvider;
import ai.solsavia.code.JsonMerger;
import ai.solsavia.code.TaskExecutor;
import ai.solsavia.code.FragmentRegistry;
import ai.solsavia.code.AdjustTimestamp;
import ai.solsavia.code.ActivityCreatedCallback;
import ai.solsavia.code.SessionTracker;
import ai.solsavia.code.ClickInfoInjector;
import ai.solsavia.code.ViewPathUtils;
import ai.solsavia.code.ClickEventContext;
import ai.solsavia.code.AppStartExitTracker;
import ai.solsavia.code.FragmentTrackRegistrar;
import ai.solsavia.code.PropertyTracker;
import ai.solsavia.code.ReservedKeys;
import ai.solsavia.common.BaseConstants;
import ai.solsavia.common.LifecycleManager;
import ai.solsavia.common.log.DevLogKt;
import ai.solsavia.common.log.LogSettingsKt;
import ai.solsavia.common.log.SLogKt;
import ai.solsavia.common.utils.AppUtils;
import ai.solsavia.common.utils.ContextUtils;
import ai.solsavia.common.utils.DeviceUtils;
import ai.solsavia.common.utils.SPUtils;
import ai.solsavia.sdk.code.R;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.hardware.SensorManager;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * Only one instance ever exists, reached through getInstance. All mutable state below is
 * per-instance and therefore process-wide.
 */
public class AnalyseManager {
    private static final String TAG = "AnalyseManager" + ": ";
    /**
     * Receives every user-property event (#user_set, #user_add, #user_unset and so on) built by
     * the user* methods.
     */
    private final PropertyTracker mUserOperationHandler;
    /**
     * Maps an event name to the time timeEvent started it. timeEvent puts an entry and
     * obtainEventDur removes it. The concurrent map allows starting and ending timers from
     * different threads.
     */
    private final Map<String, AdjustTimestamp> mTrackTimer;
    private boolean mLogEnabled = false;
    /**
     * Becomes true on the first enableAutoTrack call and is never reset here. It is half of the
     * condition that selects the local event-type list over the server mask.
     */
    private boolean mHasEnabled = false;
    /**
     * Set only by enableInitAutoTrack: config mode 1 gives SERVER, and anything else, including a
     * null config, gives NORMAL.
     */
    private AutoTrackPriority mAutoTrackPriority = AutoTrackPriority.NORMAL;
    /**
     * Null until enableAutoTrack receives a non-null list. Each later call replaces its contents
     * instead of merging.
     */
    private List<EmAnalytics.AutoTrackEventType> mAutoTrackEventTypeList;
    private List<Class<?>> mIgnoredViewTypeList;
    /**
     * Holds Class.hashCode values, not Class objects. The isAutoTrack*Ignored checks compare hash
     * codes the same way.
     */
    private List<Integer> mAutoTrackIgnoredCls;
    private TrackEventListener mTrackEventListener;
    /**
     * Created lazily when orientation tracking is enabled and set back to null when it is
     * disabled, so the next enable builds a fresh detector.
     */
    private OrientationDetector mOrientationDetector;

    /**
     * The three tracker registrations run exactly once, because the holder class creates a single
     * instance.
     */
    private AnalyseManager() {
        this.mTrackTimer = new ConcurrentHashMap<>();
        this.mUserOperationHandler = new PropertyTracker();

        AppStartExitTracker.getInstance().register();
        ScreenTrackingCallback.getInstance().register();
        new FragmentTrackRegistrar().register();
    }

    /**
     * Uses the holder idiom: the instance is built on first access, and the JVM's class
     * initialisation makes that thread-safe.
     */
    public static AnalyseManager getInstance() {
        return AnalyseManager.SingletonHolder.INSTANCE;
    }

    /**
     * onType is the bit mask of enabled types and eventType is the bit(s) of this event. The event
     * passes only when all of its bits are set: onType 0b0110 with eventType 0b0010 gives 0b0010,
     * which equals eventType, so it is tracked. eventType 0b0001 gives 0, so it is rejected.
     */
    public void autoTrack(int onType, int eventType, String eventName, JSONObject properties) {
        if (eventType <= 0) {
            SLogKt.sLogW(TAG + "track event " + eventName + " failed: eventType is null.");
        } else if (TextUtils.isEmpty(eventName)) {
            SLogKt.sLogW(TAG + "track event " + eventName + " failed: eventName is null.");
        } else {
            // Same mode switch as isAutoTrackEventType. The local onType check applies only in
            // NORMAL mode after enableAutoTrack. SERVER mode, or NORMAL mode before
            // enableAutoTrack, falls to the server mask.
            if (AnalyseManager.AutoTrackPriority.SERVER != this.mAutoTrackPriority && this.mHasEnabled) {
                if ((onType & eventType) == eventType) {
                    this.trackInternal(eventName, properties);
                } else {
                    SLogKt.sLogW(TAG + "track event " + eventName + " failed: AutoTrack not enable.");
                }

            } else {
                // If no server config has been applied yet, the event is dropped without a log
                // line.
                AnalyseConfig config = SdkInitializer.SingletonHolder.INSTANCE.config;
                if (config != null) {
                    // 服务端下发的自动埋点事件位掩码
                    boolean isEventEnabled = eventType > 0 && config.autoTrackMask > 0
                            && (config.autoTrackMask & eventType) == eventType;
                    // Example: mask 5 (0b101) with eventType 4 gives 4, so the event is tracked.
                    // eventType 2 gives 0, so it is rejected.
                    if (isEventEnabled) {
                        this.trackInternal(eventName, properties);
                    } else {
                        SLogKt.sLogW(TAG + "track event " + eventName + " failed: config not allowed.");
                    }
                }

            }
        }
    }

    /**
     * mHasEnabled is set before the null check. A null list still switches to local mode, and with
     * no list stored isAutoTrackEventType then returns false.
     */
    public void enableAutoTrack(List<EmAnalytics.AutoTrackEventType> eventTypeList) {
        this.mHasEnabled = true;
        if (eventTypeList != null) {
            try {
                if (this.mAutoTrackEventTypeList == null) {
                    this.mAutoTrackEventTypeList = new CopyOnWriteArrayList<>();
                }

                // Clearing before adding makes the new list replace the old one. Passing an empty
                // list disables every local type.
                this.mAutoTrackEventTypeList.clear();
                this.mAutoTrackEventTypeList.addAll(eventTypeList);
                // Install/update tracking and crash capture start as soon as they are enabled, not
                // on the next event; under SERVER priority the server's mask decides install too.
                if (isAutoTrackEventType(EmAnalytics.AutoTrackEventType.TRACK_INSTALL)) {
                    AppInstallTracker.InstanceHolder.INSTANCE.trackInstallOrUpdate();
                }

                // Crash capture checks the caller's list directly rather than
                // isAutoTrackEventType. It is therefore installed whenever TRACK_CRASH is listed,
                // even under SERVER priority.
                if (eventTypeList.contains(EmAnalytics.AutoTrackEventType.TRACK_CRASH)) {
                    CrashTracker crashTracker = CrashTracker.Holder.instance;
                    if (crashTracker != null) {
                        crashTracker.install();
                    }
                }
            } catch (Exception e) {
                // Failures are only logged, so callers never see an exception from this method.
                SLogKt.sLogW(TAG + "enableAutoTrack failed: " + e);
            }

        }
    }

    /**
     * Each of the two low bits is dispatched on its own: 3 (0b0011) syncs both parts, 2 syncs only
     * the second, and 0 or higher bits sync nothing.
     */
    public void enableConversionDataSync(int conversionPart, Object conversionData) {
        if ((conversionPart & 0b0001) > 0) {
            ConversionSyncDispatcher.syncConversionData(0b0001, conversionData);
        }
        if ((conversionPart & 0b0010) > 0) {
            ConversionSyncDispatcher.syncConversionData(0b0010, conversionData);
        }
    }

    /**
     * Called with the init config. Beyond choosing the priority, it starts install tracking and
     * crash capture when the config enables them. A null config only resets the priority to
     * NORMAL.
     */
    public void enableInitAutoTrack(AnalyseConfig config) {
        if (config == null) {
            this.mAutoTrackPriority = AnalyseManager.AutoTrackPriority.NORMAL;
        } else {
            if (config.autoTrackMode == 1) {
                this.mAutoTrackPriority = AnalyseManager.AutoTrackPriority.SERVER;
            } else {
                this.mAutoTrackPriority = AnalyseManager.AutoTrackPriority.NORMAL;
            }

            if (config.isAutoTrackEnabled(EmAnalytics.AutoTrackEventType.TRACK_INSTALL)) {
                AppInstallTracker.InstanceHolder.INSTANCE.trackInstallOrUpdate();
            }

            if (config.isAutoTrackEnabled(EmAnalytics.AutoTrackEventType.TRACK_CRASH)) {
                CrashTracker crashTracker = CrashTracker.Holder.instance;
                if (crashTracker != null) {
                    crashTracker.install();
                }
            }

        }
    }

    /**
     * 配置第三方sdk转化数据上报
     *
     * @param part       第三方sdk
     * @param conversion 需要自定义转化
     */
    public void enableThirdPartyDataSync(int part, Map<String, Object> conversion) {
        DevLogKt.logD(ConversionSyncDispatcher.TAG + "enableThirdPartyDataSync:" + part + "\ndata: " + conversion);
        Map<String, Object> map;

        // A null map still produces a payload, because the four identity keys are added below.
        if (conversion == null) {
            map = new HashMap<>();
        } else {
            // The caller's map is the fallback: if iterating it throws, that same map is used and
            // receives the identity keys below.
            map = conversion;
            Map<String, Object> filtered = new HashMap<>();
            try {
                for (Map.Entry<String, Object> entry : conversion.entrySet()) {
                    if (entry != null) {
                        String key = entry.getKey();
                        Object value = entry.getValue();
                        // Entries with null or empty keys are dropped. Null values are kept.
                        if (TextUtils.isEmpty(key)) {
                            continue;
                        }
                        filtered.put(key, value);
                    }
                }
                // On success the filtered copy replaces the reference, so the caller's map is not
                // modified.
                map = filtered;
            } catch (Exception ignored) {
            }
        }
        // These four identity keys overwrite any caller entries with the same names.
        map.put("appKey", DeviceIdStore.appKey);
        // 添加ssid
        map.put("ssid", getInstance().getSSID());
        // 添加emCdid
        map.put("emCdid", DeviceIdStore.loadCdid());
        // 添加emUid
        map.put("emUid", DeviceUtils.getUUID());
        // Same per-bit dispatch as enableConversionDataSync: part 3 sends the map to both targets.
        if ((part & 0b0001) > 0) {
            ConversionSyncDispatcher.dispatchMapData(0b0001, map);
        }

        if ((part & 0b0010) > 0) {
            ConversionSyncDispatcher.dispatchMapData(0b0010, map);
        }
    }

    /**
     * 屏幕方向监听
     */
    public void enableTrackScreenOrientation(boolean enable) {
        // Enabling twice reuses the existing detector. Disabling when none exists does nothing.
        try {
            Application application = ContextUtils.getApplication();
            if (enable) {
                if (this.mOrientationDetector == null) {
                    this.mOrientationDetector = new OrientationDetector(application, SensorManager.SENSOR_DELAY_NORMAL);
                }

                this.mOrientationDetector.enable();
                this.mOrientationDetector.setOrientationEnabled(true);
            } else if (this.mOrientationDetector != null) {
                this.mOrientationDetector.disable();
                this.mOrientationDetector.setOrientationEnabled(false);
                this.mOrientationDetector = null;
            }

        } catch (Exception e) {
            SLogKt.sLogW(TAG + "enableTrackScreenOrientation error: " + e.getMessage());
        }
    }

    /**
     * 上报所有的事件数据
     */
    public void flush() {
        // isEnabled returns true unconditionally, so this guard always passes.
        if (!isEnabled()) {
            return;
        }
        // 向上报线程发送 flush 消息
        CoreSettings.SaveWorker saveWorker = CoreSettings.SingletonHolder.INSTANCE.saveWorker;
        Message message = Message.obtain();
        // What 2 is the flush command understood by the save worker's handler. The empty obj is
        // sent along with it.
        message.what = 2;
        message.obj = "";
        saveWorker.handler.sendMessage(message);
    }

    /**
     * Marks a single view so that click auto-tracking can recognise it through the
     * em_analytics_tag_view_ignored tag key.
     */
    public void ignoreView(View view) {
        if (!isEnabled()) {
            return;
        }
        if (view != null) {
            int ignoredTagId = R.id.em_analytics_tag_view_ignored;
            // The tag is written while holding the ViewPathUtils class lock, so it is ordered with
            // any other code synchronized on that class.
            synchronized (ViewPathUtils.class) {
                view.setTag(ignoredTagId, "1");
            }
        }

    }

    /**
     * SDK初始化
     *
     * @param appKey 事件收集的目标应用
     */
    public void init(String appKey) {
        // Entry point with an explicit app key. init(Context) delegates here after reading the key
        // from the manifest.
        DevLogKt.logD(SdkInitializer.LOG_TAG + "SDK start init appKey: " + appKey);

        try {
            // The cached init response is parsed and applied before the status checks, so even a
            // repeated call re-applies it. A parse failure is printed and init continues.
            String cachedInitResponse = SPUtils.getString(BaseConstants.SP_KEY_INIT_CONFIG, "");
            if (!TextUtils.isEmpty(cachedInitResponse)) {
                AnalyseConfig config = RequestBuilder.parseInitResponse(cachedInitResponse);
                if (config != null) {
                    SdkInitializer.SingletonHolder.INSTANCE.applyConfig(config);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Status 3 is logged as already initialised and 2 as pending; either one ends the call.
        if (SdkInitializer.SingletonHolder.INSTANCE.status == 3) {
            SLogKt.sLogD(SdkInitializer.LOG_TAG + "SDK has already init");
        } else if (SdkInitializer.SingletonHolder.INSTANCE.status == 2) {
            SLogKt.sLogD(SdkInitializer.LOG_TAG + "SDK is init pending");
        } else if (TextUtils.isEmpty(appKey)) {
            SLogKt.sLogW(SdkInitializer.LOG_TAG + "init failed: appKey is empty!");
        } else {
            // Status moves to 2 before any further work, so later calls take the pending branch
            // above.
            SdkInitializer.SingletonHolder.INSTANCE.status = 2;
            // The app key is stored globally before the lifecycle callback and initAsync read it.
            DeviceIdStore.appKey = appKey;
            LifecycleManager.addOnActivityLifecycleCallback(new ActivityCreatedCallback(SdkInitializer.SingletonHolder.INSTANCE, appKey));
            SessionTracker sessionTracker = SessionTracker.SessionTrackerHolder.instance;
            // A session id is created only when none exists. The foreground start time is recorded
            // only if the app is already in the foreground.
            if (TextUtils.isEmpty(sessionTracker.sessionId)) {
                sessionTracker.sessionId = UUID.randomUUID().toString();
                if (LifecycleManager.isAppForeground()) {
                    sessionTracker.foregroundStartTime = SystemClock.elapsedRealtime();
                }
            }
            // Crash capture is installed on every successful init, independent of the TRACK_CRASH
            // setting.
            CrashTracker.Holder.instance.install();
            Activity activity = ContextUtils.getActivity();
            boolean noResumedActivity = activity == null;
            // With no current Activity, only the initialized flag is set here. The full
            // SdkInitializer.initAsync is skipped.
            if (noResumedActivity) {
                SdkInitializer.setInitialized(SdkInitializer.SingletonHolder.INSTANCE, true);
                DevLogKt.logW(SdkInitializer.LOG_TAG + " Init return: No resumed Activity");
            } else {
                SdkInitializer.initAsync(appKey, new InitCallbackAdapter(SdkInitializer.SingletonHolder.INSTANCE));
            }
        }
    }

    /**
     * Login事件
     *
     * @param accountId cdid
     */
    public void login(String accountId) {
        // An empty id is rejected. An id equal to the stored cdid is treated as no change and
        // records no event.
        if (TextUtils.isEmpty(accountId)) {
            SLogKt.sLogW(TAG + "accountId is empty, return");
            return;
        }
        String cdid = DeviceIdStore.loadCdid();
        if (accountId.equals(cdid)) {
            SLogKt.sLogW(TAG + "accountId is unchanged, return");
            return;
        }
        // The new id is persisted before #user_login is recorded. The login time stored here is
        // what logout uses to compute #duration.
        SPUtils.putString(BaseConstants.SP_KEY_CDID, accountId);
        SPUtils.putLong("key_login_time", System.currentTimeMillis());
        trackInternal("#user_login", null);
    }

    /**
     * Logout事件
     */
    public void logout() {
        // The stored cdid is cleared first. A duration is attached only if a login time exists and
        // the computed duration is positive; otherwise #user_logout carries no properties.
        try {
            SPUtils.putString(BaseConstants.SP_KEY_CDID, "");
            JSONObject properties = null;
            long loginTime = SPUtils.getLong("key_login_time", 0L);
            if (loginTime > 0) {
                Float duration = DurationCalculator.elapsedSeconds(loginTime, System.currentTimeMillis());
                if (duration > 0) {
                    properties = new JSONObject();
                    properties.put("#duration", duration);
                }
            }
            // The event is recorded before the login time is reset, and flush then pushes the
            // queued events. Every failure in this block is swallowed.
            trackInternal("#user_logout", properties);
            SPUtils.putLong("key_login_time", 0L);

            flush();
        } catch (Exception ignored) {
        }
    }

    /**
     * 结束某个事件的计时
     *
     * @param eventName 事件名称
     * @return 事件时长
     */
    public long obtainEventDur(String eventName) {
        // Removing the entry ends the timer, so a second call for the same name returns 0.
        // Example: startTime 10000 and clock 12500 give 2500 ms.
        AdjustTimestamp timestamp = this.mTrackTimer.remove(eventName);
        return timestamp != null ? SystemClock.elapsedRealtime() - timestamp.startTime : 0L;
    }

    /**
     * 设置SDK日志开关
     *
     * @param isOpen 开启true，关闭false
     */
    public void setLogEnable(boolean isOpen) {
        // Kept in mLogEnabled for isLogEnabled and also pushed to the shared log settings.
        mLogEnabled = isOpen;
        LogSettingsKt.setDebugEnabled(isOpen);
    }

    /**
     * 设置公共属性
     *
     * @param properties 公共属性
     */
    public void setSuperProperties(final JSONObject properties) {
        // Null or empty input returns before any storage access.
        if (properties == null) {
            return;
        }
        if (properties.length() == 0) {
            return;
        }
        // Unlike track, a failed validation rejects the whole set, so nothing is stored.
        if (!JsonValidator.filterProperties(properties, "#",
                null)) {
            SLogKt.sLogW(TAG + "setSuperProperties failed, The properties contains invalid key or value: " + properties);
            return;
        }
        // Runs off the caller's thread, holding TaskExecutor.lock. The read, merge and write
        // cannot interleave with unsetSuperProperty, which takes the same lock.
        TaskExecutor.executor.execute(() -> {
            synchronized (TaskExecutor.lock) {
                try {
                    JSONObject originProperties = getSuperProperties();
                    JSONObject resultProperties;
                    if (originProperties != null) {
                        resultProperties = originProperties;
                    } else {
                        resultProperties = new JSONObject();
                    }
                    JsonMerger.mergeInto(properties, resultProperties);
                    // Stored as a JSON string under key_super_properties, the key that
                    // getSuperProperties and clearSuperProperties also use.
                    SPUtils.putString("key_super_properties", resultProperties.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 开启埋点事件
     *
     * @param eventName  事件名称
     * @param properties 事件属性
     */
    public void track(String eventName, JSONObject properties) {
        if (!isEnabled()) {
            SLogKt.sLogW(TAG + "track event " + eventName + " failed: SDK disabled");
            return;
        }
        if (TextUtils.isEmpty(eventName)) {
            SLogKt.sLogW(TAG + "track event " + eventName + " failed: event name is null");
            return;
        }
        // Names starting with # are refused for callers. SDK events such as #user_login or #iap
        // reach trackInternal directly and skip this check.
        if (eventName.startsWith("#")) {
            SLogKt.sLogW(TAG + "Check event name failed: event name starts with '" + "#" + "' is not allowed: " + eventName);
            return;
        }
        // A failed property check only logs here; the event is still recorded with the same
        // properties object.
        if (null != properties && !JsonValidator.filterProperties(properties, "#", null)) {
            SLogKt.sLogW(TAG + "track event " + eventName + " failed: properties is not allowed.");
        }

        trackInternal(eventName, properties);
    }

    /**
     * IAP事件
     */
    public void trackIAP(double revenue, String currency, JSONObject properties) {
        // As in track, a failed check only logs. The reserved # keys are added after validation,
        // so they are not checked against the # prefix.
        try {
            if (properties != null && !JsonValidator.filterProperties(properties, "#", null)) {
                SLogKt.sLogW(TAG + "trackIAP properties failed: properties is not allowed.");
            }
            if (properties == null) {
                properties = new JSONObject();
            }
            // These puts write into the caller's object when one is passed. Any exception ends the
            // method silently.
            properties.put("#em_revenue", revenue);
            properties.put("#currency", currency);
            trackInternal("#iap", properties);
        } catch (Exception e) {
        }
    }

    /**
     * The single path every event takes to EventReporter. It performs no validation, and saving is
     * asynchronous.
     */
    public void trackInternal(String eventName, JSONObject properties) {
        EventReporter.SingletonHolder.INSTANCE.saveEventAsync(eventName, properties);
    }

    public void trackPageLeave(Object fragment) {
        String tag = FragmentRegistry.TAG;
        try {
            if (!getInstance().isEnabled()) {
                SLogKt.sLogW(tag + "EM SDK not enable, trackViewScreen return");
                return;
            }
            if (!FragmentValidator.isValidFragment(fragment)) {
                SLogKt.sLogW(tag + "Not valid Fragment, trackViewScreen return, " + fragment);
                return;
            }

            // The pending entry is keyed by the fragment's hashCode and removed here, so one page
            // view produces at most one leave carrying a duration.
            JSONObject pageInfo = FragmentRegistry.pendingPages.remove(fragment.hashCode());
            if (pageInfo != null) {
                long startTime = pageInfo.optLong("key_page_start_time");
                // The start time is taken out before sending, so it is not reported as a property.
                // Only a positive elapsed value becomes #duration.
                pageInfo.remove("key_page_start_time");
                Float duration = DurationCalculator.elapsedSeconds(startTime, SystemClock.elapsedRealtime());
                if (duration > 0) {
                    pageInfo.put("#duration", duration);
                }
            }
            // If no pending entry existed, pageInfo is null and the leave event is sent without
            // page info.
            FragmentRegistry.sendPageLeave(fragment, pageInfo);
        } catch (Exception e) {
            ErrorReporter.report(new StringBuilder(), FragmentRegistry.TAG, "trackPageLeaveEvent failed: ", e);
        }
    }

    public void trackPageView(Object fragment) {
        String tag = FragmentRegistry.TAG;
        try {
            if (!getInstance().isEnabled()) {
                SLogKt.sLogW(tag + "EM SDK not enable, trackViewScreen return");
                return;
            }
            if (!FragmentValidator.isValidFragment(fragment)) {
                SLogKt.sLogW(tag + "Not valid Fragment, trackViewScreen return, " + fragment);
                return;
            }
            // The fragment's start is recorded before its page properties and URL are read and the
            // view event is sent.
            FragmentRegistry.trackFragmentStart(fragment);
            JSONObject properties = ActivityPropertyProvider.getFragmentPageInfo(null, fragment);
            String pageName = ActivityPropertyProvider.getPageUrl(fragment);
            FragmentRegistry.sendPageView(fragment, pageName, properties);
        } catch (Exception e) {
            ErrorReporter.report(new StringBuilder(), FragmentRegistry.TAG, "trackFragmentViewScreen fragment failed: ", e);
        }
    }

    /**
     * A click is reported only when the view and its Context are non-null. The Activity and
     * Fragment are resolved from the view itself.
     */
    public void trackViewClick(View view) {
        try {
            ClickEventContext eventContext = null;

            if (view != null) {
                Context context = view.getContext();
                if (context != null) {
                    Activity activity = ViewFragmentUtils.findActivity(context, view);
                    Object fragment = FragmentValidator.findFragment(view, activity);
                    eventContext = new ClickEventContext(activity, fragment, view);
                }
            }

            if (eventContext != null) {
                JSONObject properties = new JSONObject();
                // The view's pressed state is passed to the injector. A null result from the
                // injector means no click is reported.
                properties = ClickInfoInjector.injectClickInfo(eventContext, properties, view.isPressed());
                if (properties != null) {
                    ClickTracker.reportClick(properties, view);
                }
            }
        } catch (Exception e) {
            ErrorReporter.report(new StringBuilder(), ClickTracker.TAG, "trackViewOnClick error: ", e);
        }
    }

    /**
     * 用户属性user_add
     *
     * @param params user_add 属性
     */
    public void userAdd(Map<String, ? extends Number> params) {
        // A null map returns silently, while an empty one logs a warning. Numbers become the
        // values of a JSONObject.
        if (params == null) {
            return;
        } else {
            if (params.isEmpty()) {
                SLogKt.sLogW(PropertyTracker.tag + "userAdd return, The property is empty");
            } else {
                JSONObject properties = new JSONObject(params);
                if (!JsonValidator.filterProperties(properties, "#", null)) {
                    SLogKt.sLogW(PropertyTracker.tag + "The properties contains invalid key or value: " + properties);
                }

                // The length is checked after validation, and the event is sent only when at least
                // one property remains.
                if (properties.length() != 0) {
                    this.mUserOperationHandler.sendEvent("#user_add", properties);
                }

            }
        }
    }

    /**
     * 用户属性appendMap
     *
     * @param params append属性
     */
    public void userAppend(Map<String, List<Object>> params) {
        // No checks are made here; the map goes straight to PropertyTracker.trackProperties.
        this.mUserOperationHandler.trackProperties("#user_append", params);
    }

    /**
     * 用户删除
     */
    public void userDelete() {
        this.mUserOperationHandler.sendEvent("#user_del", null);
    }

    /**
     * 用户属性
     *
     * @param properties 属性
     */
    public void userSet(JSONObject properties) {
        // The validator runs even for null properties. The null or empty case is caught afterwards
        // and only logged.
        if (!JsonValidator.filterProperties(properties, "#", null)) {
            SLogKt.sLogW(PropertyTracker.tag + "The properties contains invalid key or value: " + properties);
        }

        if (properties != null && properties.length() != 0) {
            this.mUserOperationHandler.sendEvent("#user_set", properties);
        } else {
            SLogKt.sLogW(PropertyTracker.tag + "userSet return, The property is empty");
        }
    }

    /**
     * 用户属性setOnce
     *
     * @param properties 属性
     */
    public void userSetOnce(JSONObject properties) {
        // Unlike userSet, ReservedKeys.utmKeys is passed to the validator for set-once
        // properties.
        if (!JsonValidator.filterProperties(properties, "#", ReservedKeys.utmKeys)) {
            SLogKt.sLogW(PropertyTracker.tag + "The properties contains invalid key or value: " + properties);
        }

        if (properties != null && properties.length() != 0) {
            this.mUserOperationHandler.sendEvent("#user_set_once", properties);
        } else {
            SLogKt.sLogW(PropertyTracker.tag + "userSetOnce return, The property is empty");
        }
    }

    /**
     * 用户属性uniqAppendMap
     *
     * @param params uniqAppend属性
     */
    public void userUniqAppend(Map<String, List<Object>> params) {
        this.mUserOperationHandler.trackProperties("#user_uniq_append", params);
    }

    /**
     * 用户属性unsetKey
     *
     * @param keys 要删除的属性 key 列表
     */
    public void userUnset(String... keys) {
        // isEnabled always returns true, so only a null keys array ends the call early.
        if (!getInstance().isEnabled()) {
            return;
        } else if (keys == null) {
            return;
        } else {
            JSONObject properties = new JSONObject();
            // Each non-empty key is put with value 0, and repeated keys collapse: ("a", "", "a")
            // gives {"a":0}. Null and empty keys are skipped.
            for (String key : keys) {
                try {
                    if (!TextUtils.isEmpty(key)) {
                        properties.put(key, 0);
                    }
                } catch (Exception ignored) {
                }
            }
            if (!JsonValidator.filterProperties(properties, "#", null)) {
                SLogKt.sLogW(PropertyTracker.tag + "The properties contains invalid key or value: " + properties);
            }

            // With no usable keys, no #user_unset event is sent.
            if (properties.length() > 0) {
                this.mUserOperationHandler.sendEvent("#user_unset", properties);
            }
        }
    }

    public void clearSuperProperties() {
        // Writing an empty string makes getSuperProperties return null.
        SPUtils.putString("key_super_properties", "");
    }

    public List<Class<?>> getIgnoredViewTypeList() {
        return this.mIgnoredViewTypeList;
    }

    public OrientationDetector getOrientationDetector() {
        return this.mOrientationDetector;
    }

    public String getSDKVersion() {
        return BaseConstants.SDK_VERSION;
    }

    public String getSSID() {
        return SPUtils.getString(BaseConstants.SP_KEY_SSID, "");
    }

    /**
     * Parses a new object on every call, so callers may modify the result. It returns null when
     * nothing is stored or the stored text is not valid JSON.
     */
    public JSONObject getSuperProperties() {
        JSONObject superProperty = null;
        try {
            String superPropertyStr = SPUtils.getString("key_super_properties", "");
            if (!TextUtils.isEmpty(superPropertyStr)) {
                superProperty = new JSONObject(superPropertyStr);
            }
        } catch (Exception ignored) {
        }
        return superProperty;
    }

    public TrackEventListener getTrackEventListener() {
        return this.mTrackEventListener;
    }

    /**
     * Classes are stored by hashCode. Null entries and hash codes already present are skipped.
     */
    public void ignoreAutoTrackScreens(List<Class<?>> classList) {
        if (!isEnabled()) {
            return;
        }
        if (classList != null && !classList.isEmpty()) {
            if (mAutoTrackIgnoredCls == null) {
                mAutoTrackIgnoredCls = new CopyOnWriteArrayList<>();
            }
            for (Class<?> cls : classList) {
                if (cls != null && !mAutoTrackIgnoredCls.contains(cls.hashCode())) {
                    mAutoTrackIgnoredCls.add(cls.hashCode());
                }
            }

        }
    }

    /**
     * Unlike ignoreAutoTrackScreens, this stores Class objects themselves; duplicates and nulls
     * are skipped.
     */
    public void ignoreViewTypes(List<Class<?>> classList) {
        if (!isEnabled()) {
            return;
        }
        if (classList != null && !classList.isEmpty()) {
            if (mIgnoredViewTypeList == null) {
                this.mIgnoredViewTypeList = new CopyOnWriteArrayList<>();
            }

            for (Class<?> cls : classList) {
                if (cls != null && !mIgnoredViewTypeList.contains(cls)) {
                    mIgnoredViewTypeList.add(cls);
                }
            }

        }
    }

    public void init(Context context) {
        // The key comes from the manifest meta-data entry ai.solsavia.sdk.APP_KEY. A missing key
        // only logs at info level and no init happens.
        String appKey = AppUtils.getMetaData(context, "ai.solsavia.sdk.APP_KEY");
        if (TextUtils.isEmpty(appKey)) {
            SLogKt.sLogI("AppKey is empty in AndroidManifest.xml");
        } else {
            this.init(appKey);
        }
    }

    /**
     * A class's clicks are ignored if its hash code was registered through ignoreAutoTrackScreens,
     * or it carries either the combined annotation or IgnoreTrackAppClick.
     */
    public boolean isAutoTrackAppClickIgnored(Class<?> cls) {
        if (cls == null) {
            return false;
        } else {
            List<Integer> list = mAutoTrackIgnoredCls;
            if (list != null && list.contains(cls.hashCode())) {
                return true;
            } else if (cls.getAnnotation(IgnoreTrackAppViewScreenAndAppClick.class) != null) {
                return true;
            } else {
                return cls.getAnnotation(IgnoreTrackAppClick.class) != null;
            }
        }
    }

    /**
     * Same three checks as the click variant, with IgnoreTrackAppViewScreen as the single-purpose
     * annotation.
     */
    public boolean isAutoTrackAppViewScreenIgnored(Class<?> cls) {
        if (cls == null) {
            return false;
        } else {
            List<Integer> list = mAutoTrackIgnoredCls;
            if (list != null && list.contains(cls.hashCode())) {
                return true;
            } else if (cls.getAnnotation(IgnoreTrackAppViewScreenAndAppClick.class) != null) {
                return true;
            } else {
                return cls.getAnnotation(IgnoreTrackAppViewScreen.class) != null;
            }
        }
    }

    public boolean isAutoTrackEventType(EmAnalytics.AutoTrackEventType eventType) {
        if (eventType == null) {
            SLogKt.sLogD(TAG + "AutoTrackEventType ignored: eventType is null, return");
            return false;
        } else {
            // In NORMAL mode after enableAutoTrack, the local list decides, and a null list means
            // false. Otherwise EventReporter answers from the server settings.
            if (AnalyseManager.AutoTrackPriority.SERVER != this.mAutoTrackPriority && this.mHasEnabled) {
                if (this.mAutoTrackEventTypeList != null) {
                    boolean enabled = this.mAutoTrackEventTypeList.contains(eventType);
                    if (!enabled) {
                        SLogKt.sLogD(TAG + "AutoTrackEventType ignored: " + eventType.name());
                    }

                    return enabled;
                } else {
                    return false;
                }
            } else {
                return EventReporter.isAutoTrackEventTypeEnabled(eventType);
            }
        }


    }

    public boolean isEnabled() {
        return true;
    }

    public boolean isLogEnabled() {
        return this.mLogEnabled;
    }

    /**
     * The WebView is configured on the main thread through mainHandler, because Android requires
     * WebView calls on the UI thread. The bridge is exposed to page scripts as
     * EventTracker_JS_Bridge.
     */
    public void setJsBridge(final WebView webView) {
        if (webView == null) {
            SLogKt.sLogW(TAG + "SetJsBridge failed due to parameter webView is null");
            return;
        }
        TaskExecutor.mainHandler.post(() -> {
            WebSettings settings = webView.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
            webView.addJavascriptInterface(new JsInterface(), "EventTracker_JS_Bridge");
        });
    }

    public void setTrackEventListener(TrackEventListener trackEventListener) {
        mTrackEventListener = trackEventListener;
    }

    public void signup(String signupType) {
        try {
            JSONObject attr = new JSONObject();
            // With a null signupType, org.json drops the key, so #user_signup is recorded without
            // #signup_type.
            attr.put("#signup_type", signupType);
            trackInternal("#user_signup", attr);
        } catch (Exception ignored) {
        }
    }

    /**
     * 开始事件计时
     *
     * @param eventName 事件名称
     */
    public void timeEvent(String eventName) {
        if (!isEnabled()) {
            return;
        }

        if (TextUtils.isEmpty(eventName)) {
            SLogKt.sLogW("Check event name failed: event name is empty");
            return;
        }

        // Calling again for the same name replaces the start time, which restarts the timer.
        mTrackTimer.put(eventName, new AdjustTimestamp());
    }


    /**
     * Builds a new properties object, so no caller data is touched and no validation is needed.
     */
    public void trackIAP(double revenue, String currency) {
        try {
            JSONObject properties = new JSONObject();
            properties.put("#em_revenue", revenue);
            properties.put("#currency", currency);
            trackInternal("#iap", properties);
        } catch (Exception ignored) {
        }
    }

    /**
     * 清除公共属性的Key
     *
     * @param keys 公共属性的Key
     */
    public void unsetSuperProperty(final String... keys) {
        // Null or empty key lists return without scheduling any work.
        if (keys == null || keys.length == 0) {
            return;
        }
        // Takes the same lock as setSuperProperties. When nothing is stored, nothing is written.
        // Keys that are absent are simply ignored by remove.
        TaskExecutor.executor.execute(() -> {
            synchronized (TaskExecutor.lock) {
                try {
                    JSONObject superProperties = getSuperProperties();
                    if (superProperties == null || superProperties.length() == 0) {
                        return;
                    }
                    for (String key : keys) {
                        superProperties.remove(key);
                    }
                    SPUtils.putString("key_super_properties", superProperties.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 用户标识：ssid
     *
     * @param ssid ssid
     */
    public void updateId(String ssid) {
        // Empty values are ignored, so the stored ssid cannot be cleared through this method.
        if (TextUtils.isEmpty(ssid)) {
            return;
        }
        SPUtils.putString(BaseConstants.SP_KEY_SSID, ssid);
    }

    /**
     * 用户行为
     *
     * @param eventName  事件名称
     * @param properties 属性
     */
    public void userOperation(String eventName, JSONObject properties) {
        // Passes any event name and properties straight through, without the checks the user*
        // methods perform.
        this.mUserOperationHandler.sendEvent(eventName, properties);
    }

    public static final class SingletonHolder {
        public static final AnalyseManager INSTANCE = new AnalyseManager();
    }

    /**
     * NORMAL lets the local enableAutoTrack list decide once it has been set. SERVER always defers
     * to the server config's mask.
     */
    public enum AutoTrackPriority {
        NORMAL,
        SERVER;

        AutoTrackPriority() {
        }
    }
}

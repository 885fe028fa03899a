package ai.solsavia.sdk;

import ai.solsavia.analyse.EmAnalytics;
import ai.solsavia.analyse.TrackEventListener;
import ai.solsavia.push.EmPush;
import ai.solsavia.push.PushMessageListener;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * SDK统一入口
 */
public class EmSdk {
  /**
   * Static entry point only; not instantiable.
   */
  private EmSdk() {
  }

  /**
   * Track events.
   *
   * @param eventName Event name.
   */
  public static void track(String eventName) {
    // Same as tracking with null properties.
    track(eventName, null);
  }

  /**
   * Track events.
   *
   * @param eventName  Event name.
   * @param properties Event properties.
   */
  public static void track(String eventName, JSONObject properties) {
    // All calls delegate to EmAnalytics or EmPush without any checks of their own.
    EmAnalytics.track(eventName, properties);
  }

  /**
   * Identify userId.
   *
   * @param userId User id.
   */
  public static void login(String userId) {
    EmAnalytics.login(userId);
  }

  /**
   * Logout current userId.
   */
  public static void logout() {
    EmAnalytics.logout();
  }

  /**
   * Sign up userId.
   *
   * @param userId User id.
   */
  public static void signup(String userId) {
    EmAnalytics.signup(userId);
  }

  /**
   * Set log enabled.
   *
   * @param enable If true, sdk will output log.
   */
  public static void setLogEnable(boolean enable) {
    EmAnalytics.setLogEnable(enable);
  }

  /**
   * Start the timer for an event.
   *
   * @param eventName Event name.
   */
  public static void timeEvent(String eventName) {
    EmAnalytics.timeEvent(eventName);
  }

  /**
   * SDK initialization unified entry.
   *
   * @param appKey project app key.
   */
  public static void init(String appKey) {
    EmAnalytics.init(appKey);
  }

  /**
   * Set event listener.
   *
   * @param eventListener {@link TrackEventListener}
   */
  public static void setTrackEventListener(TrackEventListener eventListener) {
    EmAnalytics.setTrackEventListener(eventListener);
  }

  /**
   * Immediately report all cached events.
   */
  public static void flush() {
    EmAnalytics.flush();
  }

  /**
   * Get SDK version.
   *
   * @return SDK version.
   */
  public static String getSDKVersion() {
    return EmAnalytics.getSDKVersion();
  }

  /**
   * Set super properties.
   *
   * @param properties super properties.
   */
  public static void setSuperProperties(JSONObject properties) {
    EmAnalytics.setSuperProperties(properties);
  }

  /**
   * Get super properties.
   *
   * @return {@link JSONObject}.
   */
  public static JSONObject getSuperProperties() {
    return EmAnalytics.getSuperProperties();
  }

  /**
   * Clear super properties.
   */
  public static void clearSuperProperties() {
    EmAnalytics.clearSuperProperties();
  }

  /**
   * Remove super property.
   *
   * @param superPropertyName super property name.
   */
  public static void unsetSuperProperty(String... superPropertyName) {
    EmAnalytics.unsetSuperProperty(superPropertyName);
  }

  /**
   * 发送iap事件.
   *
   * @param revenue iap revenue
   * @param currency Currency type
   */
  public static void trackIAP(double revenue, String currency) {
    EmAnalytics.trackIAP(revenue, currency);
  }

  /**
   * 发送iap事件.
   *
   * @param revenue    iap revenue
   * @param currency   Currency type
   * @param properties Event properties
   */
  public static void trackIAP(double revenue, String currency, JSONObject properties) {
    EmAnalytics.trackIAP(revenue, currency, properties);
  }

  /**
   * 设置用户属性. 如果之前存在, 则覆盖.
   */
  public static void userSet(JSONObject properties) {
    EmAnalytics.userSet(properties);
  }

  /**
   * 设置用户属性. 如果之前已存在, 则忽略此设置.
   */
  public static void userSetOnce(JSONObject properties) {
    EmAnalytics.userSetOnce(properties);
  }

  /**
   * 删除用户某个属性.
   */
  public static void userUnset(String... name) {
    EmAnalytics.userUnset(name);
  }

  /**
   * 删除用户.
   */
  public static void userDelete() {
    EmAnalytics.userDelete();
  }

  /**
   * 用户属性数值类型累加.
   */
  public static void userAdd(Map<String, ? extends Number> properties) {
    EmAnalytics.userAdd(properties);
  }

  /**
   * 用户属性数组类型追加.
   */
  public static void userAppend(Map<String, List<Object>> properties) {
    EmAnalytics.userAppend(properties);
  }

  /**
   * 用户属性数组类型去重追加.
   */
  public static void userUniqAppend(Map<String, List<Object>> properties) {
    EmAnalytics.userUniqAppend(properties);
  }

  /**
   * Return true if the message is a push message of this SDK.
   *
   * @param message message
   * @return true or false
   */
  public static boolean isEmPushMessage(Object message) {
    return EmPush.isEmPushMessage(message);
  }

  /**
   * Handle the remote message.
   *
   * @param message remote message of third party push
   */
  public static void handleRemoteMessage(Object message) {
    EmPush.handleRemoteMessage(message);
  }

  /**
   * 注册回调接口，实现PushMessageListener接口的类可以调用这个方法进行注册
   *
   * @param listener 回调接口的实现者
   */
  public static void registerMessageListener(PushMessageListener listener) {
    EmPush.registerMessageListener(listener);
  }

  /**
   * 注销回调接口，实现PushMessageListener接口的类可以调用这个方法进行注册的注销
   *
   * @param listener 回调接口的实现者
   */
  public static void unRegisterMessageListener(PushMessageListener listener) {
    EmPush.unRegisterMessageListener(listener);
  }

  /**
   * Page is any screen object, such as an Activity or a Fragment.
   */
  public static void trackPageView(Object page) {
    EmAnalytics.trackPageView(page);
  }

  /**
   * Closes the page view opened by trackPageView for the same page.
   */
  public static void trackPageLeave(Object page){
    EmAnalytics.trackPageLeave(page);
  }

  /**
   * 请求通知权限
   */
  public static void requestNotificationPermission() {
    // Defaults: do not force system settings, and no result callback.
    EmPush.requestNotificationPermission(false, null);
  }

  /**
   * 请求通知权限
   *
   * @param forceOpenSystemSettings 是否强制打开系统设置
   * @param listener                权限请求结果回调
   */
  public static void requestNotificationPermission(boolean forceOpenSystemSettings, EmPush.NotificationPermissionListener listener) {
    EmPush.requestNotificationPermission(forceOpenSystemSettings, listener);
  }

  /**
   * Register third party push token.
   *
   * @param token The push token.
   * @param type  push type
   */
  public static void registerPushToken(String token, EmPush.PushType type) {
    EmPush.registerPushToken(token, type);
  }

  /**
   * 弹出通知权限说明对话框
   *
   * @param activity 当前显示的Activity
   * @return true 已弹出
   */
  public static boolean showNotificationPermissionRationale(Activity activity) {
    return EmPush.showNotificationPermissionRationale(activity);
  }

  /**
   * 检查通知权限是否已授权
   *
   * @return true 已授权
   */
  public static boolean isNotificationPermissionGranted() {
    return EmPush.isNotificationPermissionGranted();
  }

  /**
   * 跳转到通知设置页面
   */
  public static void navigateNotificationSettings() {
    EmPush.navigateNotificationSettings();
  }

  /**
   * 设置html 点击回调
   */
  public static void setJsBridge(WebView webView) {
    EmAnalytics.setJsBridge(webView);
  }

  /**
   * 开启自动化采集功能
   *
   * @param eventTypes 设置自动采集的事件
   */
  public static void enableAutoTrack(List<EmAnalytics.AutoTrackEventType> eventTypes) {
    EmAnalytics.enableAutoTrack(eventTypes);
  }

  public static void enableTrackScreenOrientation(boolean enable) {
    EmAnalytics.enableTrackScreenOrientation(enable);
  }

  /**
   * The enabled-type mask and the event type code are passed through unchanged to EmAnalytics.
   */
  public static void autoTrack(int onType, int eventType, String eventName, JSONObject properties) {
    EmAnalytics.autoTrack(onType, eventType, eventName, properties);
  }

  /**
   * Track view click events.
   *
   * @param view The clicked view.
   */
  public static void trackViewClick(View view) {
    EmAnalytics.trackViewClick(view);
  }

  /**
   * 忽略指定类型View的点击事件自动采集
   *
   * @param classes 指定View的类型
   */
  public static void ignoreViewTypes(List<Class<?>> classes) {
    EmAnalytics.ignoreViewTypes(classes);
  }

  /**
   * 忽略指定页面的自动采集
   *
   * @param screens 指定页面的类型
   */
  public static void ignoreAutoTrackScreens(List<Class<?>> screens) {
    EmAnalytics.ignoreAutoTrackScreens(screens);
  }

  /**
   * 忽略指定View的点击事件自动采集
   *
   * @param view 指定的View
   */
  public static void ignoreView(View view) {
    EmAnalytics.ignoreView(view);
  }

  /**
   * 启用第三方数据同步
   *
   * @param thirdPartyID   第三方平台ID
   * @param thirdPartyData 第三方数据map
   */
  public static void enableThirdPartyDataSync(int thirdPartyID, Map<String, Object> thirdPartyData) {
    EmAnalytics.enableThirdPartyDataSync(thirdPartyID, thirdPartyData);
  }

  /**
   * 启用第三方数据同步
   */
  public static void enableThirdPartyDataSync(int thirdPartyID) {
    // Same as passing a null data map.
    enableThirdPartyDataSync(thirdPartyID, null);
  }

  /**
   * 启用转化数据同步
   *
   * @param thirdPartyType 第三方类型
   * @param conversionData 转化数据
   */
  public static void enableConversionDataSync(int thirdPartyType, Object conversionData) {
    EmAnalytics.enableConversionDataSync(thirdPartyType, conversionData);
  }
}

/*
 * Shared constants: the method names used when messaging the Unity SDK object, and a
 * product-to-price table.
 */
package com.unity3d.player;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class Params {
    //发给Unity SDK对象的方法名
    public static final String UNITY_ShowReward = "ShowReward";
    public static final String UNITY_PaymentById = "PaymentById";
    public static final String UNITY_ShowInter = "ShowInter";
    public static final String UNITY_CloseWebView = "CloseWebView";
    public static final String UNITY_LogEvent = "LogEvent";
    public static final String UNITY_IsShowNetworkErrPage = "IsShowNetworkErrPage";
    public static final String UNITY_SetBannerRect = "SetBannerRect";

    //商品id -> 价格，由Unity填入
    public static final Map<String, String> priceInfo = Collections.synchronizedMap(new HashMap<>());
}

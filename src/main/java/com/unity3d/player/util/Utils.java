/*
 * Provides static helpers for the web layer: a connectivity check through MainActivity.activity,
 * and a bridge that sends a named message to Unity.
 */
package com.unity3d.player.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.unity3d.player.MainActivity;
import com.unity3d.player.UnityPlayer;

public class Utils {
    private static String TAG = Utils.class.getSimpleName();


    public static boolean isNetWork() {
        if (MainActivity.activity != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) MainActivity.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            return networkInfo != null && networkInfo.isAvailable();
        } else {
            Log.e(TAG, "isIsNetwork: MainActivity.activity，请注意！！！！！");
            return false;
        }
    }

    public static void callUnity(String function, String param) {
        // Every call targets the Unity GameObject named "SDK". function selects the method on it,
        // and param is its single string argument.
        UnityPlayer.UnitySendMessage("SDK", function, param);
    }
}

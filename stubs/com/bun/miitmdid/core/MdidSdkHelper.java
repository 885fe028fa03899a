// Stand-in for the MSA (China mobile security alliance) OAID SDK's MdidSdkHelper (the MSA SDK is not
// served by a registry): checks in the app's certificate, then reads the device's OAID and hands it
// to the listener. The device's OAID is whatever the test has set; with none set the device is not
// supported. Without an accepted certificate nothing is read.
package com.bun.miitmdid.core;

import android.content.Context;
import android.util.Log;

import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;

public class MdidSdkHelper {

    public static final int SDK_VERSION_CODE = 20220815;

    private static volatile boolean certAccepted;
    private static volatile String deviceOaid;

    private MdidSdkHelper() {
    }

    /** Test hook: the OAID this device has; null means the device is not supported. */
    public static void setOaid(String oaid) {
        deviceOaid = oaid;
    }

    /** Test hook: forgets the accepted certificate and the device's OAID. */
    public static void reset() {
        certAccepted = false;
        deviceOaid = null;
    }

    /** Accepts a non-blank PEM text; once accepted, the certificate stays in for the process. */
    public static boolean InitCert(Context context, String pem) {
        if (context != null && pem != null && !pem.trim().isEmpty()) {
            certAccepted = true;
        }
        return certAccepted;
    }

    /**
     * Reads the ids synchronously: on RESULT_OK the listener has already been called; any other
     * code means it was not called. debug logs the outcome.
     */
    public static int InitSdk(Context context, boolean debug, IIdentifierListener listener) {
        if (context == null || listener == null) {
            return InfoCode.SDK_CALL_ERROR;
        }
        if (!certAccepted) {
            if (debug) {
                Log.d("MdidSdk", "certificate not accepted");
            }
            return InfoCode.CERT_ERROR;
        }
        final String oaid = deviceOaid;
        if (oaid == null) {
            if (debug) {
                Log.d("MdidSdk", "device not supported");
            }
            return InfoCode.DEVICE_NOT_SUPPORTED;
        }
        listener.onSupport(new IdSupplier() {
            @Override
            public String getOaid() {
                return oaid;
            }
        });
        return InfoCode.RESULT_OK;
    }
}

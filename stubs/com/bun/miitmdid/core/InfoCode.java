// Stand-in for the MSA (China mobile security alliance) OAID SDK's InfoCode (the MSA SDK is not
// served by a registry): the result codes of MdidSdkHelper.InitSdk. The SDK also probes this class
// by name to tell whether the MSA SDK is in the app.
package com.bun.miitmdid.core;

public final class InfoCode {
    public static final int RESULT_OK = 1008610;
    public static final int MANUFACTURER_NOT_SUPPORTED = 1008611;
    public static final int DEVICE_NOT_SUPPORTED = 1008612;
    public static final int CONFIG_LOAD_FAILED = 1008613;
    public static final int RESULT_DELAYED = 1008614;
    public static final int SDK_CALL_ERROR = 1008615;
    public static final int CERT_ERROR = 1008616;

    private InfoCode() {
    }
}

package ai.solsavia.code;

import ai.solsavia.common.BaseConstants;
import ai.solsavia.common.utils.SPUtils;

/**
 * Keeps the device id and app key in static fields, and reads the stored cdid from preferences,
 * with an empty string as the default.
 */
public class DeviceIdStore {

    public static String deviceId;

    public static String appKey;

    public static String getDeviceId() {
        return deviceId;
    }

    public static String loadCdid() {
        return SPUtils.getString(BaseConstants.SP_KEY_CDID, "");
    }
}

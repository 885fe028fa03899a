/*
 * Holds the SDK's fixed constants: its version string, the shared-preferences file and key names,
 * the manifest metadata key that carries the app key, and the Play Store package name.
 */
package ai.solsavia.common

internal class BaseConstants private constructor() {
    companion object {
        //SDK
        const val SDK_VERSION = "1.1.0"
        //SP
        const val SP_NAME = "EmConfig"
        const val SP_KEY_INIT_CONFIG = "em_init_config"
        const val SP_KEY_SSID = "ssid"
        const val SP_KEY_CDID = "cdid"
        //Key
        const val META_APP_KEY = "ai.solsavia.sdk.APP_KEY"
        //GP
        const val PKG_GP = "com.android.vending"
    }
}

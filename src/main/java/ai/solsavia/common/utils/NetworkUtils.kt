package ai.solsavia.common.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.telephony.TelephonyManager

@PublishedApi
internal class NetworkUtils private constructor() {
    companion object {
        // Connection type codes as in OpenRTB: 0 unknown or none, 1 ethernet, 2 wifi, 3 cellular of
        // unknown generation, 4 2G, 5 3G, 6 4G, 7 5G.
        private const val CONNECT_UNKNOWN = 0
        private const val CONNECT_ETHERNET = 1
        private const val CONNECT_WIFI = 2
        private const val CONNECT_CELLULAR = 3
        private const val CONNECT_2G = 4
        private const val CONNECT_3G = 5
        private const val CONNECT_4G = 6
        private const val CONNECT_5G = 7

        /**
         * Type of the active network as an OpenRTB code; 0 with no network, no application or
         * without ACCESS_NETWORK_STATE.
         */
        @JvmStatic
        @Suppress("DEPRECATION")
        fun getConnectType(): Int {
            try {
                // Without an application, no system service can be reached.
                val application = ContextUtils.getApplication() ?: return CONNECT_UNKNOWN
                val manager = application.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                // activeNetwork is null while the device is offline.
                val network = manager.activeNetwork ?: return CONNECT_UNKNOWN
                val capabilities = manager.getNetworkCapabilities(network) ?: return CONNECT_UNKNOWN
                // The order matters when a network has several transports: ethernet wins over
                // wifi, and wifi wins over cellular.
                return when {
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> CONNECT_ETHERNET
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> CONNECT_WIFI
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ->
                        // The subtype of NetworkInfo needs only ACCESS_NETWORK_STATE, unlike
                        // TelephonyManager.getDataNetworkType, which needs READ_PHONE_STATE.
                        cellularGeneration(manager.getNetworkInfo(network)?.subtype)
                    else -> CONNECT_UNKNOWN
                }
            } catch (e: Exception) {
                // SecurityException without ACCESS_NETWORK_STATE.
            }
            // This is reached only after an exception, because every path in the try returns.
            return CONNECT_UNKNOWN
        }

        @Suppress("DEPRECATION")
        private fun cellularGeneration(networkType: Int?): Int {
            // A null subtype (no NetworkInfo) and unlisted types both fall to CONNECT_CELLULAR,
            // code 3.
            return when (networkType) {
                TelephonyManager.NETWORK_TYPE_GPRS, TelephonyManager.NETWORK_TYPE_EDGE,
                TelephonyManager.NETWORK_TYPE_CDMA, TelephonyManager.NETWORK_TYPE_1xRTT,
                TelephonyManager.NETWORK_TYPE_IDEN, TelephonyManager.NETWORK_TYPE_GSM -> CONNECT_2G

                TelephonyManager.NETWORK_TYPE_UMTS, TelephonyManager.NETWORK_TYPE_EVDO_0,
                TelephonyManager.NETWORK_TYPE_EVDO_A, TelephonyManager.NETWORK_TYPE_EVDO_B,
                TelephonyManager.NETWORK_TYPE_HSDPA, TelephonyManager.NETWORK_TYPE_HSUPA,
                TelephonyManager.NETWORK_TYPE_HSPA, TelephonyManager.NETWORK_TYPE_HSPAP,
                TelephonyManager.NETWORK_TYPE_EHRPD, TelephonyManager.NETWORK_TYPE_TD_SCDMA -> CONNECT_3G

                // IWLAN is cellular data carried over wifi, and it is counted here as 4G.
                TelephonyManager.NETWORK_TYPE_LTE, TelephonyManager.NETWORK_TYPE_IWLAN -> CONNECT_4G

                TelephonyManager.NETWORK_TYPE_NR -> CONNECT_5G

                else -> CONNECT_CELLULAR
            }
        }

        /**
         * Name of the registered network operator, e.g. "T-Mobile"; "" when unknown or no phone.
         */
        @JvmStatic
        fun getNetworkOperator(): String {
            return readTelephony { it.networkOperatorName }
        }

        /**
         * MCC followed by MNC of the registered network, e.g. "310260"; "" when unknown.
         */
        @JvmStatic
        fun getMCCMNC(): String {
            return readTelephony { it.networkOperator }
        }

        /**
         * ISO 3166-1 country code of the registered network, lower case, e.g. "us"; "" when
         * unknown.
         */
        @JvmStatic
        fun getNetworkCountryIso(): String {
            return readTelephony { it.networkCountryIso }
        }

        /**
         * These three reads need no permission; a device without telephony or any failure gives
         * "".
         */
        private fun readTelephony(read: (TelephonyManager) -> String?): String {
            try {
                val application = ContextUtils.getApplication() ?: return ""
                // The safe cast turns a missing or unexpected service into "" instead of throwing.
                val manager = application.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
                    ?: return ""
                // A getter that returns null also gives "".
                return read(manager) ?: ""
            } catch (e: Exception) {
            }
            return ""
        }
    }
}

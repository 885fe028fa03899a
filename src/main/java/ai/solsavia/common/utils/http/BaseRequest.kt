/*
 * Builds the device and app description sent with requests, and performs HTTP GET, POST and file
 * downloads over HttpURLConnection. Each transfer opens its connection through
 * HttpSupport.openConnection and applies the caller's headers. It then hands the connection to
 * HttpSupport.readResponse to build an HttpResponse, and closes the connection in a finally block.
 * download logs its errors and reports failure as null, while get and postWithException let
 * IOException reach the caller.
 */
package ai.solsavia.common.utils.http

import ai.solsavia.common.BaseConstants
import ai.solsavia.common.DeviceIdsManager
import ai.solsavia.common.log.isDevDebugEnabled
import ai.solsavia.common.log.logW
import ai.solsavia.common.utils.AppUtils
import ai.solsavia.common.utils.DeviceUtils
import ai.solsavia.code.IOUtils
import ai.solsavia.common.utils.NetworkUtils
import ai.solsavia.common.utils.ScreenUtils
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.FileUtils
import android.text.TextUtils
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.Proxy
import java.net.URL
import java.util.Locale
import java.util.TimeZone
import org.json.JSONException
import org.json.JSONObject

class BaseRequest private constructor() {
    companion object {

        @JvmStatic
        @Throws(PackageManager.NameNotFoundException::class, JSONException::class)
        fun baseRequestFields(): JSONObject {

            val application = ai.solsavia.common.utils.ContextUtils.getApplication() as Context

            return JSONObject().apply {
                // Both install and open times go through integer division by 1000, so
                // 1700000000999 becomes 1700000000. ts below is sent undivided.
                put("fit", AppUtils.getFirstInstallTime() / 1000)
                put("flt", AppUtils.getFirstOpenTime() / 1000)
                // rawOffset is in milliseconds and ignores daylight saving, so dividing by 60000
                // gives minutes: UTC+8 is 28800000, sent as 480.
                put("zo", TimeZone.getDefault().rawOffset / 60000)
                put("tz", TimeZone.getDefault().id)
                put("session", DeviceUtils.getSessionId())
                put("uid", DeviceUtils.getUUID())
                val oaid = DeviceIdsManager.getOaid()
                // TextUtils.isEmpty treats null and an empty string alike, so oaid, lang and gcy
                // are left out entirely rather than sent blank.
                if (!TextUtils.isEmpty(oaid)) {
                    put("oaid", oaid)
                }
                val language = Locale.getDefault().language
                if (!TextUtils.isEmpty(language)) {
                    put("lang", language)
                }
                put("bundle", application.packageName)
                put("make", Build.MANUFACTURER)
                put("brand", Build.BRAND)
                put("model", Build.MODEL)
                // os is 2 when DeviceUtils reports HarmonyOS and 1 otherwise.
                put("os", if (DeviceUtils.isHarmonyOS()) 2 else 1)
                put("sdk", 1)
                put("osv", Build.VERSION.RELEASE)
                put("appv", AppUtils.getAppVersionName())
                put("sdkv", BaseConstants.SDK_VERSION)
                put("width", ScreenUtils.getPhoneWidth(application))
                put("height", ScreenUtils.getPhoneHeight(application))
                put("ts", System.currentTimeMillis())
                put("contype", NetworkUtils.getConnectType())
                put("carrier", NetworkUtils.getNetworkOperator())
                put("mccmnc", NetworkUtils.getMCCMNC())
                val networkCountryIso = NetworkUtils.getNetworkCountryIso()
                if (!TextUtils.isEmpty(networkCountryIso)) {
                    put("gcy", networkCountryIso)
                }
            }
        }

        @JvmStatic
        fun download(url: String, file: File, headers: Map<String, String>?): HttpResponse? {
            var conn: HttpURLConnection? = null
            var input: InputStream? = null
            var response: HttpResponse? = null
            // An empty url skips the request and returns null without logging.
            if (!TextUtils.isEmpty(url)) {
                try {
                    conn = HttpSupport.openConnection(url)
                    // Unlike postWithException, this follows redirects, so the 200 check applies
                    // to the final response.
                    conn.instanceFollowRedirects = true
                    HttpSupport.applyHeaders(conn, headers)
                    conn.requestMethod = "GET"
                    // Any status other than 200 leaves response null, and the file is never
                    // opened.
                    if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                        input = conn.inputStream
                        file.outputStream().use { stream ->
                            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                                // android.os.FileUtils.copy is used only above Android Q. Older
                                // versions copy through IOUtils.Streams.
                                FileUtils.copy(input, stream)
                            } else {
                                IOUtils.Streams.copy(input, stream)
                            }
                        }
                        input.close()
                        // withBody is false because the body has already gone into the file, so
                        // the HttpResponse carries only the status and headers.
                        response = HttpSupport.readResponse(conn, false)
                    }
                } catch (t: Exception) {
                    // Any failure, from a malformed URL to a write error, is logged and becomes a
                    // null return.
                    logW("a download file url $url, error :", t)
                } finally {
                    IOUtils.Streams.close(input)
                    IOUtils.Streams.close(conn)
                }
            }
            return response
        }

        @JvmStatic
        @Throws(IOException::class)
        fun get(url: String, headers: Map<String, String>?, followRedirects: Boolean): HttpResponse? {
            var conn: HttpURLConnection? = null
            try {
                // There is no empty check here. A malformed or empty url makes URL throw
                // MalformedURLException, which is an IOException and propagates to the caller.
                conn = HttpSupport.openConnection(url)
                conn.requestMethod = "GET"
                conn.instanceFollowRedirects = followRedirects
                HttpSupport.applyHeaders(conn, headers)
                // The finally block still runs after readResponse has read the body into the
                // returned HttpResponse.
                return HttpSupport.readResponse(conn, true)
            } finally {
                IOUtils.Streams.close(conn)
            }
        }

        @JvmStatic
        @Throws(IOException::class)
        fun openConWithProxy(url: String): HttpURLConnection {
            val httpUrl = URL(url)
            // With dev debugging on, the default proxy selection applies. Otherwise Proxy.NO_PROXY
            // connects directly and ignores any system proxy.
            val con: HttpURLConnection = if (isDevDebugEnabled()) {
                httpUrl.openConnection() as HttpURLConnection
            } else {
                httpUrl.openConnection(Proxy.NO_PROXY) as HttpURLConnection
            }
            // Connect gives up after 10 seconds and reads after 30, the same as
            // HttpSupport.openConnection.
            con.connectTimeout = 10000
            con.readTimeout = 30000
            return con
        }

        @JvmStatic
        @Throws(IOException::class)
        fun postWithException(url: String, headers: Map<String, String>?, postData: ByteArray?): HttpResponse? {
            var conn: HttpURLConnection? = null
            var response: HttpResponse? = null
            if (!TextUtils.isEmpty(url)) {
                try {
                    conn = HttpSupport.openConnection(url)
                    conn.requestMethod = "POST"
                    conn.useCaches = false
                    conn.doInput = true
                    // Redirects are not followed, so a 3xx comes back as its own status with the
                    // body text in msg.
                    conn.instanceFollowRedirects = false
                    HttpSupport.applyHeaders(conn, headers)
                    // doOutput is set only when there is a body, so a null or empty postData sends
                    // a POST with no body. doOutput must be set before outputStream is requested.
                    if (postData != null && postData.isNotEmpty()) {
                        conn.doOutput = true
                        val out = conn.outputStream
                        out.write(postData)
                        out.flush()
                        out.close()
                    }
                    response = HttpSupport.readResponse(conn, true)
                } finally {
                    IOUtils.Streams.close(conn)
                }
            }
            return response
        }
    }
}

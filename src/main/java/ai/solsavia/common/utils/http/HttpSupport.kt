/*
 * Opens HttpURLConnections for BaseRequest and turns them into HttpResponse objects. readResponse
 * reads the status and headers, and reads the body through readBody on request. These functions
 * sit in a companion named ConnectionHelper without @JvmStatic, so Java calls them as
 * HttpSupport.ConnectionHelper.
 */
package ai.solsavia.common.utils.http

import ai.solsavia.common.log.isDevDebugEnabled
import ai.solsavia.common.utils.ConvertUtils
import ai.solsavia.code.IOUtils
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.Proxy
import java.net.URL

class HttpSupport {

    companion object ConnectionHelper {

        @Throws(IOException::class)
        fun readResponse(conn: HttpURLConnection?, withBody: Boolean): HttpResponse? {
            // Reading responseCode sends the request if it has not gone out yet, so headers must
            // be applied before this call.
            val statusCode = conn!!.responseCode
            val response = HttpResponse(statusCode)
            val headers = conn.headerFields
            response.headers = ConvertUtils.convertHeaderToMap(headers)
            if (withBody) {
                // Only exactly 200 stores raw bytes in response. Any other status, 204 included,
                // decodes the body with the platform default charset into msg.
                if (statusCode == HttpURLConnection.HTTP_OK) {
                    response.response = readBody(conn)
                } else {
                    val body = readBody(conn)
                    response.msg = String(body!!)
                }
            }
            return response
        }

        @Throws(IOException::class)
        fun openConnection(urlStr: String): HttpURLConnection {
            val httpUrl = URL(urlStr)
            val con: HttpURLConnection = if (isDevDebugEnabled()) {
                httpUrl.openConnection() as HttpURLConnection
            } else {
                httpUrl.openConnection(Proxy.NO_PROXY) as HttpURLConnection
            }
            con.connectTimeout = 10000
            con.readTimeout = 30000
            return con
        }

        fun applyHeaders(conn: HttpURLConnection?, headers: Map<String, String>?) {
            if (headers != null) {
                for ((key, value) in headers) {
                    conn!!.setRequestProperty(key, value)
                }
            }
        }

        @Throws(IOException::class)
        fun readBody(conn: HttpURLConnection?): ByteArray? {
            val length = conn!!.contentLength
            // Error responses expose their body through the error stream
            val inputStream: InputStream? = try {
                conn.inputStream
            } catch (t: IOException) {
                conn.errorStream
            }
            // contentLength is -1 when the server declares no length, so the buffer starts at
            // 10240 bytes. Otherwise it is sized to the declared length.
            val baos = ByteArrayOutputStream(if (length == -1) 10 * 1024 else length)
            // If the error stream is also null, nothing is copied and an empty array is returned.
            if (inputStream != null) {
                IOUtils.Streams.copy(inputStream, baos)
            }
            baos.close()
            return baos.toByteArray()
        }
    }
}

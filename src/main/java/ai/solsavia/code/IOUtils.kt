/*
 * Small stream helpers. copy reads src to its end in 8 KB chunks, writes each chunk to dst, then
 * flushes, and leaves both streams open for the caller to close. The close overloads accept null:
 * one closes a Closeable and ignores failures, the other disconnects an HttpURLConnection.
 */
package ai.solsavia.code

import java.io.Closeable
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection

object IOUtils {
    private val tag = IOUtils::class.java.simpleName

    object Streams {
        fun copy(src: InputStream, dst: OutputStream) {
            val data = ByteArray(8192)
            var count: Int
            while (true) {
                count = src.read(data)
                // read returns -1 only at end of stream; a zero-length read simply loops again.
                if (count == -1) {
                    break
                }
                dst.write(data, 0, count)
            }
            dst.flush()
        }

        fun close(closeable: Closeable?) {
            if (closeable == null) return
            try {
                closeable.close()
            } catch (e: Exception) {
                // Ignore stream close failures
            }
        }

        fun close(connection: HttpURLConnection?) {
            connection?.disconnect()
        }
    }
}

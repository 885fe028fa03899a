package ai.solsavia.common.utils

import ai.solsavia.code.IOUtils

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

@PublishedApi
internal class Gzip private constructor() {
    companion object {
        /**
         * Compresses data into the gzip format sent with "Content-Encoding: gzip".
         */
        @JvmStatic
        @Throws(IOException::class)
        fun inGzip(data: ByteArray): ByteArray {
            // The starting size is only a guess and the buffer grows as needed: 1000 input bytes
            // reserve 532.
            val out = ByteArrayOutputStream(data.size / 2 + 32)
            // The trailer is written on close, so the bytes are read only after close.
            GZIPOutputStream(out).use { it.write(data) }
            return out.toByteArray()
        }

        /**
         * Decompresses a gzip body; data that is not gzip throws ZipException.
         */
        @JvmStatic
        @Throws(IOException::class)
        fun unGzip(data: ByteArray): ByteArray {
            // This reserves four times the input and grows beyond that, so 1 KB of gzip starts
            // with 4 KB.
            val out = ByteArrayOutputStream(data.size * 4)
            GZIPInputStream(ByteArrayInputStream(data)).use { IOUtils.Streams.copy(it, out) }
            return out.toByteArray()
        }

        /**
         * True when data starts with the gzip magic number 0x1f 0x8b; null and short arrays are
         * not gzip.
         */
        @JvmStatic
        fun isGzip(data: ByteArray?): Boolean {
            if (data == null || data.size < 2) {
                return false
            }
            // Kotlin bytes are signed, so 0x8b has to be compared as a Byte (-117), not as the Int
            // 139.
            return data[0] == 0x1f.toByte() && data[1] == 0x8b.toByte()
        }
    }
}

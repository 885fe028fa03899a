/*
 * Gets the device OAID from the identifier SDK and passes it to a callback. requestOaid loads the
 * native library, sets up the certificate once, and starts the SDK with a listener. The listener
 * stores any supplied ID in the shared oaid field and forwards it while completed is false.
 * Synchronous error codes and a one-second timeout both call the same listener with a null
 * supplier, so the callback still gets the stored oaid. Each request resets completed, and only
 * finish sets it again.
 */
package ai.solsavia.code

import ai.solsavia.common.log.logD
import ai.solsavia.common.log.logW
import android.content.Context
import com.bun.miitmdid.core.MdidSdkHelper
import com.bun.miitmdid.interfaces.IIdentifierListener
import com.bun.miitmdid.interfaces.IdSupplier
import java.io.BufferedReader
import java.io.InputStreamReader
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

object OaidHelper {
    @JvmField
    val fetcher = OaidFetcher()
    @JvmField
    var oaid = ""
    @JvmField
    val completed = AtomicBoolean(false)
    @JvmField
    var certLoaded = false
    private val callbacks: MutableList<(String?) -> Unit?> = CopyOnWriteArrayList()

    class OaidFetcher {
        // 标记结束，回调不在主线程上执行
        fun finish(callback: () -> Unit) {
            completed.set(true)
            if (TaskExecutor.mainHandler.looper.isCurrentThread) {
                TaskExecutor.executor.execute { callback.invoke() }
            } else {
                callback.invoke()
            }
        }

        fun requestOaid(ctx: Context, callback: (String?) -> Unit) {
            completed.set(false)
            try {
                // A load failure is only logged; the SDK calls below still run.
                System.loadLibrary("msaoaidsec")
            } catch (t: Throwable) {
                ErrorLogger.appendAndLog(t, StringBuilder("o" + " get Oaid error: "))
            }
            if (MdidSdkHelper.SDK_VERSION_CODE != 20220815) {
                logW("o" + " SDK version not match: " + MdidSdkHelper.SDK_VERSION_CODE)
            }
            // 证书加载（成功后不再重复）
            if (!certLoaded) {
                val pem = loadPemFromAssetFile(ctx)
                certLoaded = MdidSdkHelper.InitCert(ctx, pem)
                if (!certLoaded) {
                    logW("o" + "getDeviceIds: cert init failed")
                }
            }

            val listener: IIdentifierListener =
                IIdentifierListener { idSupplier -> onIdsAvailable(callback, idSupplier) }
            // The code decides what happens next. 1008614 arms the timeout. 1008610 returns and
            // leaves delivery to the listener. Every other code triggers an immediate fallback
            // through listener.onSupport(null).
            val code = MdidSdkHelper.InitSdk(ctx, true, listener)
            // MdidSdkHelper.InitSdk 的返回码
            val msg: String = when (code) {
                1008611 -> "o" + "manufacturer not supported"
                1008612 -> "o" + "device not supported"
                1008615 -> "o" + "sdk call error"
                1008616 -> "o" + "cert not init or check not pass"
                1008613 -> "o" + "failed to load config file"
                1008614 -> {
                    logD("o" + "result delay (async)")
                    // 开始计时，1s 后若未回调则触发兜底
                    TaskExecutor.executor.schedule(OaidTimeoutTask(listener), 1, TimeUnit.SECONDS)
                    return
                }

                1008610 -> {
                    logD("o" + "result ok (sync)")
                    return
                }
                else -> "ogetDeviceIds: unknown code: $code"
            }
            logW(msg)
            // 同步异常：兜底空回调（保证业务分支继续）
            listener.onSupport(null)
        }

        private fun loadPemFromAssetFile(ctx: Context): String? {
            // 证书文件放到 assets/，文件名为：包名 + .cert.pem
            val assetName = ctx.packageName + ".cert.pem"
            return try {
                ctx.assets.open(assetName).use { input ->
                    BufferedReader(InputStreamReader(input)).use { br ->
                        val sb = StringBuilder()
                        var line: String?
                        while ((br.readLine().also { line = it }) != null) {
                            sb.append(line).append('\n')
                        }
                        sb.toString()
                    }
                }
            } catch (t: Throwable) {
                // Any failure, such as a missing asset, returns an empty string, which is still
                // passed to InitCert.
                ErrorLogger.appendAndLog(t, StringBuilder("o" + " loadPemFromAssetFile failed: "))
                ""
            }
        }

        companion object {
            private fun onIdsAvailable(callback: (String?) -> Unit, idSupplier: IdSupplier?) {
                if (idSupplier != null) {
                    oaid = idSupplier.oaid
                }
                // Only finish sets completed. A timeout fallback and a late SDK result can
                // therefore each invoke the callback unless finish ran in between.
                if (!completed.get()) {
                    callback.invoke(oaid)
                }
            }
        }
    }

    class OaidTimeoutTask(@JvmField val listener: IIdentifierListener?) : Runnable {
        /**
         * Runs one second after the asynchronous result code. A null supplier leaves oaid
         * unchanged, so the callback gets the stored value.
         */
        override fun run() {
            logW("o" + " get oaid result delay timeout")
            if (listener != null && !completed.get()) {
                // 若异步仍未回调，用 onSupport(null) 触发一次兜底回调，保证业务不中断
                listener.onSupport(null)
            }
        }
    }
}

/*
 * Public static entry points for device advertising identifiers, backed by GaidHelper for GAID and
 * OaidHelper for OAID. prepareIds starts a round: it zeroes PendingActions.readyCount, queues the
 * caller's action, starts the GAID fetch, and then probes for an OAID provider. isReady reports
 * true once that counter reaches two in the current round. The queued action is not run here; the
 * PendingActions callbacks handle it.
 */
package ai.solsavia.common

import ai.solsavia.code.ForegroundInitAction
import ai.solsavia.code.GaidHelper
import ai.solsavia.code.GaidInitAction
import ai.solsavia.code.OaidHelper
import ai.solsavia.code.PendingActions
import ai.solsavia.code.PrefetchCallback
import ai.solsavia.common.log.logW
import android.content.Context
import android.text.TextUtils
import com.huawei.hms.ads.identifier.AdvertisingIdClient

/**
 * 设备标识符（GAID、OAID）获取管理
 */
class DeviceIdsManager private constructor() {
    companion object {
        /**
         * 获取 Google Play Advertising ID (GAID)
         * @param context 上下文
         * @return GAID
         */
        @JvmStatic
        fun getGaid(context: Context): String? {
            return GaidHelper.fetcher.getAdvertisingId(context)
        }

        /**
         * 获取OAID
         * @return 当前OAID
         */
        @JvmStatic
        fun getOaid(): String? {
            return OaidHelper.oaid
        }

        /**
         * 检查用户是否启用了广告跟踪限制
         * @param context 上下文
         * @return true 如果用户限制了广告跟踪或无法获取广告信息，false 否则
         */
        @JvmStatic
        fun isLimitAdTrackingEnabled(context: Context): Boolean {
            val fetcher = GaidHelper.fetcher
            var cachedAdInfo = GaidHelper.cachedAdInfo
            // Cached info is reused only when its id is non-empty. Otherwise it is fetched again
            // by reflection and cached, even when that fetch returns null.
            val adInfo = if (TextUtils.isEmpty(cachedAdInfo?.id)) {
                fetcher.fetchViaReflection(context).also {
                    GaidHelper.cachedAdInfo = it
                }
            } else {
                cachedAdInfo!!
            }
            // Missing ad info counts as tracking limited.
            return adInfo?.isLimitAdTrackingEnabled ?: true
        }

        @JvmStatic
        fun isReady(): Boolean {
            return PendingActions.readyCount.get() >= 2
        }

        /**
         * 获取当前需要获取那些设备ID
         */
        @JvmStatic
        fun prepareIds(context: Context, call: () -> Unit) {
            // The counter is reset before the fetches start, so isReady returns false until this
            // round has counted two completions again.
            PendingActions.readyCount.set(0)
            PendingActions.actions.add(call)

            GaidHelper.fetcher.fetch(context, ForegroundInitAction)
            val oaidCallback = GaidInitAction
            OaidHelper.fetcher.apply {
                try {
                    // The OAID probing runs only until completed is set; later calls go straight
                    // to dispatching the callback.
                    if (!OaidHelper.completed.get()) {
                        // Detecting a class by name shows whether the optional OAID library is on
                        // the classpath without linking against it.
                        val oaidLibExist = try {
                            Class.forName("com.bun.miitmdid.core.InfoCode")
                            true
                        } catch (e: Throwable) {
                            logW("o com.bun.miitmdid.core.InfoCode Not Found error: ${e.message}")
                            false
                        }
                        if (oaidLibExist) {
                            requestOaid(context, PrefetchCallback(oaidCallback))
                            // This returns from prepareIds itself, not just from apply, so finish
                            // is not called here. Completion is left to the request's callback.
                            return
                        }
                        val hmsIdentifierExists = try {
                            Class.forName("com.huawei.hms.ads.identifier.AdvertisingIdClient")
                            true
                        } catch (e: Throwable) {
                            false
                        }
                        if (hmsIdentifierExists) {
                            // 华为移动服务 oaid
                            OaidHelper.oaid = if (context == null) "" else {
                                // The HMS id is read synchronously on the calling thread. If no
                                // provider is present, OaidHelper.oaid keeps its current value.
                                AdvertisingIdClient.getAdvertisingIdInfo(context).id
                            }
                        }
                    }
                    finish(oaidCallback)
                } catch (e: Throwable) {
                    e.printStackTrace()
                    // Errors still call finish, so the round is not left waiting on the OAID step.
                    finish(oaidCallback)
                }
            }
        }
    }
}

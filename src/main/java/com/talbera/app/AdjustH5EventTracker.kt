package com.talbera.app

import android.net.Uri
import android.util.Log
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent

/**
 * 拦截 H5 发出的 [SCHEME]:// 深链，按 host 映射到 Adjust Event 并上报；不交给系统 [startActivity]。
 *
 * <p>支持的形式（host 可省略，用 path 承载事件名；query 参数全部透传给 Adjust 回调参数）：
 * <pre>
 *   adjusth5event://deposit?amount=100&currency=INR&orderId=202164251
 *   adjusth5event://register
 *   adjusth5event://updatecustomerid?customerId=135
 *   adjusth5event:/register                         （无 host，path 承载事件名）
 *   adjusth5event:register                          （opaque）
 * </pre>
 *
 * <p>**customerId 与 Adjust.setExternalDeviceIdInDelay 联动**：
 * <ul>
 *   <li>消息可带 customerId 也可不带（不带时按空串处理）：register / updatecustomerid 仅在该值与上次不同时才调用 SDK；</li>
 *   <li>本地 `lastExternalDeviceId` 负责去重，避免重复上报给 Adjust SDK。</li>
 * </ul>
 *
 * <p>已知映射：
 * <ul>
 *   <li>deposit  → Adjust Event Token `1cfngs`，自动提取 amount/currency/orderId → revenue + dedup</li>
 *   <li>register → Adjust Event Token `e4s3uz`，并同步设定 externalDeviceId</li>
 *   <li>updatecustomerid → 仅更新 externalDeviceId，不发 Adjust 事件</li>
 * </ul>
 */
object AdjustH5EventTracker {

    /** H5 → App 的自定义 scheme 名 */
    const val SCHEME = "adjusth5event"

    private const val TAG = "AdjustH5Event"

    /** 常用 H5 动作名（host 字段） */
    private const val ACTION_DEPOSIT = "deposit"
    private const val ACTION_REGISTER = "register"
    private const val ACTION_UPDATE_CUSTOMER_ID = "updatecustomerid"

    /** 标准 query 参数名 */
    private const val PARAM_AMOUNT = "amount"
    private const val PARAM_CURRENCY = "currency"
    private const val PARAM_ORDER_ID = "orderId"
    private const val PARAM_CUSTOMER_ID = "customerId"

    /**
     * 最近一次通过本 tracker 成功 setExternalDeviceIdInDelay 的值。
     * 用于过滤 H5 重复发同一 customerId，避免反复触发 Adjust SDK。
     *
     * JVM 静态状态，进程被杀后自动清零，不依赖任何持久化介质。
     * @Volatile：允许从不同线程安全读写。
     */
    @Volatile
    private var lastExternalDeviceId: String? = null

    /**
     * [uri] 形如 adjusth5event://…  → 解析 host + query，按动作上报 / 更新 deviceId；
     * 已消费不再交给系统。
     */
    fun handle(uri: Uri): Boolean {
        // Every URL that passes through is logged, including ones with other schemes.
        Log.w(TAG, "H5 Redirect Url: $uri")
        if (!isAdjustH5Event(uri)) return false

        val action = actionOf(uri)
        val params = queryParams(uri)

        // This action has no event token, so it returns here before the token lookup. Otherwise it
        // would be logged as unknown.
        if (action == ACTION_UPDATE_CUSTOMER_ID) {
            updateCustomerId(uri, params)
            return true
        }

        val token = eventTokenOf(action)
        // Unknown actions still return true. The URI is consumed and never reaches the system.
        if (token.isNullOrBlank()) {
            Log.w(TAG, "unknown adjust H5 event: $uri")
            return true
        }

        // The external device ID is set before the register event is tracked.
        if (action == ACTION_REGISTER) {
            // 联动：注册事件时同时设定 externalDeviceId
            updateCustomerId(uri, params)
        }

        runCatching {
            val event = AdjustEvent(token).apply {
                if (action == ACTION_DEPOSIT) applyDepositParams(params)
                // All query parameters, including amount, currency, orderId and customerId, are
                // also sent as callback parameters with their original key casing.
                params.forEach { (k, v) -> addCallbackParameter(k, v) }
            }
            Adjust.trackEvent(event)
            Log.i(TAG, "tracked $action ($token) from $uri")
        }.onFailure { err ->
            Log.e(TAG, "track $action failed: $uri", err)
        }
        return true
    }

    /** 解析 `adjusth5event://action?…`，兼容无 host 的 path 形式与 opaque 形式（`adjusth5event:action?…`） */
    private fun actionOf(uri: Uri): String? {
        if (!uri.isHierarchical) {
            // For example, "adjusth5event:register?x=1" has the scheme-specific part
            // "register?x=1", which gives "register".
            return uri.schemeSpecificPart?.substringBefore('?')?.substringAfterLast('/')
                ?.lowercase()?.substringBefore('/')?.ifEmpty { null }
        }
        // A non-blank host wins. "adjusth5event:/register" has no host, so its path "/register"
        // gives "register".
        val host = uri.host?.trim()?.lowercase()?.ifEmpty { null }
        if (host != null) return host
        val path = uri.path ?: return null
        return path.substringAfterLast('/').lowercase().substringBefore('/').ifEmpty { null }
    }

    /** H5 动作 → Adjust Event Token（空串将被过滤） */
    private fun eventTokenOf(action: String?): String? = when (action) {
        ACTION_DEPOSIT -> "1cfngs"
        ACTION_REGISTER -> "e4s3uz"
        else -> null
    }

    /**
     * deposit 专用：提取 amount / currency / orderId。
     *   amount   → 按整数解析，与 currency 一起设置 revenue
     *   orderId  → 去重键
     */
    private fun AdjustEvent.applyDepositParams(params: Map<String, String>) {
        // The amount must parse as an Int. "100" becomes revenue 100.0, while "100.50" gives null
        // and no revenue is set.
        val amount = params.param(PARAM_AMOUNT)?.toIntOrNull()
        val currency = params.param(PARAM_CURRENCY)
        val orderId = params.param(PARAM_ORDER_ID)
        if (amount != null && !currency.isNullOrBlank()) {
            setRevenue(amount.toDouble(), currency)
        }
        if (!orderId.isNullOrBlank()) setDeduplicationId(orderId)
    }

    /** 忽略大小写读 H5 param（H5 可能传 OrderId / orderid / ORDERID），空白值视为不存在 */
    private fun Map<String, String>.param(key: String): String? =
        entries.firstOrNull { it.key.equals(key, ignoreCase = true) }?.value?.ifBlank { null }

    /**
     * 从 `adjusth5event://…?k=v&...` 解析所有标准 query 参数。
     * - hierarchical URI：走 [Uri.getQueryParameterNames] + [Uri.getQueryParameter]
     * - opaque URI（`adjusth5event:action?…`）：手动分割 `?` 后段
     */
    private fun queryParams(uri: Uri): Map<String, String> {
        val result = LinkedHashMap<String, String>()
        if (uri.isHierarchical) {
            uri.queryParameterNames.forEach { k ->
                uri.getQueryParameter(k)?.takeIf { it.isNotBlank() }?.let { result[k] = it }
            }
            return result
        }
        val query = uri.schemeSpecificPart?.let { spec ->
            val q = spec.indexOf('?')
            if (q == -1) "" else spec.substring(q + 1)
        }.orEmpty()
        if (query.isEmpty()) return result
        query.split('&').forEach { pair ->
            val eq = pair.indexOf('=')
            // Pairs without '=' or with an empty key are skipped. A later duplicate key overwrites
            // an earlier one.
            if (eq <= 0) return@forEach
            val k = Uri.decode(pair.substring(0, eq))
            val v = Uri.decode(pair.substring(eq + 1))
            if (k.isNotBlank() && v.isNotBlank()) result[k] = v
        }
        return result
    }

    /**
     * 用 H5 给的 customerId 写入 `Adjust.setExternalDeviceIdInDelay`。
     *
     * <p>仅在该值与上次成功 set 的值不同时才写一次；未带 customerId 时写入空串。
     */
    private fun updateCustomerId(uri: Uri, params: Map<String, String>) {
        // A missing customerId becomes "", which still differs from the initial null. The first
        // such message therefore sets an empty ID once.
        val customerId = params.param(PARAM_CUSTOMER_ID).orEmpty()
        if (customerId == lastExternalDeviceId) return // H5 重复发同一 id，去重

        runCatching {
            Adjust.setExternalDeviceIdInDelay(customerId)
            // The value is recorded only after the SDK call returns, so a call that throws is
            // retried on the next message with the same ID.
            lastExternalDeviceId = customerId
            Log.i(
                TAG,
                "setExternalDeviceIdInDelay customerId=${customerId.ifEmpty { "<empty>" }} from $uri",
            )
        }.onFailure { err ->
            Log.e(TAG, "updateCustomerId failed: $uri", err)
        }
    }

    /** 仅识别 scheme 为 [SCHEME] 的 Uri（忽略大小写） */
    fun isAdjustH5Event(uri: Uri): Boolean =
        uri.scheme?.equals(SCHEME, ignoreCase = true) == true
}

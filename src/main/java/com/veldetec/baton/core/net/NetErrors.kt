package com.veldetec.baton.core.net

/** motuo 请求失败（非 2xx 或 code≠0），带 HTTP 状态。 */
class CloudApiError(message: String, val status: Int) : Exception(message)

/** motuo 返回 401：CloudClient.guard 据此刷新 token 后重试。 */
class CloudAuthError(message: String) : Exception(message)

sealed class NetErr(message: String) : Exception(message) {
    /** HTTP 409：已处理过。 */
    class Conflict(message: String) : NetErr(message)
}

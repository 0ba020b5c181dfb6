package com.veldetec.baton.ui.components

import kotlin.coroutines.resume
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.suspendCancellableCoroutine

// ═══════════════════════════════════════════════════════════
//  AppConfirm — 全局确认弹框
// ═══════════════════════════════════════════════════════════
object Confirm {
    /**
     * Holds at most one pending request. Setting a new pair replaces the previous one.
     */
    internal val current =
        MutableStateFlow<Pair<ConfirmRequest, (Boolean) -> Unit>?>(null)

    /** 发起一次确认，挂起直到用户点确定(true)/取消(false) */
    suspend fun appConfirm(req: ConfirmRequest): Boolean =
        suspendCancellableCoroutine { cont ->
            current.value = req to { result ->
                current.value = null
                // Guards against a second or late callback call, since resuming twice would throw.
                if (cont.isActive) cont.resume(result)
            }
        }

    suspend fun appConfirm(
        title: String,
        message: String? = null,
        confirmText: String = "确定",
        cancelText: String = "取消",
        danger: Boolean = false,
    ): Boolean = appConfirm(ConfirmRequest(title, message, confirmText, cancelText, danger))
}

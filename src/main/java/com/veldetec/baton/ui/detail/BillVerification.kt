/*
 * Runs the cloud receipt-chain check and writes its result, or its failure, into Compose state
 * holders.
 */
package com.veldetec.baton.ui.detail

import androidx.compose.runtime.MutableState
import com.veldetec.baton.core.cloud.CloudClient

internal suspend fun verifyReceiptChain(
    cloud: CloudClient,
    chainOk: MutableState<Boolean?>,
    chainCount: MutableState<Long>,
    errMsg: MutableState<String>,
    verifying: MutableState<Boolean>,
) {
    try {
        val v = cloud.verifyReceipts()
        chainOk.value = v.ok
        chainCount.value = v.count
    } catch (e: Exception) {
        // Any exception marks the chain as failed and leaves chainCount unchanged.
        chainOk.value = false
        // A null message falls back to a fixed text.
        errMsg.value = e.message ?: "验证没跑成"
    } finally {
        // Runs in finally, so the flag is cleared after success or any throw.
        verifying.value = false
    }
}

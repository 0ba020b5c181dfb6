/*
 * Reads a session's deliverables listing and stores the work order's round count and the number of
 * deliverables as one pair; if the call fails, the state is left as it was.
 */
package com.veldetec.baton.ui.tasks

import androidx.compose.runtime.MutableState

import com.veldetec.baton.AppContainer
import com.veldetec.baton.ui.app.AgentSessionRef

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

internal suspend fun loadWorkOrderReceipt(
    container: AppContainer,
    ref: AgentSessionRef,
    woReceipt: MutableState<Pair<Int, Int>?>
) {
    container.stafd.listDeliverables(ref.sid).onSuccess { obj ->
        val rounds = (((obj["work_order"] as? JsonObject)?.get("rounds") as? JsonPrimitive)?.content ?: "0").toIntOrNull() ?: 0
        val deliverableCount = (obj["deliverables"] as? JsonArray)?.size ?: 0
        woReceipt.value = rounds to deliverableCount
    }
}

package com.veldetec.baton.ui.tasks

import androidx.compose.runtime.MutableState
import com.veldetec.baton.AppContainer
import com.veldetec.baton.ui.app.AgentSessionRef
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

private suspend fun loadWoReceipt(
    c: AppContainer, ref: AgentSessionRef, woReceipt: MutableState<Pair<Int, Int>?>,
) {
    // On failure woReceipt is left as it was.
    c.stafd.listDeliverables(ref.sid).fold(
        onSuccess = { j ->
            val o = j as JsonObject
            val rounds = (((o["work_order"] as? JsonObject)?.get("rounds") as? JsonPrimitive)?.content ?: "0").toIntOrNull() ?: 0
            val count = ((o["deliverables"] as? JsonArray)?.size ?: 0)
            woReceipt.value = rounds to count
        },
        onFailure = {},
    )
}

/*
 * Composes the digest tab: it reads subscriptions and the read-open value from DigestStore as
 * Compose state, and restores each item's recorded actions from the app's key-value store, falling
 * back to an empty object when the stored text is missing, unparsable or not a JSON object.
 */
package com.veldetec.baton.ui.feed

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import com.veldetec.baton.core.cloud.CloudDigestItem
import com.veldetec.baton.core.cloud.MemoryPut
import com.veldetec.baton.core.cloud.WatchPut
import com.veldetec.baton.data.StockDetailPayload
import com.veldetec.baton.data.buildStockDetail
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

@Composable
fun DigestTab(
    onOpenStock: (StockDetailPayload) -> Unit,
    onAskAi: (String) -> Unit,
) {
    val container = LocalAppContainer.current
    // The scope is tied to this composition, so coroutines launched from it are cancelled when the
    // tab leaves the composition.
    val scope = rememberCoroutineScope()

    // Each emission of these flows recomposes the tab with the latest value.
    val subs by DigestStore.subs.collectAsState()
    val readOpen by DigestStore.readOpen.collectAsState()
    // Actions already taken per item ("mem", "watch"), persisted under "digest.acts"
    var acts by remember { mutableStateOf(
        container.kv.getString("digest.acts")?.let { s ->
            try { Json.parseToJsonElement(s).let { it as? JsonObject } ?: JsonObject(emptyMap()) } catch (_: Throwable) { JsonObject(emptyMap()) }
        } ?: JsonObject(emptyMap()))
    }

}

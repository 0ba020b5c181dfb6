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
    val scope = rememberCoroutineScope()

    val subs by DigestStore.subs.collectAsState()
    val readOpen by DigestStore.readOpen.collectAsState()
    // Actions already taken per item ("mem", "watch"), persisted under "digest.acts"
    var acts by remember { mutableStateOf(
        container.kv.getString("digest.acts")?.let { s ->
            try { Json.parseToJsonElement(s).let { it as? JsonObject } ?: JsonObject(emptyMap()) } catch (_: Throwable) { JsonObject(emptyMap()) }
        } ?: JsonObject(emptyMap()))
    }

    fun openStock(name: String) {
        scope.launch {
            // If no subscription has this name, an empty feed URL is passed on.
            val feedUrl = subs.firstOrNull { it.name == name }?.feed_url ?: ""
            onOpenStock(buildStockDetail(container.cloud, name, feedUrl, subs))
        }
    }

    // 反馈气泡动作
    fun nameOf(id: String): String = subs.firstOrNull { it.id == id }?.name ?: "其他来源"
    // Collapses whitespace runs to single spaces and trims before cutting. For example, "a  b\n c"
    // with n = 3 gives "a b…", so results can be n + 1 characters long.
    fun clipStr(s: String, n: Int): String { val t = s.replace(Regex("\\s+"), " ").trim(); return if (t.length > n) t.take(n) + "…" else t }
    // Only a primitive whose content is "true" counts as done; a missing entry or any other value
    // reads as not done.
    fun actOn(id: String, key: String): Boolean = acts[id]?.jsonObject?.get(key)?.let { v -> runCatching { v.jsonPrimitive.content == "true" }.getOrDefault(false) } == true
    fun markAct(id: String, key: String) {
        val cur = acts[id]?.jsonObject?.toMutableMap() ?: mutableMapOf()
        cur[key] = JsonPrimitive("true")
        // Builds a new JsonObject instead of editing the old one, so the state change is seen.
        // Every mark also rewrites "digest.acts" in kv.
        acts = acts.toMutableMap().apply { put(id, JsonObject(cur)) }.let { JsonObject(it) }
        container.kv.putString("digest.acts", acts.toString())
    }
    fun rememberItem(it: CloudDigestItem) {
        if (actOn(it.id, "mem")) return
        // Blank parts are dropped, so an item with an empty why gets no 判词 line.
        val content = listOf(clipStr(it.summary, 300), if (it.why.isNotEmpty()) "判词：${clipStr(it.why, 120)}" else "", "来自简报（${nameOf(it.subscription_id)}）", it.url).filter { n -> n.isNotEmpty() }.joinToString("\n")
        // markAct runs only after the cloud call returns, so a failed save is not recorded and can
        // be retried.
        scope.launch { try { container.cloud.createYuanMemory(MemoryPut("interest", clipStr(it.title, 128), content, faceOf(it))); markAct(it.id, "mem"); DigestStore.fbNotes.value = DigestStore.fbNotes.value + (it.id to "已记进我的记忆") } catch (e: Exception) { DigestStore.fbNotes.value = DigestStore.fbNotes.value + (it.id to (e.message ?: "没记上")) } }
    }
    fun watchItem(it: CloudDigestItem) {
        if (actOn(it.id, "watch")) return
        // The description falls back from why to summary to title, using the first that is not
        // empty.
        scope.launch { try { container.cloud.createWatch(WatchPut(clipStr(it.title, 60), clipStr(it.why.ifEmpty { it.summary }.ifEmpty { it.title }, 200), "")); markAct(it.id, "watch"); DigestStore.fbNotes.value = DigestStore.fbNotes.value + (it.id to "已开始追踪——后续动静会出现在动态页「追踪」里") } catch (e: Exception) { DigestStore.fbNotes.value = DigestStore.fbNotes.value + (it.id to (e.message ?: "追踪失败")) } }
    }
    fun askAbout(it: CloudDigestItem) {
        val parts = mutableListOf("帮我判断这条简报消息：《${clipStr(it.title, 80)}》（来自${nameOf(it.subscription_id)}）")
        if (it.why.isNotEmpty()) parts.add("小元的判词是：${clipStr(it.why, 120)}")
        if (it.url.isNotEmpty()) parts.add("原文：${it.url}")
        parts.add("说说这事跟我有什么关系、要不要行动、建议下一步")
        onAskAi(parts.joinToString("。"))
    }
    fun itemAct(action: String, it: CloudDigestItem) {
        when (action) {
            "remember" -> rememberItem(it)
            "watch" -> watchItem(it)
            "ask" -> askAbout(it)
        }
    }

    fun toggleReadOpen(id: String) {
        // An id missing from readOpen counts as closed, so the first toggle opens it.
        DigestStore.readOpen.value = readOpen + (id to !(readOpen[id] ?: false))
    }

}

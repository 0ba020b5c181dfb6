package com.veldetec.baton.core.staffd

import com.veldetec.baton.core.cloud.CloudClient
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient

class StaffdClient(
    private val baseUrl: String,
    private val http: OkHttpClient = OkHttpClient(),
) {

    /**
     * Unknown keys are ignored, so extra server fields do not break decoding.
     */
    internal val json = Json { ignoreUnknownKeys = true }

    // For GET /digest/feed_items — one channel, a comma-joined subs union, or both.
    suspend fun fetchFeedPage(
        subscriptionId: String? = null,
        limit: Int = 40,
        offset: Int = 0,
        channel: String? = null,
        subs: List<String>? = null,
        watchUser: String? = null,
    ): FeedPage {
        val q = mutableListOf("limit=$limit", "offset=$offset")
        // Empty strings are treated like null and leave the parameter out. Limit and offset are
        // always sent.
        if (!subscriptionId.isNullOrEmpty()) q += "subscription_id=${CloudClient.urlEnc(subscriptionId)}"
        if (!channel.isNullOrEmpty()) q += "channel=$channel"
        // The whole list is joined with commas and then encoded as one value.
        if (!subs.isNullOrEmpty()) q += "subs=${CloudClient.urlEnc(subs.joinToString(","))}"
        if (!watchUser.isNullOrEmpty()) q += "watch_user=${CloudClient.urlEnc(watchUser)}"
        val path = "/digest/feed_items?" + q.joinToString("&")
        val resp = sreq(path)
        return sjson(resp)?.let { json.decodeFromJsonElement(FeedPage.serializer(), it) }
            ?: throw Exception(stafdError(resp.code))
    }

    // ── Digest watch ─────────────────────────────────────────────────────
    suspend fun closeWatchWithSummary(watchId: String?, watchUser: String?): WatchCloseResult {
        val body = json.encodeToString(CloseWatchBody.serializer(),
            CloseWatchBody(watchId, watchUser))
        val resp = sreq("/digest/watch/close", "POST", body)
        val o = sjson(resp)
        // A 2xx reply still fails if its JSON carries an "error" field. The server's message is
        // preferred over the generic status text.
        if (!resp.isSuccessful || o == null || o.str("error") != null)
            throw Exception(o?.let { it.str("error") } ?: stafdError(resp.code))
        return json.decodeFromJsonElement(WatchCloseResult.serializer(), o)
    }

    // ── Home Node (GET /homenode/status) ─────────────────────────────────
    // Returns null on any failure instead of throwing.
    suspend fun homenodeStatus(): HomeNodePanel? {
        val resp = sreq("/homenode/status")
        // The body is never read on this path, so the response is closed here.
        if (!resp.isSuccessful) { resp.close(); return null }
        val o = sjson(resp) ?: return null
        return runCatching { json.decodeFromJsonElement(HomeNodePanel.serializer(), o) }.getOrNull()
    }

    // Probe the home node (POST /homenode/test); with no type the body is an
    // empty JSON object. Unlike the status read above, a failure here throws.
    suspend fun homenodeTest(type: String? = null): HomeNodeTestResult {
        val body = if (!type.isNullOrEmpty())
            json.encodeToString(TestTypeBody.serializer(), TestTypeBody(type)) else "{}"
        val resp = sreq("/homenode/test", "POST", body)
        val o = sjson(resp) ?: throw Exception(stafdError(resp.code))
        // The body is parsed before the status check so that a non-2xx reply can surface the
        // server's own "error" text.
        if (!resp.isSuccessful) throw Exception(o.str("error") ?: stafdError(resp.code))
        return HomeNodeTestResult(
            o["ok"]?.jsonPrimitive?.content == "true",
            o.str("via"),
            o["count"]?.let { runCatching { it.jsonPrimitive.content.toInt() }.getOrNull() },
            o["keys"]?.let { runCatching { it.jsonPrimitive.content.toInt() }.getOrNull() },
            o.str("error"),
        )
    }

    // GET /homenode/my — an empty HomeNodeMy on any failure.
    suspend fun homenodeMy(): HomeNodeMy {
        val resp = sreq("/homenode/my")
        if (!resp.isSuccessful) { resp.close(); return HomeNodeMy() }
        val o = sjson(resp) ?: return HomeNodeMy()
        return runCatching { json.decodeFromJsonElement(HomeNodeMy.serializer(), o) }.getOrDefault(HomeNodeMy())
    }

}

package com.veldetec.baton.core.cloud

import com.veldetec.baton.core.Conf
import com.veldetec.baton.core.net.CloudAuthError
import java.net.URLEncoder
import kotlin.io.use
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

class CloudClient(private val scope: CoroutineScope) {

  companion object {
    /**
     * Form encoding, so a space becomes "+".
     */
    fun urlEnc(s: String): String = URLEncoder.encode(s, "UTF-8")
  }

  private val json = Json { ignoreUnknownKeys = true }
  private val http = OkHttpClient.Builder().build()

  /** 请求 motuo-cloud（自动带上 bearer token）；每次现读 token。 */
  private suspend fun creq(url: String, method: String = "GET", body: String? = null): Response =
    withContext(Dispatchers.IO) {
      // OkHttp rejects a null body for POST, PUT and PATCH, so those get "{}".
      val rb = RequestBodyOrNull(body) ?: emptyBodyFor(method)
      val req = Request.Builder().url(url).method(method, rb).apply {
        // The token is read on every call, so a changed token applies at once. No header is sent
        // when it yields null.
        bearer()?.let { header("Authorization", "Bearer $it") }
      }.build()
      http.newCall(req).execute()
    }

  // PUT/POST/PATCH 无 body 时发送空 JSON 对象
  private fun emptyBodyFor(method: String): RequestBody? = when (method) {
    "PUT", "POST", "PATCH" -> "{}".toRequestBody("application/json".toMediaType())
    else -> null
  }

  private fun RequestBodyOrNull(body: String?): RequestBody? =
    body?.toRequestBody("application/json".toMediaType())

  // 解 motuo-cloud 信封 {code,message,data}，返回解码后的 data。code 非 0 视为错；401 抛登录错。
  private suspend fun <T> cj(res: Response, serializer: KSerializer<T>): T =
    res.use { r ->
      val j = parseEnvelope(r)
      // Checked before the success test, so a 401 always raises CloudAuthError, even when the body
      // is not a parseable envelope.
      if (r.code == 401) throw CloudAuthError(j?.get("message")?.jsonPrimitive?.content ?: "需要登录")
      val code = j?.get("code")?.jsonPrimitive?.content?.toIntOrNull()
      // An HTTP success still fails when code is missing or not 0, or data is absent. The envelope
      // message wins over the status.
      if (!r.isSuccessful || j == null || code != 0 || j["data"] == null)
        throw Exception(j?.get("message")?.jsonPrimitive?.content ?: "motuo-cloud ${r.code}")
      json.decodeFromJsonElement(serializer, j["data"]!!)
    }

  private suspend fun cjUnit(res: Response) { // 操作型：只校 code==0，不解 data
    res.use { r ->
      val j = parseEnvelope(r)
      if (r.code == 401) throw CloudAuthError(j?.get("message")?.jsonPrimitive?.content ?: "需要登录")
      val code = j?.get("code")?.jsonPrimitive?.content?.toIntOrNull()
      // Same rules as cj, except data may be absent.
      if (!r.isSuccessful || j == null || code != 0)
        throw Exception(j?.get("message")?.jsonPrimitive?.content ?: "motuo-cloud ${r.code}")
    }
  }

  suspend fun creqJson(url: String, method: String = "GET", body: String? = null): Response =
    creq(url, method, body)

  @Volatile private var providerCache: List<CloudProvider>? = null
  @Volatile private var providerCacheAt = 0L
  private val providerMu = Mutex()

  // ---- 订阅 ----
  suspend fun listSubscriptions(): List<CloudSubscription> = guard {
    cj(creq("${Conf.motuoUrl}/api/v1/digest/subscriptions"), SubsData.serializer()).subscriptions
  }

  /** provider 目录，60s 进程内短缓存；拉取失败时退回上次值。 */
  suspend fun listProviders(force: Boolean = false): List<CloudProvider> {
    val now = System.currentTimeMillis() / 1000
    // This path takes no lock. The cache lasts 60 seconds, so a list fetched at t=1000 serves
    // calls until t=1059.
    providerCache?.let { if (!force && now - providerCacheAt < 60) return it }
    return providerMu.withLock {
      val n2 = System.currentTimeMillis() / 1000
      val cached = providerCache
      // Rechecked under the lock, so callers that queued behind a refresh reuse its result instead
      // of fetching again.
      if (!force && cached != null && n2 - providerCacheAt < 60) return cached
      try {
        val fresh = guard { cj(creq("${Conf.motuoUrl}/api/v1/providers"), ProvidersData.serializer()).providers }
        providerCache = fresh; providerCacheAt = System.currentTimeMillis() / 1000; fresh
      } catch (e: Exception) {
        // Any failure, even with force, falls back to the last list however old. It rethrows only
        // before the first successful fetch.
        cached ?: throw e
      }
    }
  }
}

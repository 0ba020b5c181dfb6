/*
 * Wraps the cloud service's REST API for the app: it signs in, keeps an access/refresh token pair
 * in SecureStore, and publishes the signed-in user, login state and admin flag as state flows.
 * Each authenticated call goes through creq, which reads the bearer token fresh from the store; cj
 * or cjUnit then unwraps the {code,message,data} envelope and turns HTTP 401 into CloudAuthError.
 * guard catches that error, runs tryRecover under recoverMutex and retries the call once. Token
 * lifetime lives in accessExp, which savePair, logout and initCloudAuth write and which the
 * refresh loop and onAppResume read. initCloudAuth runs at cold start and sets ready when it is
 * done.
 */
package com.veldetec.baton.core.cloud

import android.util.Base64
import com.veldetec.baton.core.Conf
import com.veldetec.baton.core.net.CloudApiError
import com.veldetec.baton.core.net.CloudAuthError
import com.veldetec.baton.core.store.KvStore
import com.veldetec.baton.core.store.SecureStore
import java.net.URLEncoder
import java.util.HashSet
import java.util.concurrent.TimeUnit
import kotlin.io.use
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * motuo-cloud 客户端。
 */
class CloudClient(private val secure: SecureStore, private val kv: KvStore, private val scope: CoroutineScope) {
    /**
     * urlEnc is applied to string ids and query values before they are put into URLs; Long ids,
     * version ids and limit are interpolated directly.
     */
    companion object {
        /**
         * Form-style encoding turns spaces into "+", not "%20", and "/" into "%2F", so an id always
         * stays inside one path segment.
         */
        fun urlEnc(s: String): String = URLEncoder.encode(s, "UTF-8")
    }

    /**
     * ignoreUnknownKeys lets the server add fields without breaking decoding; explicitNulls=false
     * leaves null properties out of encoded bodies and reads missing nullable fields as null;
     * coerceInputValues maps a null or unknown value to the property's default where one exists.
     */
    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false; coerceInputValues = true }
    /**
     * One client serves every call, including the fire-and-forget logout and trackRead requests.
     */
    private val http = OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build()
    // access.exp：refreshLoop 用，别每 5min 解一次 JWT payload
    @Volatile private var accessExp: Long = 0
    // provider 列表缓存
    @Volatile private var providerCache: List<CloudProvider>? = null
    /**
     * Epoch seconds of the last successful provider fetch, compared against the 60-second window
     * in listProviders.
     */
    @Volatile private var providerCacheAt = 0L
    /**
     * Set once and never cleared, not even by logout, so the loop keeps running after logout and
     * only skips its checks while _user is null.
     */
    @Volatile private var refreshLoopStarted = false

    /**
     * _user is set by savePair and initCloudAuth and cleared by logout; loggedIn and isAdmin are
     * always updated together with it, and isAdmin is true only for role "admin".
     */
    private val _user = MutableStateFlow<CloudUser?>(null); val user: MutableStateFlow<CloudUser?> get() = _user
    private val _loggedIn = MutableStateFlow(false); val loggedIn: StateFlow<Boolean> = _loggedIn
    private val _isAdmin = MutableStateFlow(false); val isAdmin: StateFlow<Boolean> = _isAdmin

    /** 免疲劳开关（以云端为准）。 */
    val notesDisabled = MutableStateFlow(false)
    // 每次 watch 增改后自增，通知观察方刷新
    val watchesTick = MutableStateFlow(0)
    /** true once initCloudAuth() has finished (hydrate + maybe refresh). */
    val ready = MutableStateFlow(false)

    /**
     * providerMu serialises provider fetches; recoverMutex makes concurrent refreshes run one
     * after another, and each waiter reads the refresh token again after the previous holder has
     * stored its new pair.
     */
    private val providerMu = Mutex(); private val recoverMutex = Mutex()
    /** 已上报过的 (kind|itemKey)，防同一条反复上报。 */
    private val readSent = HashSet<String>()

    /**
     * The token keys "access_token", "refresh_token" and "cloud_user" go through these helpers to
     * SecureStore; only the notes toggle uses kv.
     */
    private fun storeGet(k: String): String? = secure.get(k)
    private fun storeSet(k: String, v: String) {
        secure.put(k, v)
    }
    private fun storeDel(k: String) {
        secure.del(k)
    }

    /**
     * Read from the store on each call, so a token saved by a refresh is used by the very next
     * request.
     */
    fun bearer(): String? = storeGet("access_token")
    fun currentUserId(): String = _user.value?.id ?: "anon"

    /**
     * Takes the second dot-separated segment, base64url-decodes it without padding and parses it
     * as a JSON object; the signature is not checked. A token with no dot, bad base64 or
     * non-object JSON returns null, for example "abc" gives null while "x.y.z" decodes "y".
     */
    private fun decodeJwtPayload(jwt: String): JsonObject? = try {
        val seg = jwt.split(".").getOrElse(1) { return null }
        json.parseToJsonElement(Base64.decode(seg, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING).decodeToString()).jsonObject
    } catch (e: Exception) { null }

    /**
     * exp is in epoch seconds; a missing, non-numeric or undecodable value gives 0, which every
     * caller treats as "expiry unknown" and answers with a refresh.
     */
    private fun decodeExp(jwt: String): Long = decodeJwtPayload(jwt)?.get("exp")?.jsonPrimitive?.content?.toLongOrNull() ?: 0

    /**
     * Tokens and the user JSON are persisted before the flows change, so initCloudAuth can
     * rehydrate the same identity on the next cold start.
     */
    private fun savePair(p: TokenPair) {
        storeSet("access_token", p.access_token)
        storeSet("refresh_token", p.refresh_token)
        storeSet("cloud_user", json.encodeToString(CloudUser.serializer(), p.user))
        _user.value = p.user; _loggedIn.value = true; _isAdmin.value = p.user.role == "admin"
        accessExp = decodeExp(p.access_token)
    }

    // 每 5min 检查一次，access 过期前 15min 内（或 exp 未知）即续期
    private fun startRefreshLoop() {
        if (refreshLoopStarted) return
        refreshLoopStarted = true
        scope.launch {
            while (isActive) {
                // The delay comes first, so the first check happens five minutes after the loop
                // starts.
                delay(5 * 60_000L)
                if (_user.value == null) continue
                // exp is seconds, so it is scaled to milliseconds. With exp 10 minutes away,
                // 600000 < 900000 and a refresh runs; at 20 minutes away, 1200000 is not below the
                // 15-minute margin and nothing happens; an already past exp gives a negative value
                // and refreshes.
                if (accessExp == 0L || accessExp * 1000 - System.currentTimeMillis() < 15 * 60_000L) tryRecover()
            }
        }
    }

    /**
     * Applies the same 15-minute threshold as the refresh loop, launched on scope so the caller is
     * not blocked.
     */
    fun onAppResume() {
        if (_user.value == null) return
        if (accessExp == 0L || accessExp * 1000 - System.currentTimeMillis() < 15 * 60_000L) scope.launch { tryRecover() }
    }

    // ---------- http ----------
    private suspend fun pairCall(path: String, body: String): TokenPair = try {
        withContext(Dispatchers.IO) {
            http.newCall(Request.Builder().url("${Conf.motuoUrl}/api/v1/auth$path")
                .post(body.toRequestBody("application/json".toMediaType())).build()).execute().use { res ->
                val env = parseEnvelope(res); val code = env?.get("code")?.jsonPrimitive?.content?.toIntOrNull()
                // Success needs a 2xx status, envelope code 0 and non-null data; otherwise
                // CloudApiError carries the envelope message (or the status text) and the HTTP
                // status that tryRecover inspects.
                if (!res.isSuccessful || code != 0 || env?.get("data") == null) throw CloudApiError(env?.get("message")?.jsonPrimitive?.content ?: "motuo-cloud ${res.code}", res.code)
                json.decodeFromJsonElement(TokenPair.serializer(), env["data"]!!)
            }
        }
    } catch (e: Exception) {
        // 服务端错误原样抛出，其余一律视为网络不可用
        if (e is CloudApiError) throw e
        // Any other failure, including timeouts, IO errors and a data payload that does not decode
        // as TokenPair, is replaced by one generic network-unavailable exception without its
        // cause.
        throw Exception("网络不可用")
    }

    /**
     * Reads the body string, which consumes it, so each response can be parsed only once; an empty
     * body, non-JSON text or a non-object result all give null.
     */
    private fun parseEnvelope(res: Response): JsonObject? = try { res.body?.string()?.takeIf { it.isNotEmpty() }?.let { json.parseToJsonElement(it).jsonObject } } catch (_: Exception) { null }

    /** Refresh the access token, serialising concurrent callers. */
    suspend fun tryRecover(): Boolean {
        // Lock-free early exit when there is neither a user nor a refresh token to work with.
        if (_user.value == null && storeGet("refresh_token") == null) return false
        return recoverMutex.withLock {
            // Re-read inside the lock so a waiter uses the token stored by the previous holder;
            // with a user but no refresh token, the local session is cleared.
            val rt = storeGet("refresh_token") ?: run {
                if (_user.value != null) { logout() }
                return@withLock false
            }
            try {
                val body = json.encodeToString(RefreshBody.serializer(), RefreshBody(rt))
                val pair = pairCall("/refresh", body)
                savePair(pair)
                true
            } catch (e: Exception) {
                // Only a 401 or 403 from the server ends the session; network errors and other
                // statuses keep the tokens so a later attempt can still succeed.
                if (e is CloudApiError && (e.status == 401 || e.status == 403)) {
                    logout()
                }
                false
            }
        }
    }

    // ─── Auth flows ───────────────────────────────────────────────────────────

    suspend fun login(email: String, password: String) {
        // Errors from pairCall reach the caller unchanged, and nothing is stored unless the server
        // returns a full token pair.
        val body = json.encodeToString(LoginBody.serializer(), LoginBody(email, password))
        val pair = pairCall("/login", body)
        savePair(pair)
        // Started after savePair, so the loop's first check already sees the new user and
        // accessExp.
        startRefreshLoop()
    }

    /**
     * Invalidate the server-side version + clears local tokens.
     * sign out locally without waiting on the network, and
     * sends the server call fire-and-forget.
     */
    fun logout() {
        // The refresh token is read before deletion so the server logout request can still send
        // it.
        val rt = storeGet("refresh_token")
        storeDel("access_token")
        storeDel("refresh_token")
        storeDel("cloud_user")
        // Local state is cleared synchronously, before any network work, so observers see the
        // logout at once.
        _user.value = null
        _loggedIn.value = false
        _isAdmin.value = false
        accessExp = 0L
        // Without a refresh token there is nothing to revoke, so no request is sent.
        if (rt != null) {
            scope.launch {
                try {
                    val req = Request.Builder()
                        .url("${Conf.motuoUrl}/api/v1/auth/logout")
                        .post(json.encodeToString(RefreshBody.serializer(), RefreshBody(rt))
                            .toRequestBody("application/json".toMediaType()))
                        .build()
                    // The response is closed unread; any failure is dropped because the local
                    // session is already gone.
                    http.newCall(req).execute().close()
                } catch (_: Exception) {}
            }
        }
    }

    suspend fun logoutAllDevices() {
        // The server call runs first under guard; if it throws, logout below is not reached and
        // the local tokens remain.
        guard { cjUnit(creqJson("${Conf.motuoUrl}/api/v1/auth/logout-all", "POST")) }
        logout()
    }

    // ─── Cold-start init ──────────────────────────────────────────────────────

    /**
     * Hydrate cached identity, then silently verify/refresh the access token
     * (serialised via recoverMutex).
     */
    suspend fun initCloudAuth() {
        // 1) Local hydrate (fast)
        val userStr = storeGet("cloud_user")
        // Fast local hydrate from the cached user JSON, with no network access.
        if (userStr != null) {
            // A cached entry that fails to decode counts as no user, and the stored tokens are
            // left in place.
            val cached = try {
                json.decodeFromString(CloudUser.serializer(), userStr)
            } catch (_: Exception) {
                null
            }
            _user.value = cached
        }

        val cachedUser = _user.value
        if (cachedUser == null) {
            // Never logged in on this device.
            ready.value = true
            return
        }

        // Login state comes from the cache before any network check, so the UI shows a signed-in
        // user while offline.
        _loggedIn.value = true
        _isAdmin.value = cachedUser.role == "admin"

        // Ensure role from JWT is applied when the cached user has no role.
        val token = storeGet("access_token") ?: ""
        // A missing access token decodes as "", which yields 0, the unknown expiry.
        accessExp = decodeExp(token)
        // Back-fills the role from the JWT only when it is "admin" or "user"; any other value
        // leaves role null and isAdmin false.
        if (cachedUser.role == null) {
            val roleFromJwt = decodeJwtPayload(storeGet("access_token") ?: "")
                ?.get("role")?.jsonPrimitive?.content
            if (roleFromJwt == "admin" || roleFromJwt == "user") {
                _user.value = cachedUser.copy(role = roleFromJwt)
                _isAdmin.value = roleFromJwt == "admin"
            }
        }

        // Unlike the 15-minute margin in the loop, cold start refreshes only when exp is unknown
        // or already past; an exp 5 minutes ahead is skipped here and left to the loop or
        // onAppResume.
        if (accessExp == 0L || accessExp * 1000 < System.currentTimeMillis()) {
            // The result is ignored; a 401 or 403 ends in logout, which clears _user so the check
            // below skips the loop.
            tryRecover()
        }

        // Always start the refresh loop if we have a user, regardless of whether
        // tryRecover succeeded or failed on cold start.
        if (_user.value != null) startRefreshLoop()

        // Reached on every path that gets past the early return above, whether the refresh
        // succeeded, failed or was skipped.
        ready.value = true
    }

    // ─── Auth error → refresh → retry ─────────────────────────────────────────
    suspend fun <T> guard(fn: suspend () -> T): T {
        return try {
            fn()
        } catch (e: CloudAuthError) {
            // Only CloudAuthError triggers recovery; every other exception passes through
            // unchanged and is not retried.
            val ok = tryRecover()
            if (!ok) {
                // A null user here means the refresh ended the session; a user still present means
                // the refresh failed for a network or server reason.
                if (_user.value == null) throw Exception("登录已过期，请重新登录")
                throw Exception("网络不可用，请稍后再试")
            }
            // The retry runs once; another auth error propagates to the caller.
            fn()
        }
    }

    /** 请求 motuo-cloud（自动带上 bearer token）；每次现读 token。 */
    private suspend fun creq(url: String, method: String = "GET", body: String? = null): Response =
        withContext(Dispatchers.IO) {
            // A null body becomes an empty JSON object for PUT, POST and PATCH, since OkHttp
            // rejects those methods without a body, and stays null for GET and DELETE.
            val rb = RequestBodyOrNull(body) ?: emptyBodyFor(method)
            val req = Request.Builder().url(url).method(method, rb).apply {
                // Without a stored token the request goes out without an Authorization header.
                bearer()?.let { header("Authorization", "Bearer $it") }
            }.build()
            // The response is returned open; cj and cjUnit close it through use, and any other
            // caller must close it.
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
            // The 401 check comes before the envelope code, so any 401 becomes CloudAuthError
            // whatever the body says; a 403 falls through to a plain Exception that guard does not
            // retry.
            if (r.code == 401) throw CloudAuthError(j?.get("message")?.jsonPrimitive?.content ?: "需要登录")
            val code = j?.get("code")?.jsonPrimitive?.content?.toIntOrNull()
            // Data must be present: {"code":0,"data":null} fails here but passes cjUnit.
            if (!r.isSuccessful || j == null || code != 0 || j["data"] == null)
                throw Exception(j?.get("message")?.jsonPrimitive?.content ?: "motuo-cloud ${r.code}")
            json.decodeFromJsonElement(serializer, j["data"]!!)
        }

    /**
     * Checks status and envelope code only, so operations whose data is null or absent still
     * succeed.
     */
    private suspend fun cjUnit(res: Response) { // 操作型：只校 code==0，不解 data
        res.use { r ->
            val j = parseEnvelope(r)
            if (r.code == 401) throw CloudAuthError(j?.get("message")?.jsonPrimitive?.content ?: "需要登录")
            val code = j?.get("code")?.jsonPrimitive?.content?.toIntOrNull()
            if (!r.isSuccessful || j == null || code != 0)
                throw Exception(j?.get("message")?.jsonPrimitive?.content ?: "motuo-cloud ${r.code}")
        }
    }

    /**
     * Public access to creq; the caller owns the returned Response and must close it or pass it to
     * cj or cjUnit.
     */
    suspend fun creqJson(url: String, method: String = "GET", body: String? = null): Response =
        creq(url, method, body)

    // ---- 订阅 ----
    suspend fun listSubscriptions(): List<CloudSubscription> = guard {
        cj(creq("${Conf.motuoUrl}/api/v1/digest/subscriptions"), SubsData.serializer()).subscriptions
    }

    /** provider 目录，60s 进程内短缓存；拉取失败时退回上次值。 */
    suspend fun listProviders(force: Boolean = false): List<CloudProvider> {
        // Lock-free fast path in epoch seconds: cached at 1000, a call at 1059 gives 59 and
        // returns the cache, while one at 1060 fetches again.
        val now = System.currentTimeMillis() / 1000
        providerCache?.let { if (!force && now - providerCacheAt < 60) return it }
        // The check repeats under the lock because another caller may have refreshed the cache
        // while this one waited.
        return providerMu.withLock {
            val n2 = System.currentTimeMillis() / 1000
            val cached = providerCache
            if (!force && cached != null && n2 - providerCacheAt < 60) return cached
            try {
                // guard runs inside providerMu, so a token refresh during this fetch takes
                // recoverMutex while providerMu is still held.
                val fresh = guard { cj(creq("${Conf.motuoUrl}/api/v1/providers"), ProvidersData.serializer()).providers }
                // The timestamp is taken after the fetch completes, so the 60-second window counts
                // from the reply.
                providerCache = fresh; providerCacheAt = System.currentTimeMillis() / 1000; fresh
            } catch (e: Exception) {
                // A failed fetch returns the stale cache, even with force set; with no cache the
                // error reaches the caller.
                cached ?: throw e
            }
        }
    }

    // ---- 订阅 ----

    suspend fun createSubscription(req: SubscriptionPut): CloudSubscription = guard {
        // The request body is the encoded SubscriptionPut, and the created subscription comes back
        // as the envelope's data.
        cj(
            creq(
                "${Conf.motuoUrl}/api/v1/digest/subscriptions", "POST",
                json.encodeToString(SubscriptionPut.serializer(), req)
            ),
            CloudSubscription.serializer()
        )
    }

    /**
     * PATCH sends only the fields the encoder writes; null fields are omitted because
     * explicitNulls is off.
     */
    suspend fun updateSubscription(id: String, req: SubscriptionPatch): CloudSubscription = guard {
        cj(
            creq(
                "${Conf.motuoUrl}/api/v1/digest/subscriptions/${urlEnc(id)}", "PATCH",
                json.encodeToString(SubscriptionPatch.serializer(), req)
            ),
            CloudSubscription.serializer()
        )
    }

    /**
     * Uses cjUnit because the reply carries no subscription to decode.
     */
    suspend fun deleteSubscription(id: String) = guard {
        cjUnit(creq("${Conf.motuoUrl}/api/v1/digest/subscriptions/${urlEnc(id)}", "DELETE"))
    }
    suspend fun listWatches(): List<CloudWatch> = guard {
        cj(creq("${Conf.motuoUrl}/api/v1/watches"), WatchesData.serializer()).watches
    }

    /**
     * The also block runs only after guard returns, so the tick is bumped only when the create
     * succeeds and never on failure.
     */
    suspend fun createWatch(req: WatchPut): CloudWatch = guard {
        cj(
            creq(
                "${Conf.motuoUrl}/api/v1/watches", "POST",
                json.encodeToString(WatchPut.serializer(), req)
            ),
            CloudWatch.serializer()
        )
    }.also { watchesTick.value++ }

    /**
     * 关闭一条 watch：PATCH 该 watch，body 为 status=closed。
     */
    suspend fun closeWatch(id: String): CloudWatch = guard {
        // The body is a fixed JSON literal, and the updated watch is decoded from data.
        cj(
            creq(
                "${Conf.motuoUrl}/api/v1/watches/${urlEnc(id)}", "PATCH",
                "{\"status\":\"closed\"}"
            ),
            CloudWatch.serializer()
        )
    }.also { watchesTick.value++ }

    // ── Monitors ───────────────────────────────────────────────────────────────
    suspend fun listMonitors() = guard {
        cj(
            creq("${Conf.motuoUrl}/api/v1/monitors"),
            MonitorsData.serializer()
        ).monitors
    }

    suspend fun listMonitorEvents(id: String) = guard {
        cj(
            creq("${Conf.motuoUrl}/api/v1/monitors/${urlEnc(id)}/events"),
            MonitorEventsData.serializer()
        ).events
    }

    /**
     * The body is built as a JsonObject so quotes and other characters in status are escaped.
     */
    suspend fun patchMonitor(id: String, status: String) = guard {
        cj(
            creq(
                "${Conf.motuoUrl}/api/v1/monitors/${urlEnc(id)}",
                method = "PATCH",
                body = JsonObject(mapOf("status" to JsonPrimitive(status))).toString()
            ),
            CloudMonitor.serializer()
        )
    }

    /**
     * The deleted monitor must come back as data; a reply with null data raises an exception even
     * when code is 0.
     */
    suspend fun deleteMonitor(id: String) = guard {
        cj(
            creq("${Conf.motuoUrl}/api/v1/monitors/${urlEnc(id)}", method = "DELETE"),
            CloudMonitor.serializer()
        )
    }

    // ── Archives ────────────────────────────────────────────────────────────────
    suspend fun listArchives(date: String? = null): Pair<CloudDigest?, List<CloudDigest>> {
        // With a null date no query string is added, and the service chooses the default.
        val qs = date?.let { "?date=${urlEnc(it)}" } ?: ""
        val data = guard {
            cj(
                creq("${Conf.motuoUrl}/api/v1/digest/archives$qs"),
                ArchivesData.serializer()
            )
        }
        // When the archives list is absent the single archive becomes a one-item list, and both
        // absent gives an empty list.
        val list = data.archives ?: listOfNotNull(data.archive)
        return data.archive to list
    }

    suspend fun getArchive(id: String): Pair<CloudDigest?, List<CloudDigestItem>> {
        val data = guard {
            cj(
                creq("${Conf.motuoUrl}/api/v1/digest/archives/${urlEnc(id)}"),
                ArchiveFullData.serializer()
            )
        }
        return data.archive to data.items
    }

    /**
     * Only the envelope code is checked; nothing is returned.
     */
    suspend fun itemFeedback(id: String, feedback: String): Unit = guard {
        val url = "${Conf.motuoUrl}/api/v1/digest/items/${urlEnc(id)}/feedback"
        val body = json.encodeToString(FeedbackBody.serializer(), FeedbackBody(feedback))
        cjUnit(creq(url, "POST", body))
    }

    suspend fun getPreferences(): CloudPreference = guard {
        cj(creq("${Conf.motuoUrl}/api/v1/digest/preferences"), CloudPreference.serializer())
    }
    suspend fun putPreferences(p: PreferencesPut): CloudPreference = guard {
        val url = "${Conf.motuoUrl}/api/v1/digest/preferences"
        val body = json.encodeToString(PreferencesPut.serializer(), p)
        cj(creq(url, "PUT", body), CloudPreference.serializer())
    }

    /**
     * Form encoding sends spaces in the query as "+".
     */
    suspend fun searchStocks(q: String): List<StockSuggestion> = guard {
        cj(creq("${Conf.motuoUrl}/api/v1/stock/search?q=${urlEnc(q)}"), StockSearchData.serializer()).items
    }
    suspend fun fetchStockCards(codes: List<String>): List<StockCardInfo> {
        // An empty list returns at once without a request.
        if (codes.isEmpty()) return emptyList()
        return guard {
            // Codes are joined with commas before encoding, so ["A","B"] is sent as "A%2CB".
            cj(creq("${Conf.motuoUrl}/api/v1/digest/stock-cards?codes=${urlEnc(codes.joinToString(","))}"),
                StockCardsData.serializer()).cards
        }
    }

    suspend fun listNotes(since: String): NotesPage {
        // An empty since omits the parameter, so the request is unfiltered.
        val qs = if (since.isNotEmpty()) "?since=${urlEnc(since)}" else ""
        return guard { cj(creq("${Conf.motuoUrl}/api/v1/notes$qs"), NotesPage.serializer()) }
    }
    suspend fun putNote(id: String, req: NotePut): CloudNote = guard {
        val url = "${Conf.motuoUrl}/api/v1/notes/${urlEnc(id)}"
        cj(creq(url, "PUT", json.encodeToString(NotePut.serializer(), req)), CloudNote.serializer())
    }

    suspend fun deleteNote(id: String): CloudNote = guard {
        val res = creq("${Conf.motuoUrl}/api/v1/notes/${urlEnc(id)}", method = "DELETE")
        cj(res, CloudNote.serializer())
    }

    suspend fun listNoteVersions(id: String): List<NoteVersionMeta> = guard {
        val res = creq("${Conf.motuoUrl}/api/v1/notes/${urlEnc(id)}/versions")
        cj(res, NoteVersionsData.serializer()).versions
    }

    /**
     * vid is a Long and goes into the path without encoding.
     */
    suspend fun getNoteVersion(id: String, vid: Long): NoteVersion = guard {
        val res = creq("${Conf.motuoUrl}/api/v1/notes/${urlEnc(id)}/versions/$vid")
        cj(res, NoteVersion.serializer())
    }

    suspend fun restoreNoteVersion(id: String, vid: Long): CloudNote = guard {
        val res = creq("${Conf.motuoUrl}/api/v1/notes/${urlEnc(id)}/versions/$vid/restore", method = "POST")
        cj(res, CloudNote.serializer())
    }

    suspend fun listTrashedNotes(): List<CloudNote> = guard {
        val res = creq("${Conf.motuoUrl}/api/v1/notes/trash")
        cj(res, NotesPage.serializer()).notes
    }

    suspend fun restoreTrashedNote(id: String): CloudNote = guard {
        val res = creq("${Conf.motuoUrl}/api/v1/notes/${urlEnc(id)}/restore", method = "POST")
        cj(res, CloudNote.serializer())
    }

    /**
     * Returns only the purged note's id from data.
     */
    suspend fun purgeTrashedNote(id: String): String = guard {
        val res = creq("${Conf.motuoUrl}/api/v1/notes/${urlEnc(id)}/purge", method = "DELETE")
        cj(res, NoteIdData.serializer()).id
    }

    /**
     * The default filter is encoded as "active%2Cpending".
     */
    suspend fun listYuanMemories(status: String = "active,pending"): List<YuanMemory> = guard {
        val res = creq("${Conf.motuoUrl}/api/v1/memory?status=${urlEnc(status)}")
        cj(res, MemoriesData.serializer()).memories
    }

    // Calls to the memory endpoints, each sending a request and decoding or checking the reply.
    // ---- 溯 · 记忆池（/api/v1/memory）----

    suspend fun createYuanMemory(req: MemoryPut): YuanMemory = guard {
        val res = creq("${Conf.motuoUrl}/api/v1/memory", method = "POST",
            body = json.encodeToString(MemoryPut.serializer(), req))
        cj(res, YuanMemory.serializer())
    }

    /**
     * Long ids go into the path without encoding; only the envelope code is checked.
     */
    suspend fun updateYuanMemory(id: Long, req: MemoryPatch) = guard {
        val res = creq("${Conf.motuoUrl}/api/v1/memory/$id", method = "PUT",
            body = json.encodeToString(MemoryPatch.serializer(), req))
        cjUnit(res)
    }

    suspend fun confirmYuanMemory(id: Long) = guard {
        val res = creq("${Conf.motuoUrl}/api/v1/memory/$id/confirm", method = "POST")
        cjUnit(res)
    }

    suspend fun rejectYuanMemory(id: Long) = guard {
        val res = creq("${Conf.motuoUrl}/api/v1/memory/$id/reject", method = "POST")
        cjUnit(res)
    }

    suspend fun deleteYuanMemory(id: Long) = guard {
        val res = creq("${Conf.motuoUrl}/api/v1/memory/$id", method = "DELETE")
        cjUnit(res)
    }

    suspend fun restoreYuanMemory(id: Long) = guard {
        val res = creq("${Conf.motuoUrl}/api/v1/memory/$id/restore", method = "POST")
        cjUnit(res)
    }

    /**
     * A POST with no body, so creq sends an empty JSON object.
     */
    suspend fun seedYuanMemories(): SeedData = guard {
        val res = creq("${Conf.motuoUrl}/api/v1/memory/seed", method = "POST")
        cj(res, SeedData.serializer())
    }

    /**
     * The export arrives as one markdown string inside data.
     */
    suspend fun exportYuanMemories(): String = guard {
        val res = creq("${Conf.motuoUrl}/api/v1/memory/export")
        cj(res, ExportData.serializer()).markdown
    }

    /** LLM 余额（GET /api/v1/user/balance）。失败返回 null。 */
    suspend fun llmBalance(): Double? {
        // guard is not used, so a 401 is not retried; every error, including CloudAuthError,
        // yields null.
        return try {
            val res = creq("${Conf.motuoUrl}/api/v1/user/balance")
            cj(res, BalanceData.serializer()).balance
        } catch (e: Exception) {
            null
        }
    }

    /**
     * 上报"阅读某条"（fire-and-forget）。
     * 同一 (kind,itemKey) 只上报一次（readSent 去重）。无 bearer 跳过。
     */
    fun trackRead(itemKey: String, kind: String) {
        val dedupKey = "$kind|$itemKey"
        // Synchronised so concurrent callers cannot both add the same key. The key is recorded
        // before the bearer check, so a read skipped for lack of a token is not reported later in
        // this process.
        synchronized(readSent) {
            if (!readSent.add(dedupKey)) return
        }
        bearer() ?: return
        scope.launch {
            try {
                val url = "${Conf.motuoUrl}/api/v1/reads"
                val body = json.encodeToString(
                    ReadBody.serializer(),
                    ReadBody(itemKey, kind, "open"),
                )
                // The response is closed unread; server errors are ignored and there is no guard
                // retry.
                val res = creq(url, "POST", body)
                res.close()
            } catch (e: Exception) { /* 静默：不阻断流程 */ }
        }
    }

    /** 读本地缓存的免疲劳开关（即时，不等网络）。 */
    fun readCachedNotesDisabled(): Boolean = kv.getString("baton.notes_disabled") == "on"

    fun cacheNotesDisabled(v: Boolean) {
        kv.putString("baton.notes_disabled", if (v) "on" else "off")
    }

    /** 从云端刷新免疲劳开关并落缓存。失败静默（保留本地缓存）。 */
    suspend fun refreshNotesPref() {
        try {
            val p = getPreferences()
            // A missing notes_disabled in the reply counts as false.
            notesDisabled.value = p.notes_disabled == true
            cacheNotesDisabled(notesDisabled.value)
        } catch (e: Exception) {
            // 静默：离线/未登录不影响使用，保留现有状态
        }
    }

    /** 写云端免疲劳开关并落缓存。失败抛给调用方。
     *  时间字段带上已有偏好的值（默认兜底），只改 notes_disabled。 */
    suspend fun saveNotesDisabled(v: Boolean) {
        // Current preferences are fetched first so the PUT keeps the existing times; a failure in
        // either call propagates before any local state changes.
        val cur = getPreferences()
        // A missing or empty time falls back to a default, so morning_time "" is sent as "08:00".
        val morning = cur?.morning_time?.takeIf { it.isNotEmpty() } ?: "08:00"
        val evening = cur?.evening_time?.takeIf { it.isNotEmpty() } ?: "18:00"
        val sa = cur?.stock_am_time?.takeIf { it.isNotEmpty() } ?: "08:30"
        val sp = cur?.stock_pm_time?.takeIf { it.isNotEmpty() } ?: "12:30"
        putPreferences(
            PreferencesPut(morning, evening, sa, sp, notes_disabled = v),
        )
        // The flag and its cache change only after the PUT has succeeded.
        notesDisabled.value = v
        cacheNotesDisabled(v)
    }

    // ---------------- 用户 quota（/api/v1/user/quota） ----------------

    suspend fun fetchQuota(): QuotaView = guard {
        val res = creq("${Conf.motuoUrl}/api/v1/user/quota")
        cj(res, QuotaView.serializer())
    }

    /** 写用户月预算。 */
    suspend fun saveQuota(monthlyBudget: Double): QuotaView = guard {
        // Sends the monthly budget as QuotaPut and returns the updated quota view from data.
        val res = creq(
            "${Conf.motuoUrl}/api/v1/user/quota",
            "PUT",
            json.encodeToString(QuotaPut.serializer(), QuotaPut(monthlyBudget)),
        )
        cj(res, QuotaView.serializer())
    }

    // ---------------- 邮件（/api/v1/user/mail） ----------------

    suspend fun fetchMail(): MailView? = guard {
        // The mail field inside data is nullable, so a successful call can return null.
        val res = creq("${Conf.motuoUrl}/api/v1/user/mail")
        cj(res, MailData.serializer()).mail
    }

    // The calls for the user's mail, ServerChan, bill and receipt endpoints.
    /* ---- mail ---- */

    suspend fun saveMail(req: MailPut): MailView? = guard {
        cj(
            creq("${Conf.motuoUrl}/api/v1/user/mail", "PUT", json.encodeToString(MailPut.serializer(), req)),
            MailData.serializer(),
        ).mail
    }

    /**
     * Only the envelope code is checked; no data is decoded.
     */
    suspend fun deleteMail() = guard {
        cjUnit(creq("${Conf.motuoUrl}/api/v1/user/mail", "DELETE"))
    }

    /* ---- ServerChan ---- */

    suspend fun fetchServerChan(): ServerChanView? = guard {
        cj(
            creq("${Conf.motuoUrl}/api/v1/user/serverchan"),
            ServerChanData.serializer(),
        ).serverchan
    }

    suspend fun saveServerChan(req: ServerChanPut): ServerChanView? = guard {
        cj(
            creq("${Conf.motuoUrl}/api/v1/user/serverchan", "PUT", json.encodeToString(ServerChanPut.serializer(), req)),
            ServerChanData.serializer(),
        ).serverchan
    }

    suspend fun deleteServerChan() = guard {
        cjUnit(creq("${Conf.motuoUrl}/api/v1/user/serverchan", "DELETE"))
    }

    /* ---- bill ---- */

    suspend fun fetchBill(): BillView = guard {
        cj(creq("${Conf.motuoUrl}/api/v1/user/bill"), BillView.serializer())
    }

    suspend fun fetchReceipts(
        limit: Int = 50,
    ): ReceiptsData = guard {
        // limit is interpolated unencoded, default 50.
        cj(
            creq("${Conf.motuoUrl}/api/v1/user/receipts?limit=$limit"),
            ReceiptsData.serializer(),
        )
    }

    /**
     * verify=1 on the receipts endpoint returns VerifyData instead of the receipt list.
     */
    suspend fun verifyReceipts(): VerifyData = guard {
        cj(
            creq("${Conf.motuoUrl}/api/v1/user/receipts?verify=1"),
            VerifyData.serializer(),
        )
    }

    // ---- 例行任务（/api/v1/routine） ----

    suspend fun routineJobs(): List<RoutineJob> = guard {
        cj(creq("${Conf.motuoUrl}/api/v1/routine/jobs"), RoutineJobsData.serializer()).jobs
    }

    suspend fun routinePending(): List<RoutinePendingItem> = guard {
        cj(creq("${Conf.motuoUrl}/api/v1/routine/pending"), RoutinePendingData.serializer()).pending
    }

    /** 手动跑一轮；status 为 "busy" 表示已在跑。 */
    suspend fun routineTrigger(id: String): RoutineTriggerData = guard {
        // As the comment above says, a status of "busy" means the job is already running; the
        // caller gets that status rather than an exception.
        cj(creq("${Conf.motuoUrl}/api/v1/routine/jobs/${urlEnc(id)}/trigger", "POST"), RoutineTriggerData.serializer())
    }

    suspend fun routineAck(id: String, category: String) = guard {
        // The body is built as a JsonObject so the category string is escaped.
        val body = JsonObject(mapOf("category" to JsonPrimitive(category))).toString()
        cjUnit(creq("${Conf.motuoUrl}/api/v1/routine/pending/${urlEnc(id)}/ack", "POST", body))
    }

    suspend fun approvePending(id: String) = guard {
        cjUnit(creq("${Conf.motuoUrl}/api/v1/routine/pending/${urlEnc(id)}/approve", "POST"))
    }

    suspend fun rejectPending(id: String, reason: String) = guard {
        // The reason is escaped through JsonObject in the same way and posted under the pending
        // id.
        val body = JsonObject(mapOf("reason" to JsonPrimitive(reason))).toString()
        cjUnit(creq("${Conf.motuoUrl}/api/v1/routine/pending/${urlEnc(id)}/reject", "POST", body))
    }
}

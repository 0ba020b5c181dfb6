package com.veldetec.baton.core.cloud

import com.veldetec.baton.core.Conf
import com.veldetec.baton.core.net.CloudApiError
import com.veldetec.baton.core.net.CloudAuthError
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class CloudClient(private val container: BatonContainer) {

    private val json: Json = container.json
    private val http: OkHttpClient = container.http
    /**
     * SupervisorJob keeps one failed logout call from cancelling the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // ─── Reactive state ───────────────────────────────────────────────────────
    private val _user = MutableStateFlow<CloudUser?>(null)
    val user: StateFlow<CloudUser?> = _user

    private val _loggedIn = MutableStateFlow(false)
    val loggedIn: StateFlow<Boolean> = _loggedIn

    private val _isAdmin = MutableStateFlow(false)
    val isAdmin: StateFlow<Boolean> = _isAdmin

    /** true once initCloudAuth() has finished (hydrate + maybe refresh). */
    val ready = MutableStateFlow(false)

    // ─── Refresh control ──────────────────────────────────────────────────────
    @Volatile private var accessExp: Long = 0L
    private val recoverMutex = Mutex()

    // ─── Helpers ──────────────────────────────────────────────────────────────
    companion object {
        fun urlEnc(s: String): String =
            URLEncoder.encode(s, "UTF-8")
    }

    /** Refresh the access token, serialising concurrent callers. */
    suspend fun tryRecover(): Boolean {
        // Skips the mutex when there is neither a cached user nor a refresh token, so there is
        // nothing to refresh.
        if (_user.value == null && storeGet("refresh_token") == null) return false
        return recoverMutex.withLock {
            // Re-read under the lock, because a caller that held it earlier may have rotated or
            // cleared the token.
            val rt = storeGet("refresh_token") ?: run {
                // A cached user without a refresh token cannot recover, so local state is cleared.
                if (_user.value != null) { logout() }
                return@withLock false
            }
            try {
                val body = json.encodeToString(RefreshBody.serializer(), RefreshBody(rt))
                val pair = pairCall("/refresh", body)
                savePair(pair)
                true
            } catch (e: Exception) {
                // Only an explicit 401 or 403 ends the session; network and other errors keep the
                // tokens so a later call can retry.
                if (e is CloudApiError && (e.status == 401 || e.status == 403)) {
                    logout()
                }
                false
            }
        }
    }

    // ─── Auth flows ───────────────────────────────────────────────────────────

    suspend fun login(email: String, password: String) {
        val body = json.encodeToString(LoginBody.serializer(), LoginBody(email, password))
        val pair = pairCall("/login", body)
        savePair(pair)
        startRefreshLoop()
    }

    /**
     * Invalidate the server-side version + clears local tokens.
     * sign out locally without waiting on the network, and
     * sends the server call fire-and-forget.
     */
    fun logout() {
        // Read before the stores are cleared so the server call can still revoke this token.
        val rt = storeGet("refresh_token")
        storeDel("access_token")
        storeDel("refresh_token")
        storeDel("cloud_user")
        _user.value = null
        _loggedIn.value = false
        _isAdmin.value = false
        accessExp = 0L
        if (rt != null) {
            scope.launch {
                try {
                    val req = Request.Builder()
                        .url("${Conf.motuoUrl}/api/v1/auth/logout")
                        .post(json.encodeToString(RefreshBody.serializer(), RefreshBody(rt))
                            .toRequestBody("application/json".toMediaType()))
                        .build()
                    // Closing the response releases the connection. The body is not read.
                    http.newCall(req).execute().close()
                } catch (_: Exception) {}
            }
        }
    }

    suspend fun logoutAllDevices() {
        try {
            creqJson("${Conf.motuoUrl}/api/v1/auth/logout-all", "POST")
        } catch (_: Exception) {}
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
        if (userStr != null) {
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

        _loggedIn.value = true
        _isAdmin.value = cachedUser.role == "admin"

        // Ensure role from JWT is applied when the cached user has no role.
        val token = storeGet("access_token") ?: ""
        accessExp = decodeExp(token)
        if (cachedUser.role == null) {
            val roleFromJwt = decodeJwtPayload(storeGet("access_token") ?: "")
                ?.get("role")?.jsonPrimitive?.content
            // Any other role value leaves the cached role null.
            if (roleFromJwt == "admin" || roleFromJwt == "user") {
                _user.value = cachedUser.copy(role = roleFromJwt)
                _isAdmin.value = roleFromJwt == "admin"
            }
        }

        // The JWT exp is in seconds and is scaled to milliseconds, e.g. 2000 becomes 2000000.
        // Zero, meaning no or unreadable token, counts as expired.
        if (accessExp == 0L || accessExp * 1000 < System.currentTimeMillis()) {
            tryRecover()
        }

        // Always start the refresh loop if we have a user, regardless of whether
        // tryRecover succeeded or failed on cold start.
        if (_user.value != null) startRefreshLoop()

        ready.value = true
    }

    // ─── Auth error → refresh → retry ─────────────────────────────────────────
    suspend fun <T> guard(fn: suspend () -> T): T {
        return try {
            fn()
        } catch (e: CloudAuthError) {
            val ok = tryRecover()
            if (!ok) {
                // A null user here means tryRecover logged out because the server rejected the
                // token; otherwise the failure was transient.
                if (_user.value == null) throw Exception("登录已过期，请重新登录")
                throw Exception("网络不可用，请稍后再试")
            }
            // The retry runs through guard again, so another auth error triggers another refresh.
            guard(fn)
        }
    }

}

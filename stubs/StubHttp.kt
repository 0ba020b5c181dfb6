// 替身服务器的小框架（测试与本地运行用，不是真服务）：路由、JSON 应答，以及唯一的演示账号与令牌。
package com.veldetec.baton.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** 一次请求：路径参数 params、查询 query、原始 bytes / 文本 body / JSON 对象 json。 */
class Req(
    val method: String,
    val path: String,
    val params: Map<String, String>,
    val query: Map<String, String>,
    val bytes: ByteArray,
    private val ex: HttpExchange,
) {
    val body: String by lazy { bytes.decodeToString() }
    val json: JsonObject by lazy { runCatching { Json.parseToJsonElement(body).jsonObject }.getOrDefault(JsonObject(emptyMap())) }
    fun header(name: String): String? = ex.requestHeaders.getFirst(name)
    fun param(k: String): String = params.getValue(k)
    /** body 里的字符串字段；缺省或 null 得 null。 */
    fun str(k: String): String? = (json[k] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.contentOrNull
    fun bool(k: String): Boolean? = (json[k] as? JsonPrimitive)?.let { it.booleanOrNull ?: it.contentOrNull?.toBooleanStrictOrNull() }
    fun num(k: String): Double? = (json[k] as? JsonPrimitive)?.contentOrNull?.toDoubleOrNull()
}

/** 应答；stream 非空时按 chunked 流式写出（SSE 等），body 不用。 */
class Res(
    val status: Int,
    val body: String = "",
    val contentType: String = "application/json; charset=utf-8",
    val headers: Map<String, String> = emptyMap(),
    val stream: ((OutputStream) -> Unit)? = null,
)

/** 任意 Kotlin 值转 JSON：String/Number/Boolean/null/List/Map/JsonElement。 */
fun js(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Map<*, *> -> JsonObject(v.entries.associate { it.key.toString() to js(it.value) })
    is Iterable<*> -> JsonArray(v.map { js(it) })
    else -> JsonPrimitive(v.toString())
}

fun obj(vararg kv: Pair<String, Any?>): JsonObject = JsonObject(kv.associate { it.first to js(it.second) })

fun json(v: Any?, status: Int = 200, headers: Map<String, String> = emptyMap()) = Res(status, js(v).toString(), headers = headers)

/** motuo 信封：{code:0,message,data}。 */
fun ok(data: Any? = obj()) = json(obj("code" to 0, "message" to "ok", "data" to data))

/** motuo 出错信封：message 会原样给用户看。 */
fun fail(message: String, status: Int = 400, code: Int = status) = json(obj("code" to code, "message" to message), status)

/** 极小的路由：方法 + 路径模式（{name} 占一段），字面段多者优先。 */
class StubHttp {
    private class Route(val method: String, val parts: List<String>, val handler: (Req) -> Res)
    private val routes = mutableListOf<Route>()
    private var server: HttpServer? = null

    fun route(method: String, pattern: String, handler: (Req) -> Res) {
        routes += Route(method, pattern.trim('/').split('/'), handler)
    }
    fun get(p: String, h: (Req) -> Res) = route("GET", p, h)
    fun post(p: String, h: (Req) -> Res) = route("POST", p, h)
    fun put(p: String, h: (Req) -> Res) = route("PUT", p, h)
    fun patch(p: String, h: (Req) -> Res) = route("PATCH", p, h)
    fun delete(p: String, h: (Req) -> Res) = route("DELETE", p, h)

    private fun match(r: Route, segs: List<String>): Map<String, String>? {
        if (r.parts.size != segs.size) return null
        val out = HashMap<String, String>()
        for ((p, s) in r.parts.zip(segs)) {
            if (p.startsWith("{") && p.endsWith("}")) out[p.substring(1, p.length - 1)] = s else if (p != s) return null
        }
        return out
    }

    private fun dec(s: String) = URLDecoder.decode(s, "UTF-8")

    private fun handle(ex: HttpExchange) {
        val res = try {
            val segs = ex.requestURI.rawPath.trim('/').split('/').map { dec(it.replace("+", "%2B")) }
            val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
                .associate { val i = it.indexOf('='); if (i < 0) dec(it) to "" else dec(it.substring(0, i)) to dec(it.substring(i + 1)) }
            val hits = routes.mapNotNull { r -> match(r, segs)?.let { r to it } }
            val hit = hits.filter { it.first.method == ex.requestMethod }.minByOrNull { it.second.size }
            when {
                hit != null -> hit.first.handler(Req(ex.requestMethod, ex.requestURI.path, hit.second, query, ex.requestBody.readBytes(), ex))
                hits.isNotEmpty() -> fail("method not allowed", 405)
                else -> json(obj("code" to 404, "message" to "not found", "error" to "not found"), 404)
            }
        } catch (e: Exception) {
            val m = e.message ?: e.toString()
            json(obj("code" to 500, "message" to m, "error" to m), 500)
        }
        try {
            res.headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
            ex.responseHeaders.set("Content-Type", res.contentType)
            if (res.stream != null) {
                ex.sendResponseHeaders(res.status, 0)
                ex.responseBody.use { res.stream.invoke(it) }
            } else {
                val b = res.body.toByteArray()
                ex.sendResponseHeaders(res.status, if (b.isEmpty()) -1 else b.size.toLong())
                ex.responseBody.use { it.write(b) }
            }
        } catch (_: Exception) {
            // 客户端断开：不管
        } finally { ex.close() }
    }

    /** 在 127.0.0.1 的空闲端口（port=0）起服务，返回基址 http://127.0.0.1:N。 */
    fun start(port: Int = 0): String {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        s.createContext("/") { handle(it) }
        s.executor = Executors.newCachedThreadPool { r -> Thread(r, "stub-http").apply { isDaemon = true } }
        s.start()
        server = s
        return "http://127.0.0.1:${s.address.port}"
    }
}

/** 唯一的演示账号与令牌：access 是三段式 JWT（sub/exp 秒/role），refresh 为随机串；刷新两者都换。 */
object Accounts {
    const val EMAIL = "demo@baton.test"
    const val PASSWORD = "baton123"
    const val USER_ID = "u-demo"
    /** 第二个账号（密码同上），换登录时用。 */
    const val EMAIL2 = "demo2@baton.test"
    /** access token 的寿命（秒）。 */
    @Volatile var accessTtlSec = 3600L

    private class Issued(val user: String, @Volatile var exp: Long)
    private val access = ConcurrentHashMap<String, Issued>()
    private val refresh = ConcurrentHashMap<String, String>() // refresh token → user
    private val rnd = SecureRandom()
    private val key = ByteArray(32).also { rnd.nextBytes(it) }
    private val b64 = Base64.getUrlEncoder().withoutPadding()

    private fun now() = System.currentTimeMillis() / 1000
    private fun randomToken() = ByteArray(24).also { rnd.nextBytes(it) }.let { b64.encodeToString(it) }

    fun user(id: String = USER_ID) = obj("id" to id, "email" to if (id == USER_ID) EMAIL else EMAIL2, "nickname" to "演示用户", "role" to "user")

    private fun issue(user: String): JsonObject {
        val exp = now() + accessTtlSec
        val head = b64.encodeToString("""{"alg":"HS256","typ":"JWT"}""".toByteArray())
        val payload = b64.encodeToString(obj("sub" to user, "exp" to exp, "iat" to now(), "role" to "user", "jti" to randomToken()).toString().toByteArray())
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }
        val jwt = "$head.$payload." + b64.encodeToString(mac.doFinal("$head.$payload".toByteArray()))
        val rt = randomToken()
        access[jwt] = Issued(user, exp)
        refresh[rt] = user
        return obj("access_token" to jwt, "refresh_token" to rt, "user" to user(user))
    }

    /** 账号密码对则给 TokenPair，否则 null。 */
    fun login(email: String?, password: String?): JsonObject? =
        if (password != PASSWORD) null
        else when (email?.trim()?.lowercase()) { EMAIL -> issue(USER_ID); EMAIL2 -> issue("u-demo2"); else -> null }

    /** 用过的 refresh token 作废，发新的一对；无效则 null。 */
    fun refresh(token: String?): JsonObject? = token?.let { refresh.remove(it) }?.let { issue(it) }

    fun logout(refreshToken: String?) { refreshToken?.let { refresh.remove(it) } }

    /** 吊销该用户所有令牌。 */
    fun logoutAll(user: String) {
        access.values.removeIf { it.user == user }
        refresh.values.removeIf { it == user }
    }

    /** "Bearer <jwt>" → 用户 id；缺失、被吊销或过期都得 null。 */
    fun userOfBearer(authorization: String?): String? {
        val t = authorization?.removePrefix("Bearer ")?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        val i = access[t] ?: return null
        // Unlike standard JWT checking, which verifies the signature and reads the token's own exp
        // claim, this stub only looks the exact token string up among the issued ones and takes
        // exp from that record. So after expireAccessTokens, a client that decodes the payload
        // still sees the original exp.
        return if (i.exp > now()) i.user else null
    }

    /** 测试钩子：让已发出的 access token 立刻过期（refresh token 照旧可用）。 */
    fun expireAccessTokens() { access.values.forEach { it.exp = 0 } }
}

/*
 * Keeps a per-account app lock made of a numeric PIN, stored only as a salted PBKDF2 hash, plus
 * optional biometric unlock, with its settings saved as JSON in KvStore. The in-memory cfg is the
 * shared state: null means the lock is off, and the public getters read from it.
 * restoreForCurrentUser loads cfg and raises locked, so it must run at startup and on each user
 * switch before the other calls see the saved lock. onBackground records a time, and onForeground
 * compares the elapsed time with the chosen delay to relock. The PIN and biometric paths clear
 * locked.
 */
package com.veldetec.baton.core.lock

import android.content.Context
import android.os.Build
import android.util.Base64
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.veldetec.baton.core.cloud.CloudClient
import com.veldetec.baton.core.store.KvStore
import java.security.SecureRandom
import java.util.concurrent.Executor
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * 应用锁（密码主锁 + 指纹/面容快捷解锁）。cfg 按账户存。PIN 用 PBKDF2-SHA256（150k 轮）
 * -> Base64，见 [setupLock] / [unlockWithPin]；验证用常量耗时比较。
 */
class AppLock(
    private val context: Context,
    private val cloud: CloudClient,
    private val kv: KvStore,
) {
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * The key is rebuilt from currentUserId() on every read and write, so after a user switch it
     * points at that user's record.
     */
    private fun cfgKey() = "baton.applock." + cloud.currentUserId()

    private var cfg: LockCfg? = null
    val locked = MutableStateFlow(false)

    val enabled get() = cfg != null
    val biometricOn get() = cfg?.bio == true
    val delay get() = cfg?.delay ?: "60"

    /**
     * Zero means no background time is pending.
     */
    private var backgroundedAt = 0L

    companion object {
        const val PBKDF2_ITER = 150_000
        /**
         * If a delay string has no entry here, onForeground falls back to 60 s.
         */
        val DELAY_MS = mapOf("now" to 0L, "60" to 60_000L, "300" to 300_000L)

        /** 返回口令错误原因，空串=OK。 */
        fun pinOk(pin: String): String =
            if (pin.matches(Regex("^\\d{4,6}$"))) "" else "密码得是 4~6 位数字"
    }

    fun restoreForCurrentUser() {
        cfg = readCfg()
        if (cfg != null) locked.value = true
    }
    fun onUserSwitched() = restoreForCurrentUser()

    private fun readCfg(): LockCfg? = try {
        val raw = kv.getString(cfgKey()) ?: return null
        // Undecodable JSON, any version other than 1, or an empty hash all count as no lock.
        json.decodeFromString<LockCfg>(raw).takeIf { it.v == 1 && it.hash.isNotEmpty() }
    } catch (_: Exception) { null }

    private fun writeCfg(c: LockCfg?) {
        if (c == null) kv.remove(cfgKey())
        else kv.putString(cfgKey(), json.encodeToString(c))
    }

    fun onBackground() { if (cfg != null) backgroundedAt = System.currentTimeMillis() }
    fun onForeground() {
        val c = cfg ?: return
        // The timestamp is cleared at once, so a second onForeground with no onBackground between
        // cannot relock.
        val at = backgroundedAt; backgroundedAt = 0L
        if (at <= 0) return
        val gap = System.currentTimeMillis() - at
        // With delay "300" and 240 s away, 240000 < 300000, so it stays unlocked. With "now", any
        // gap of 0 or more relocks.
        if (gap >= (DELAY_MS[c.delay] ?: 60_000L)) locked.value = true
    }
    fun lockNow() { if (cfg != null) locked.value = true }
    fun setDelay(d: String) { val c = cfg ?: return; cfg = c.copy(delay = d); writeCfg(cfg) }

    fun biometricAvailable(): Boolean {
        val bm = BiometricManager.from(context)
        val can = if (Build.VERSION.SDK_INT >= 29)
            bm.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK)
        else @Suppress("DEPRECATION") bm.canAuthenticate()
        return can == BiometricManager.BIOMETRIC_SUCCESS
    }

    /**
     * onDone is called on success or error only. A rejected finger keeps the prompt open without a
     * callback, and the negative button ends in onAuthenticationError, so the result is false.
     */
    fun unlockWithBiometric(activity: FragmentActivity?, onDone: (Boolean) -> Unit) {
        val c = cfg; if (c == null) { onDone(false); return }
        if (activity == null) { onDone(false); return }
        if (!c.bio) { onDone(false); return }
        // The main executor makes the callbacks, and the write to locked, run on the main thread.
        val exec: Executor = ContextCompat.getMainExecutor(context)
        val prompt = BiometricPrompt(activity, exec, object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                locked.value = false; onDone(true)
            }
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) { onDone(false) }
        })
        val info = BiometricPrompt.PromptInfo.Builder()
            .setTitle("解锁 Studio")
            .setSubtitle("验证指纹或面容")
            .setNegativeButtonText("用密码解锁")
            .build()
        prompt.authenticate(info)
    }

    /** 开锁（设置密码）。返回错误文案，空串=成功。 */
    suspend fun setupLock(pin: String, pinAgain: String, bio: Boolean, delay: String): String {
        val ok = pinOk(pin)
        if (ok.isNotEmpty()) return ok
        if (pin != pinAgain) return "两次输入的密码不一样"
        // Biometrics are stored as on only if the device can use them at setup time.
        val wantBio = bio && biometricAvailable()
        // A fresh 16-byte salt is made for each setup, so the same PIN gives a different hash each
        // time.
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val saltB64 = Base64.encodeToString(salt, Base64.NO_WRAP)
        val hash = pinHash(pin, salt, PBKDF2_ITER)
        val credId = if (wantBio) "native" else null
        // The iteration count is saved with the hash, so later checks use the count the hash was
        // built with.
        cfg = LockCfg(salt = saltB64, iter = PBKDF2_ITER, hash = hash, bio = wantBio, delay = delay, credId = credId)
        writeCfg(cfg)
        locked.value = true   // 设好密码就处于锁状态，要求再次解锁
        return ""
    }

    /** 密码解锁。 */
    suspend fun unlockWithPin(pin: String): Boolean {
        // When no lock is set, unlocking succeeds at once.
        val c = cfg ?: return true
        val salt = Base64.decode(c.salt, Base64.NO_WRAP)
        val got = pinHash(pin, salt, c.iter)
        if (timingSafeEq(got, c.hash)) { locked.value = false; return true }
        return false
    }

    /** 关锁（密码核对通过才能关）。 */
    suspend fun removeLock(pin: String): String {
        val c = cfg ?: return "应用锁没开"
        val salt = Base64.decode(c.salt, Base64.NO_WRAP)
        val got = pinHash(pin, salt, c.iter)
        if (!timingSafeEq(got, c.hash)) return "密码不对，关不了"
        cfg = null; writeCfg(null); locked.value = false
        return ""
    }

    private fun pinHash(pin: String, salt: ByteArray, iter: Int): String {
        val spec = PBEKeySpec(pin.toCharArray(), salt, iter, 256)
        val f = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        // A 256-bit key is 32 bytes, which Base64 turns into 44 characters. This is why both
        // compared strings normally have the same length.
        val key = f.generateSecret(spec).encoded
        return Base64.encodeToString(key, Base64.NO_WRAP)
    }

    private fun timingSafeEq(a: String, b: String): Boolean {
        if (a.length != b.length) return false
        var diff = 0
        // OR keeps every differing bit, so the loop checks all characters instead of stopping at
        // the first mismatch.
        for (i in a.indices) diff = diff or (a[i].code xor b[i].code)
        return diff == 0
    }
}

package com.veldetec.baton.core.lock

import kotlinx.serialization.Serializable

/**
 * readCfg treats a stored config as absent unless v is 1 and hash is non-empty.
 */
@Serializable
internal data class LockCfg(
    val v: Int = 1,
    val salt: String,    // Base64 盐（PBKDF2 口令哈希）
    val iter: Int,       // PBKDF2 轮数
    val hash: String,    // Base64 PBKDF2 口令哈希
    val bio: Boolean = false,
    val delay: String = "60",   // now | 60 | 300
    val credId: String? = null,
)

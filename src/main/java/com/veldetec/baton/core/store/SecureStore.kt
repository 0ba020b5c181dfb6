package com.veldetec.baton.core.store

import android.content.Context

/** 登录凭证存储（access/refresh token、cloud_user），放在单独的应用私有文件里。 */
class SecureStore(context: Context) {
    private val sp = context.getSharedPreferences("baton.secure", Context.MODE_PRIVATE)

    fun get(key: String): String? = sp.getString(key, null)
    fun put(key: String, value: String) = sp.edit().putString(key, value).apply()
    fun del(key: String) = sp.edit().remove(key).apply()
}

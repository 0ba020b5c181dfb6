package com.veldetec.baton.core.store

import android.content.Context

/** 普通键值存储（应用私有 SharedPreferences）。 */
class KvStore(context: Context) {
    private val sp = context.getSharedPreferences("baton.kv", Context.MODE_PRIVATE)

    fun getString(key: String): String? = sp.getString(key, null)
    fun putString(key: String, value: String) = sp.edit().putString(key, value).apply()
    fun getBool(key: String): Boolean = sp.getBoolean(key, false)
    fun putBool(key: String, value: Boolean) = sp.edit().putBoolean(key, value).apply()
    fun remove(key: String) = sp.edit().remove(key).apply()
    fun all(): Map<String, *> = sp.all
}

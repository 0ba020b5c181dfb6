package com.veldetec.baton.core.tasks

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Null when the key is absent or the value is not a primitive; long also returns null for
 * non-numeric text.
 */
internal fun JsonObject.str(key: String): String? =
    this[key]?.let { runCatching { it.jsonPrimitive.content }.getOrNull() }

internal fun JsonObject.long(key: String): Long? =
    this[key]?.let { runCatching { it.jsonPrimitive.content.toLong() }.getOrNull() }

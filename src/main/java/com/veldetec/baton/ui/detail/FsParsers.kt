/*
 * Reads typed fields from backend JSON and turns entries arrays into file and trash rows. Every
 * other reader builds on str, and the list parsers drop malformed rows instead of failing.
 */
package com.veldetec.baton.ui.detail

import com.veldetec.baton.core.staffd.FsEntry
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

/** 从后端响应 JSON 取字串字段；缺字段或不是原始值时为 null。 */
internal object FsParsers {
    /**
     * runCatching absorbs the error jsonPrimitive throws for an array or object value, so those
     * values read as null.
     */
    fun str(o: JsonObject, k: String): String? = runCatching { o[k]?.jsonPrimitive?.content }.getOrNull()
    /**
     * Missing or non-numeric text gives 0, e.g. "12a" → 0, so an absent value and a real 0 look
     * the same.
     */
    fun int(o: JsonObject, k: String): Int = str(o, k)?.toIntOrNull() ?: 0
    fun long(o: JsonObject, k: String): Long = str(o, k)?.toLongOrNull() ?: 0L
    /** 后端 entries 报文 → FsEntry 表；缺 name 的行跳过。 */
    fun entries(o: JsonObject): List<FsEntry> =
        (o["entries"] as? JsonArray)?.mapNotNull { el ->
            val j = el as? JsonObject ?: return@mapNotNull null
            val name = str(j, "name") ?: return@mapNotNull null
            // dir is true only when the content is exactly "true"; a JSON boolean true also reads
            // as "true" through content.
            FsEntry(name, str(j, "dir") == "true", long(j, "size"), long(j, "mtime"))
        } ?: emptyList()

    /** 后端 trash 行表 → TrashRow；缺 id/name 的行跳过，其余字段缺省取默认值。 */
    fun trashRows(o: JsonObject): List<TrashRow> =
        (o["entries"] as? JsonArray)?.mapNotNull { el ->
            val j = el as? JsonObject ?: return@mapNotNull null
            // Rows without an id or name are skipped.
            val id = str(j, "id") ?: return@mapNotNull null
            val name = str(j, "name") ?: return@mapNotNull null
            TrashRow(
                id = id,
                name = name,
                orig = str(j, "orig").orEmpty(),
                dir = str(j, "dir") == "true",
                size = long(j, "size"),
                at = long(j, "at"),
            )
        } ?: emptyList()
}

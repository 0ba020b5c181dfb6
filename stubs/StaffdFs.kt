// staffd 替身（测试与本地运行用，不是真服务）的家中节点：电脑与共享，以及共享/云盘的文件操作，
// 都落在本机真实文件夹上（StaffdStub.shareDir / cloudDiskDir；删除进旁边的 <名>.trash）。
package com.veldetec.baton.stubs

import java.io.File
import java.nio.charset.Charset
import java.nio.file.Files
import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

private class FsFail(message: String, val status: Int = 400) : Exception(message)

private fun File.at(rel: String?): File {
    val base = canonicalFile
    val f = File(base, rel.orEmpty().trim('/')).canonicalFile
    if (f != base && !f.path.startsWith(base.path + File.separator)) throw FsFail("路径越界")
    return f
}

private fun File.trash() = File(parentFile, "$name.trash").also { it.mkdirs() }

private fun File.entry() = obj("name" to name, "dir" to isDirectory, "size" to if (isDirectory) 0L else length(), "mtime" to lastModified())

private fun sizeOf(f: File): Long = f.walkTopDown().filter { it.isFile }.sumOf { it.length() }

private val IMAGE = mapOf("png" to "image/png", "jpg" to "image/jpeg", "jpeg" to "image/jpeg", "gif" to "image/gif", "webp" to "image/webp")

/** 一次文件操作；args 是请求体（op、path 及其余参数）。 */
private fun fsOp(root: File, r: Req): JsonObject {
    val path = r.str("path")
    fun existing(): File = root.at(path).takeIf { it.exists() } ?: throw FsFail("「${path.orEmpty()}」不在了", 404)
    return when (val op = r.str("op")) {
        "list" -> {
            val dir = existing().takeIf { it.isDirectory } ?: throw FsFail("不是文件夹")
            val all = dir.listFiles().orEmpty().sortedWith(compareBy({ !it.isDirectory }, { it.name }))
            val offset = r.num("offset")?.toInt() ?: 0
            obj("entries" to all.drop(offset).take(r.num("limit")?.toInt() ?: 500).map { it.entry() }, "total" to all.size, "offset" to offset)
        }
        "read", "preview", "download", "chunk" -> {
            val f = existing().takeIf { it.isFile } ?: throw FsFail("是文件夹，不能读")
            val all = f.readBytes()
            val from = (r.num("offset")?.toInt() ?: 0).coerceIn(0, all.size)
            val part = all.copyOfRange(from, (r.num("length")?.toInt()?.let { from + it } ?: all.size).coerceIn(from, all.size))
            val mime = IMAGE[f.extension.lowercase()]
            val text = if (mime == null) runCatching { Charsets.UTF_8.newDecoder().decode(java.nio.ByteBuffer.wrap(all)).toString() }.getOrNull() else null
            sobj("kind" to if (mime != null) "image" else if (text != null) "text" else "binary", "text" to text,
                "encoding" to text?.let { "utf-8" }, "mime" to (mime ?: if (text != null) "text/plain" else "application/octet-stream"),
                "b64" to Base64.getEncoder().encodeToString(part), "size" to all.size, "mtime" to f.lastModified())
        }
        "write", "upload" -> {
            val f = root.at(path)
            if (f == root.canonicalFile || f.isDirectory) throw FsFail("不能写成文件夹")
            val expect = r.str("expect_mtime")?.toLongOrNull()?.takeIf { it > 0 }
            if (expect != null && (!f.exists() || f.lastModified() != expect)) throw FsFail("文件在别处改过了，重新打开再改", 409)
            val bytes = r.str("b64")?.let { Base64.getDecoder().decode(it) }
                ?: r.str("text")?.toByteArray(runCatching { Charset.forName(r.str("encoding") ?: "utf-8") }.getOrDefault(Charsets.UTF_8))
                ?: throw FsFail("没有内容")
            f.parentFile.mkdirs()
            f.writeBytes(bytes)
            obj("path" to path, "size" to f.length(), "mtime" to f.lastModified())
        }
        "mkdir" -> {
            val d = root.at(listOfNotNull(path, r.str("name")).joinToString("/"))
            if (d.exists()) throw FsFail("已经有同名的了", 409)
            if (!d.mkdirs()) throw FsFail("建不了文件夹")
            d.entry()
        }
        "rename", "move" -> {
            val f = existing()
            val to = r.str("to") ?: r.str("new_name") ?: r.str("name") ?: throw FsFail("缺新名字")
            val dst = root.at(if ('/' in to) to else path.orEmpty().trim('/').substringBeforeLast('/', "") + "/" + to)
            if (dst.exists()) throw FsFail("已经有同名的了", 409)
            Files.move(f.toPath(), dst.toPath())
            dst.entry()
        }
        "delete" -> {
            val f = existing()
            if (f == root.canonicalFile) throw FsFail("根目录不能删")
            val id = "t${System.currentTimeMillis()}-${StaffdStub.id("x")}"
            val meta = obj("id" to id, "name" to f.name, "orig" to path.orEmpty().trim('/'), "dir" to f.isDirectory, "size" to sizeOf(f), "at" to secs())
            val t = File(root.trash(), id).also { it.mkdirs() }
            Files.move(f.toPath(), File(t, f.name).toPath())
            File(root.trash(), "$id.json").writeText(meta.toString())
            meta
        }
        "trash", "trash_list" -> obj("entries" to root.trash().listFiles { f -> f.extension == "json" }.orEmpty()
            .map { Json.parseToJsonElement(it.readText()).jsonObject }
            .sortedByDescending { it["at"]!!.jsonPrimitive.long })
        "purge", "trash_purge" -> {
            val id = r.str("id")?.takeIf { it.isNotEmpty() && '/' !in it && ".." !in it } ?: throw FsFail("缺 id")
            val meta = File(root.trash(), "$id.json").takeIf { it.exists() } ?: throw FsFail("回收站里没有这一项", 404)
            File(root.trash(), id).deleteRecursively()
            meta.delete()
            obj("id" to id)
        }
        else -> throw FsFail("不认识的操作：$op")
    }
}

private fun fsRes(root: File, r: Req, wrap: (JsonObject) -> JsonObject): Res = try {
    json(wrap(fsOp(root, r)))
} catch (e: FsFail) {
    json(obj("ok" to false, "error" to e.message), e.status)
}

internal fun fsRoutes(h: StubHttp) {
    fun StaffdUser.accounts() = listOfNotNull(douyinAt?.let { sobj("nickname" to "抖音用户", "avatar_url" to "", "status" to "ok", "last_ok_at" to it) })
    val share = { obj("name" to StaffdStub.shareDir.name, "mode" to "rw") }

    h.on("GET", "homenode/my") {
        json(obj("enabled" to true, "devices" to devices.map { obj("name" to it, "online" to true, "shares" to listOf(share()), "control" to "default", "accounts" to accounts()) }))
    }
    h.on("GET", "homenode/status") {
        json(obj("enabled" to true, "tasks" to nodeTasks, "devices" to devices.map {
            obj("name" to it, "version" to "0.9.0-stub", "online" to true, "last_seen_at" to secs(), "status" to obj("shares" to 1))
        }))
    }
    h.on("POST", "homenode/test") { r ->
        val dev = devices.firstOrNull() ?: return@on json(obj("ok" to false, "error" to "没有在线的电脑"))
        val count = StaffdStub.shareDir.listFiles().orEmpty().size
        nodeTasks += obj("id" to StaffdStub.id("hn"), "type" to (r.str("type") ?: "ping"), "status" to "done", "device" to dev,
            "created_at" to secs(), "finished_at" to secs(), "result" to obj("count" to count), "error" to "")
        json(obj("ok" to true, "via" to dev, "count" to count, "keys" to accounts().size))
    }
    h.on("POST", "homenode/unbind") { r ->
        if (!devices.remove(r.str("name"))) return@on err(404, "没有这台电脑")
        json(obj("ok" to true))
    }
    h.on("POST", "homenode/fs") { r ->
        val dev = r.str("device")
        val sh = r.str("share")
        if (dev != null && dev !in devices) return@on json(obj("ok" to false, "error" to "电脑「$dev」不在线"))
        if (sh != null && sh != StaffdStub.shareDir.name) return@on json(obj("ok" to false, "error" to "没有共享「$sh」"))
        fsRes(StaffdStub.shareDir, r) { obj("ok" to true, "result" to it) }
    }
    h.on("POST", "clouddisk/fs") { r -> fsRes(StaffdStub.cloudDiskDir, r) { JsonObject(mapOf("ok" to js(true)) + it) } }
    h.on("GET", "clouddisk/usage") { json(obj("used" to sizeOf(StaffdStub.cloudDiskDir), "quota" to (5L shl 30))) }
}

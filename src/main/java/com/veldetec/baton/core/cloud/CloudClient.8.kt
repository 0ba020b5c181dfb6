package com.veldetec.baton.core.cloud

import com.veldetec.baton.core.Conf
import java.net.URLEncoder
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import okhttp3.Response

// Calls to the memory endpoints, each sending a request and decoding or checking the reply.
class CloudClient {

    /**
     * Lenient setup: reply fields this client doesn't declare are ignored, and null or
     * default-valued properties are left out of request bodies.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
        encodeDefaults = false
    }

    companion object {
        /**
         * Form encoding turns a space into "+", so "a b&c" becomes "a+b%26c"; this suits query
         * values, not path segments.
         */
        fun urlEnc(s: String): String = URLEncoder.encode(s, "UTF-8")
    }

    // ---- 溯 · 记忆池（/api/v1/memory）----

    suspend fun createYuanMemory(req: MemoryPut): YuanMemory = guard {
        val res = creq("${Conf.motuoUrl}/api/v1/memory", method = "POST",
            body = json.encodeToString(MemoryPut.serializer(), req))
        cj(res, YuanMemory.serializer())
    }

    suspend fun updateYuanMemory(id: Long, req: MemoryPatch) = guard {
        // Ids are numbers, so they go into the path without encoding.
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

    suspend fun seedYuanMemories(): SeedData = guard {
        val res = creq("${Conf.motuoUrl}/api/v1/memory/seed", method = "POST")
        cj(res, SeedData.serializer())
    }

    suspend fun exportYuanMemories(): String = guard {
        val res = creq("${Conf.motuoUrl}/api/v1/memory/export")
        // Only the markdown text of the export reply is returned.
        cj(res, ExportData.serializer()).markdown
    }
}

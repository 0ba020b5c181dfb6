/*
 * Fetches digital SKU lists and card data from the cloud API: each call sends a URL through
 * creqJson, takes the envelope's "data" text from envelopeData, and decodes it unless that text is
 * "null".
 */
package com.veldetec.baton.core.cloud

import com.veldetec.baton.core.Conf
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject

/**
 * Server fields with no matching property are skipped rather than failing the decode.
 */
private val digitalJson = Json { ignoreUnknownKeys = true }

// Returns the "data" member of the response envelope as JSON text, or "null" when absent.
private fun envelopeData(raw: String?): String {
    // A body that is not a JSON object throws here instead of returning "null".
    val o = digitalJson.parseToJsonElement(raw ?: return "null").jsonObject
    return o["data"]?.toString() ?: "null"
}

suspend fun CloudClient.fetchDigitalSkus(category: String? = null): List<DigitalSku> {
    val q = if (!category.isNullOrBlank()) "?category=${CloudClient.urlEnc(category)}" else ""
    val raw = creqJson("${Conf.motuoUrl}/api/v1/digital/skus$q")
        .body?.string()
    val d = envelopeData(raw)
    // An explicit JSON null in "data" also prints as "null", so a missing member and a null member
    // both give an empty list.
    if (d == "null") return emptyList()
    return digitalJson.decodeFromString<DigitalSkusData>(d).skus
}

suspend fun CloudClient.fetchDigitalCard(skuCode: String): DigitalCardData? {
    val raw = creqJson("${Conf.motuoUrl}/api/v1/digital/card?sku=${CloudClient.urlEnc(skuCode)}")
        .body?.string()
    val d = envelopeData(raw)
    if (d == "null") return null
    return digitalJson.decodeFromString<DigitalCardData>(d)
}

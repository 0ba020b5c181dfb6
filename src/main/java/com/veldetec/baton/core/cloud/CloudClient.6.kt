package com.veldetec.baton.core.cloud

import com.veldetec.baton.core.Conf
import java.net.URLEncoder
import kotlinx.serialization.json.Json

class CloudClient(private val json: Json) {

    suspend fun itemFeedback(id: String, feedback: String): Unit = guard {
        val url = "${Conf.motuoUrl}/api/v1/digest/items/${urlEnc(id)}/feedback"
        val body = json.encodeToString(FeedbackBody.serializer(), FeedbackBody(feedback))
        cjUnit(creq(url, "POST", body))
    }

    suspend fun getPreferences(): CloudPreference = guard {
        cj(creq("${Conf.motuoUrl}/api/v1/digest/preferences"), CloudPreference.serializer())
    }
    suspend fun putPreferences(p: PreferencesPut): CloudPreference = guard {
        val url = "${Conf.motuoUrl}/api/v1/digest/preferences"
        val body = json.encodeToString(PreferencesPut.serializer(), p)
        cj(creq(url, "PUT", body), CloudPreference.serializer())
    }

    suspend fun searchStocks(q: String): List<StockSuggestion> = guard {
        cj(creq("${Conf.motuoUrl}/api/v1/stock/search?q=${urlEnc(q)}"), StockSearchData.serializer()).items
    }
    suspend fun fetchStockCards(codes: List<String>): List<StockCardInfo> {
        // An empty list returns without any network call, so the request never carries an empty
        // codes value.
        if (codes.isEmpty()) return emptyList()
        return guard {
            // The codes are joined before encoding, so ["A","B"] goes out as codes=A%2CB.
            cj(creq("${Conf.motuoUrl}/api/v1/digest/stock-cards?codes=${urlEnc(codes.joinToString(","))}"),
                StockCardsData.serializer()).cards
        }
    }

    suspend fun listNotes(since: String): NotesPage {
        // An empty since drops the query entirely instead of sending "since=" with no value.
        val qs = if (since.isNotEmpty()) "?since=${urlEnc(since)}" else ""
        return guard { cj(creq("${Conf.motuoUrl}/api/v1/notes$qs"), NotesPage.serializer()) }
    }
    suspend fun putNote(id: String, req: NotePut): CloudNote = guard {
        val url = "${Conf.motuoUrl}/api/v1/notes/${urlEnc(id)}"
        cj(creq(url, "PUT", json.encodeToString(NotePut.serializer(), req)), CloudNote.serializer())
    }

    companion object {
        /**
         * URLEncoder applies UTF-8 form encoding: a space becomes "+" and "/" becomes %2F, keeping
         * an id inside one path segment.
         */
        fun urlEnc(s: String): String = URLEncoder.encode(s, "UTF-8")
    }
}

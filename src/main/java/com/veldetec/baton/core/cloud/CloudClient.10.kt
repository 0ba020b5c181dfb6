package com.veldetec.baton.core.cloud

import com.veldetec.baton.core.Conf
import java.net.URLEncoder
import kotlinx.serialization.json.Json

// This part of the CloudClient class holds the calls for the user's mail,
// ServerChan, bill and receipt endpoints, plus a URL-encoding helper in the companion object.
// Members used here but declared elsewhere in the class:
//   suspend fun <T> guard(fn: suspend () -> T): T
//   private suspend fun creq(url: String, method: String, body: String?): Response  (method and body have defaults)
//   private suspend fun <T> cj(res: Response, serializer: KSerializer<T>): T
//   private suspend fun cjUnit(res: Response)
class CloudClient(private val json: Json) {

    /* ---- mail ---- */

    suspend fun saveMail(req: MailPut): MailView = guard {
        // The server wraps the saved mail in an envelope, so it is decoded as MailData and only
        // its mail field is returned.
        cj(
            creq("${Conf.motuoUrl}/api/v1/user/mail", "PUT", json.encodeToString(MailPut.serializer(), req)),
            MailData.serializer(),
        ).mail
    }

    suspend fun deleteMail() = guard {
        // Sends no body; only the reply is checked.
        cjUnit(creq("${Conf.motuoUrl}/api/v1/user/mail", "DELETE"))
    }

    /* ---- ServerChan ---- */

    suspend fun fetchServerChan(): ServerChanView = guard {
        cj(
            creq("${Conf.motuoUrl}/api/v1/user/serverchan"),
            ServerChanData.serializer(),
        ).serverchan
    }

    suspend fun saveServerChan(req: ServerChanPut): ServerChanView = guard {
        cj(
            creq("${Conf.motuoUrl}/api/v1/user/serverchan", "PUT", json.encodeToString(ServerChanPut.serializer(), req)),
            ServerChanData.serializer(),
        ).serverchan
    }

    suspend fun deleteServerChan() = guard {
        cjUnit(creq("${Conf.motuoUrl}/api/v1/user/serverchan", "DELETE"))
    }

    /* ---- bill ---- */

    suspend fun fetchBill(): BillView = guard {
        // Unlike mail and ServerChan, the bill body is decoded straight into BillView with no
        // envelope.
        cj(creq("${Conf.motuoUrl}/api/v1/user/bill"), BillView.serializer())
    }

    suspend fun fetchReceipts(
        limit: Int = 50,
    ): ReceiptsData = guard {
        // limit is an Int, so it goes into the query without encoding.
        cj(
            creq("${Conf.motuoUrl}/api/v1/user/receipts?limit=$limit"),
            ReceiptsData.serializer(),
        )
    }

    suspend fun verifyReceipts(): VerifyData = guard {
        cj(
            creq("${Conf.motuoUrl}/api/v1/user/receipts?verify=1"),
            VerifyData.serializer(),
        )
    }

    companion object {
        /**
         * Form encoding as UTF-8, so a space becomes '+' rather than %20: "a b&c" gives "a+b%26c".
         */
        fun urlEnc(s: String): String = URLEncoder.encode(s, "UTF-8")
    }
}

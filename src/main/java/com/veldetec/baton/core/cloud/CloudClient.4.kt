package com.veldetec.baton.core.cloud

import com.veldetec.baton.core.Conf
import java.net.URLEncoder
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.Json

class CloudClient(
    private val json: Json,
) {

    // 每次 watch 增改后自增，通知观察方刷新
    private val watchesTick = MutableStateFlow(0)

    companion object {
        // Form-style encoding: a space becomes "+" and "/" becomes "%2F", so an id always stays
        // inside one path segment.
        fun urlEnc(s: String): String = URLEncoder.encode(s, "UTF-8")
    }

    // ---- 订阅 ----

    suspend fun createSubscription(req: SubscriptionPut): CloudSubscription = guard {
        cj(
            creq(
                "${Conf.motuoUrl}/api/v1/digest/subscriptions", "POST",
                json.encodeToString(SubscriptionPut.serializer(), req)
            ),
            CloudSubscription.serializer()
        )
    }

    /**
     * Subscription changes never bump watchesTick; only createWatch and closeWatch do.
     */
    suspend fun updateSubscription(id: String, req: SubscriptionPatch): CloudSubscription = guard {
        cj(
            creq(
                "${Conf.motuoUrl}/api/v1/digest/subscriptions/${urlEnc(id)}", "PATCH",
                json.encodeToString(SubscriptionPatch.serializer(), req)
            ),
            CloudSubscription.serializer()
        )
    }

    suspend fun deleteSubscription(id: String) = guard {
        cjUnit(creq("${Conf.motuoUrl}/api/v1/digest/subscriptions/${urlEnc(id)}", "DELETE"))
    }
    suspend fun listWatches(): List<CloudWatch> = guard {
        cj(creq("${Conf.motuoUrl}/api/v1/watches"), WatchesData.serializer()).watches
    }

    /**
     * The tick is bumped in also, so it changes only after guard has returned the created watch.
     */
    suspend fun createWatch(req: WatchPut): CloudWatch = guard {
        cj(
            creq(
                "${Conf.motuoUrl}/api/v1/watches", "POST",
                json.encodeToString(WatchPut.serializer(), req)
            ),
            CloudWatch.serializer()
        )
    }.also { watchesTick.value++ }

    /**
     * 关闭一条 watch：PATCH 该 watch，body 为 status=closed。
     */
    suspend fun closeWatch(id: String): CloudWatch = guard {
        // The fixed body changes only status. The tick bump follows the same rule as in
        // createWatch.
        cj(
            creq(
                "${Conf.motuoUrl}/api/v1/watches/${urlEnc(id)}", "PATCH",
                "{\"status\":\"closed\"}"
            ),
            CloudWatch.serializer()
        )
    }.also { watchesTick.value++ }


}

/*
 * Runs the three repository loaders concurrently in the caller's scope and bundles their results
 * into one Triple for building context.
 */
package com.veldetec.baton.data

import com.veldetec.baton.core.cloud.CloudDigest
import com.veldetec.baton.core.cloud.CloudSubscription
import com.veldetec.baton.core.cloud.CloudWatch

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/**
 * 拼上下文用的 3 个数据源:订阅 / 归档 / 看护(只有看护失败时返空)。
 *
 * 三个请求用 async 同时发出,再依次 await 订阅、归档、看护。
 */
suspend fun ChatRepository.loadContextParts(
    scope: CoroutineScope,
): Triple<List<CloudSubscription>, Pair<CloudDigest?, List<CloudDigest>>?, List<CloudWatch>> {
    val subs = scope.async { loadSubscriptions() }
    val arch = scope.async { loadArchives() }
    val watch = scope.async { loadWatches() }
    // An exception from the subscription or archive loader is rethrown by its await, so the whole
    // call fails.
    return Triple(subs.await(), arch.await(), watch.await())
}

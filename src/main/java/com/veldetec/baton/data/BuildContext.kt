/*
 * Gathers the cloud-side state into one Triple whose positions are fixed: subscriptions, the
 * archive result, then watches.
 */
package com.veldetec.baton.data

import com.veldetec.baton.core.cloud.CloudDigest
import com.veldetec.baton.core.cloud.CloudSubscription
import com.veldetec.baton.core.cloud.CloudWatch
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/** build the current context from cloud (subscriptions, archives, watches).
 *  The 3 independent endpoints are fetched in parallel; a failure to list
 *  watches yields an empty list. */
internal suspend fun CoroutineScope.buildContext(repository: ChatRepository): Triple<List<CloudSubscription>, Pair<CloudDigest?, List<CloudDigest>>, List<CloudWatch>> {
    val subs = async { repository.cloud.listSubscriptions() }
    val meta = async { repository.cloud.listArchives() }
    val watches = async { runCatching { repository.cloud.listWatches() }.getOrDefault(emptyList()) }
    // Only the watches call is wrapped, so a failure in listSubscriptions or listArchives is
    // rethrown from its await and leaves the enclosing scope instead of yielding a partial
    // context.
    return Triple(subs.await(), meta.await(), watches.await())
}

package com.veldetec.baton.ui.feed

/**
 * Suspends until FeedStore.loadMore returns, so call it from a coroutine.
 */
private suspend fun loadMoreFeed() {
    FeedStore.loadMore()
}

package com.veldetec.baton.core.staffd

import kotlinx.serialization.Serializable

/** A page of feed items with the total count and an optional error message. */
@Serializable data class FeedPage(val items: List<FeedItem> = emptyList(), val total: Int = 0, val error: String? = null)

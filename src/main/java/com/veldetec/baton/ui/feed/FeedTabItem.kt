package com.veldetec.baton.ui.feed

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

@Composable
private fun LazyItemScope.FeedTabItem(items: List<Pair<String, String>>, filter: State<String>, i: Int) {
    // Each pair holds the filter key first, then its label.
    val (key, label) = items[i]
    // Chip shows selected when the current filter equals this key; tapping applies it.
    FilterChip(label, filter.value == key) { FeedStore.setFilter(key) }
}

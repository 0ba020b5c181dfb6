package com.veldetec.baton.ui.feed

import com.veldetec.baton.core.staffd.FeedItem

/**
 * Rows under one label; data-class equality compares the label and every row.
 */
private data class DayGroup(val label: String, val rows: List<FeedItem>)

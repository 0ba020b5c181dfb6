package com.veldetec.baton.ui.tasks

/**
 * Always yields null, so every item shares one content type.
 */
private fun <T> indexedDefaultContentType(items: List<T>): (Int) -> Any? =
    { index ->
        // The item is still read, so an out-of-range index fails here
        items[index]
        null
    }

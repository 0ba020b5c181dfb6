/*
 * Immutable entry with a name, nullable feed_url and checked flag.
 */
package com.veldetec.baton.ui.mine

data class ScanPick(val name: String, val feed_url: String?, val checked: Boolean)

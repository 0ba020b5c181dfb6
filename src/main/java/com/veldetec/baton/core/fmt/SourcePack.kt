/*
 * Groups a pack id and label with its list of named feeds.
 */
package com.veldetec.baton.core.fmt

data class SourcePack(val id: String, val label: String, val sources: List<PackSource>)

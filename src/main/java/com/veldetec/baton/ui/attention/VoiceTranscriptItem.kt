/*
 * Renders one transcript row in a lazy list by casting the item at index i to a chat message for
 * FlowMsgRow.
 */
package com.veldetec.baton.ui.attention

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.veldetec.baton.data.ChatRepository

@Composable
internal fun VoiceTranscriptItem(
    scope: LazyItemScope,
    i: Int,
    items: List<Any?>,
    onOpenImage: (ChatRepository.ChatMsg) -> Unit,
    onHitAsk: (ChatRepository.ChatMsg) -> Unit,
    ) {
    // Any element that is not a ChatMsg throws ClassCastException here.
    val msg = items[i] as ChatRepository.ChatMsg
    FlowMsgRow(msg, onOpenImage = onOpenImage, onHitAsk = onHitAsk)
}

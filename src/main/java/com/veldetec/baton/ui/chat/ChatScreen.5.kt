package com.veldetec.baton.ui.chat

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Helpers and lazy-list item builders used by the message area: state accessors,
// the items for the empty state, older-messages chip, thinking row, and the
// scroll launchers.

private inline fun messageAreaFlag(state: MutableState<Boolean>): Boolean = state.value

private inline fun setMessageAreaFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private inline fun messageAreaCount(state: MutableIntState): Int = state.intValue

private fun LazyListScope.messageItems(
  messages: List<*>,
  displayCount: Int,
  display: List<*>,
  thinking: Boolean,
  latestAssistantHasVisible: Boolean,
  onSuggestion: (String) -> Unit,
  displayCountState: MutableIntState,
  onMessageAction: (Any?) -> Unit,
  onSecondaryMessageAction: (Any?) -> Unit,
  modelLabel: String,
  tps: Int,
) {
  // Empty state.
  if (messages.isEmpty()) {
    item { EmptyState(onSuggestion) }
  }

  // "Show earlier messages" chip; each tap reveals 50 more messages.
  if (displayCount > 0) {
    item {
      // remember keeps one callback for this item across recompositions. It reads
      // displayCountState at tap time instead of capturing a value, so repeated taps stack: 100
      // becomes 150, then 200.
      val onShowOlder = remember {
        { setMessageAreaCount(displayCountState, messageAreaCount(displayCountState) + 50) }
      }
      OlderMsgsChip(displayCount, onShowOlder)
    }
  }

  // No key is given, so rows are identified by position.
  itemsIndexed(display) { _, message ->
    MessageItem(message, onMessageAction, onSecondaryMessageAction, onSuggestion)
  }

  // "Thinking" row, only while we're waiting for any visible signal.
  if (thinking && !latestAssistantHasVisible) {
    // Hidden once the latest assistant message shows anything, so this row and the reply never
    // appear together.
    item { ThinkingRow(modelLabel, tps) }
  }
}

private fun launchScrollToTop(scope: CoroutineScope, listState: LazyListState, programmaticScroll: MutableState<Boolean>) {
  // The scroll runs in the caller's scope and is cancelled with it.
  scope.launch {
    scrollToTopAction(listState, programmaticScroll)
  }
}

private fun launchScrollToEnd(scope: CoroutineScope, listState: LazyListState, programmaticScroll: MutableState<Boolean>) {
  scope.launch {
    scrollToEndAction(listState, programmaticScroll)
  }
}

package com.veldetec.baton.ui.tasks

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.unit.dp

import com.veldetec.baton.AppContainer
import com.veldetec.baton.ui.app.AgentSessionRef

import kotlinx.coroutines.CoroutineScope

// 세션 목록의 항목 하나를 그린다: 엔트리 행과 그 아래 간격.
private class AgentSessionItem(
  private val items: List<UiEntry>,
  private val lastTalkIdx: Int,
  private val scope: CoroutineScope,
  private val container: AppContainer,
  private val ref: AgentSessionRef,
  private val focusManager: FocusManager,
  private val brainPick: MutableState<Int>,
  private val entries: MutableState<List<UiEntry>>,
  private val viewer: MutableState<com.veldetec.baton.ui.viewers.ViewerTarget?>,
  private val input: MutableState<String>,
  private val editMode: MutableState<Boolean>,
  private val sending: MutableState<Boolean>,
  private val pendingImgs: MutableState<List<com.veldetec.baton.core.staffd.ContentBlock.Image>>,
  private val phase: MutableState<String?>,
  private val barErr: MutableState<String?>,
  private val queue: MutableState<List<QueuedMsg>>,
  private val acc: MutableState<String>,
  private val accStale: MutableState<Boolean>,
  private val contractCriteria: MutableState<List<String>>,
  private val taskThinking: MutableState<Boolean>,
  private val brainSvcs: MutableState<List<com.veldetec.baton.core.staffd.BrainService?>>,
  private val reworkPending: MutableState<Boolean>,
) {
  @Composable
  operator fun invoke(itemScope: LazyItemScope, i: Int) {
    // e comes from items, but the turn-end check reads entries.value. At the last index getOrNull
    // gives null, so only lastTalkIdx can mark that row as the end.
    val e = items[i]
    // 마지막 대화 항목이거나, 다음 항목이 사용자/어시스턴트 메시지가 아니면 턴의 끝으로 본다.
    val isTurnEnd = i == lastTalkIdx ||
      entries.value.getOrNull(i + 1)?.let { it !is UserEntry && it !is AssistantEntry } == true
    // Keyless remember builds each action once per item. The captured state holders must stay the
    // same objects across recompositions.
    val onOpenViewer = remember { ViewerAction(viewer) }
    val onTapScope = remember(scope, container, ref) { ScopeAction(scope, container, ref, viewer) }
    val onEdit = remember { InputAction(input, editMode) }
    // Only the keyed values rebuild SendAction. The other state holders stay as first captured.
    val onRetry = remember(
      ref, focusManager, container, scope, brainPick,
    ) {
      SendAction(
        sending, input, ref, focusManager, pendingImgs, phase, entries, barErr, queue,
        container, scope, acc, accStale, contractCriteria, brainPick, taskThinking,
        brainSvcs, reworkPending,
      )
    }
    EntryRow(e, isTurnEnd, onOpenViewer, onTapScope, onEdit, onRetry)
    // A fixed 10dp gap follows every row, including the last.
    Spacer(Modifier.size(10.dp))
  }
}

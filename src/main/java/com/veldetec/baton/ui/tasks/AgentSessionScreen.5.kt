package com.veldetec.baton.ui.tasks

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.veldetec.baton.AppContainer
import com.veldetec.baton.ui.app.AgentSessionRef
import com.veldetec.baton.ui.theme.StudioColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun LazyItemScope.sessionItem(
    createdAt: MutableState<Long>,
    latestRecordedTs: MutableState<Long>,
    ref: AgentSessionRef,
    focusManager: FocusManager,
    container: AppContainer,
    scope: kotlinx.coroutines.CoroutineScope,
    errorVersion: MutableState<Int>,
    showTpl: Boolean,
    initialText: String,
    pausedState: MutableState<String>,
    followUpDoneState: MutableState<Boolean?>,
    landedState: MutableState<Boolean?>,
    titleState: MutableState<String>,
    lastUserMsgState: MutableState<String>,
    resumeMsgState: MutableState<String>,
    resumeRunningState: MutableState<Boolean>,
    resumeErrState: MutableState<String?>,
    resumeAttemptState: MutableState<Int>,
    accState: MutableState<TaskAcc>,
    tokenInclCache: MutableState<Int>,
    tokenExclCache: MutableState<Int>,
    tokenPerCallCache: MutableState<Map<String, Long>>,
    lastdata: MutableState<List<AgentToolCallRecord>?>,
    toolRecordsState: MutableState<List<AgentToolCallRecord>?>,
    markedDoneState: MutableState<Boolean>,
    tplSavedState: MutableState<Boolean>
) {
    // Worked time shows only when both stamps are positive and the latest is after creation. For
    // example, createdAt 100 and latest 160 pass 60 to fmtWorked, while equal stamps show nothing.
    val pausedSecs = if (createdAt.value > 0L && latestRecordedTs.value > createdAt.value)
        " · 用时 " + fmtWorked(latestRecordedTs.value - createdAt.value) else ""
    // The stamp is multiplied by 1000 before formatting, and a zero stamp hides the clock even
    // when worked time is shown.
    val pausedClock = if (latestRecordedTs.value > 0L)
        " · " + fmtAccClock(latestRecordedTs.value * 1000)
    else ""

    Row(verticalAlignment = Alignment.CenterVertically) {
        // Branch order matters, since the first match wins. A done session with followUpDone false
        // reads "待续" even when landed is also false, and a null followUpDone or landed counts as
        // not false, so it falls through to "已完成".
        val prefix = when {
            pausedState.value == "done" && followUpDoneState.value == false -> "待续"
            pausedState.value == "done" && followUpDoneState.value != false && landedState.value == false -> "未落地"
            pausedState.value == "done" -> "已完成"
            pausedState.value == "failed" -> "已失败"
            else -> "已停止"
        }
        Text(
            text = prefix + pausedSecs + pausedClock,
            modifier = Modifier.weight(1f),
            color = StudioColors.muted,
            fontSize = 12.5.sp
        )
        // Resume/mark-done controls only for failed sessions or done but not fully landed.
        val showResumeControls = pausedState.value == "failed" ||
            (pausedState.value == "done" && (followUpDoneState.value == false || landedState.value == false))
        if (showResumeControls) {
            Text(
                text = "继续",
                modifier = Modifier
                    .clip(CircleShape)
                    .background(StudioColors.muted.copy(alpha = 0.12f))
                    .clickable {
                        // Arguments are positional and many share a type, such as
                        // MutableState<Int> or MutableState<Boolean?>. A swapped pair still
                        // compiles, so keep this order in line with resume's parameters.
                        resume(
                            ref, titleState, pausedState, followUpDoneState, landedState,
                            lastUserMsgState, focusManager, resumeMsgState, resumeRunningState,
                            resumeErrState, resumeAttemptState, container, scope, accState,
                            tokenInclCache, tokenExclCache, errorVersion, tokenPerCallCache,
                            lastdata, toolRecordsState
                        )
                    }
                    .padding(horizontal = 12.dp, vertical = 4.dp),
                color = StudioColors.ink,
                fontSize = 12.sp
            )
            Spacer(Modifier.size(6.dp))
            // Mark-complete button — only for failed sessions or done but not fully landed.
            if (markedDoneState.value) {
                // After click: show only the label, no button.
                Text(text = "已标记完成", color = StudioColors.muted, fontSize = 12.sp)
            } else {
                // Before any click: always show the button for failed/unlanded sessions.
                Text(
                    text = "标记完成",
                    modifier = Modifier
                        .clip(CircleShape)
                        .background(StudioColors.goodSoft)
                        .clickable {
                            markDone(ref, container, markedDoneState)
                        }
                        .padding(horizontal = 12.dp, vertical = 4.dp),
                    color = StudioColors.good,
                    fontSize = 12.sp
                )
            }
        }
        // Save-as-template: only when allowed, the text is non-empty and it was not saved yet.
        val showSaveTpl = showTpl && initialText.isNotEmpty() && !tplSavedState.value
        if (showSaveTpl) {
            Spacer(Modifier.size(6.dp))
            Text(
                text = "存为模板",
                modifier = Modifier
                    .clip(CircleShape)
                    .background(StudioColors.muted.copy(alpha = 0.12f))
                    .clickable {
                        saveAsTpl(container, initialText, ref, accState, tplSavedState)
                    }
                    .padding(horizontal = 12.dp, vertical = 4.dp),
                color = StudioColors.ink,
                fontSize = 12.sp
            )
        } else if (tplSavedState.value) {
            // Reached when the button is hidden. The saved label still shows when showTpl is false
            // or initialText is empty.
            Spacer(Modifier.size(6.dp))
            Text(text = "已存模板", color = StudioColors.muted, fontSize = 12.sp)
        }
    }
    Spacer(Modifier.size(10.dp))
}

private fun scrollToLatestClick(scope: CoroutineScope, listState: LazyListState, latestClicked: MutableState<Boolean>) {
    scope.launch {
        // scrollToLatestBlock returns a suspend function, and the trailing call runs it inside
        // this coroutine.
        scrollToLatestBlock(listState, latestClicked)()
    }
}
private fun scrollToEarliestClick(scope: CoroutineScope, listState: LazyListState, earliestClicked: MutableState<Boolean>) {
    scope.launch {
        // As above, the returned block is invoked inside the launched coroutine.
        scrollToEarliestBlock(listState, earliestClicked)()
    }
}
// Marks the session busy, then sends in the background.
private fun startSendClick(
    scope: CoroutineScope, sendingState: MutableState<Boolean>,
    container: AppContainer, ref: AgentSessionRef,
    queueRaw: MutableState<List<QueuedMsg>?>, queueProjectIdState: MutableState<Int>
) {
    // Set before launching, so the busy flag is already true before sendBlock begins. sendBlock
    // gets the same state.
    sendingState.value = true
    scope.launch { sendBlock(container, ref, queueRaw, queueProjectIdState, sendingState) }
}
// Requests the microphone permission if not yet granted, otherwise clears the other flag.
private fun micClick(
    permLauncher: ManagedActivityResultLauncher<String, Boolean>,
    permissionRequestedState: MutableState<Boolean>,
    showPermDialogState: MutableState<Boolean>
) {
    // This function never sets permissionRequestedState, so every click relaunches the
    // RECORD_AUDIO request until that flag becomes true.
    if (!permissionRequestedState.value) {
        permLauncher.launch(android.Manifest.permission.RECORD_AUDIO)
    } else {
        showPermDialogState.value = false
    }
}
// Sets the text state.
private fun setTextAction(v: String, field: MutableState<String>) { field.value = v }
// Removes the queued message at idx.
private fun unqueueAction(idx: Int, queueState: MutableState<List<QueuedMsg>>,
    ref: AgentSessionRef, container: com.veldetec.baton.AppContainer,
    input: MutableState<TextFieldValue>, textListState: MutableState<List<String>>) {
    // unqueue takes the index last, unlike this wrapper, which takes it first.
    unqueue(queueState, ref, container, input, textListState, idx)
}

package com.veldetec.baton.ui.tasks

import android.view.View
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.text.input.TextFieldValue
import com.veldetec.baton.core.cloud.CloudProvider
import com.veldetec.baton.core.tasks.QueuedMsg
import com.veldetec.baton.core.tasks.TaskAcc
import com.veldetec.baton.core.voice.VoiceRecorder
import com.veldetec.baton.ui.components.openSheetShuttingIme
import kotlinx.coroutines.CoroutineScope
import java.io.File

// Small helpers that open the IME-aware sheets and write or read the screen's state holders.

private fun openSheetFirst(
    view: View, focusManager: FocusManager, scope: CoroutineScope,
    state: MutableState<Boolean>,
) = openSheetShuttingIme(view, focusManager, scope) { state.value = true }

/**
 * Does the same as openSheetFirst. The flag is set only inside the callback handed to
 * openSheetShuttingIme, so when it turns true depends on that helper.
 */
private fun openSheetSecond(
    view: View, focusManager: FocusManager, scope: CoroutineScope,
    state: MutableState<Boolean>,
) = openSheetShuttingIme(view, focusManager, scope) { state.value = true }

/**
 * Each setter swaps in the whole value. Lists are replaced, never merged, so a caller adding one
 * entry must pass the full new list.
 */
private fun setEntries(s: MutableState<List<UiEntry>>, v: List<UiEntry>) { s.value = v }
private fun setText(s: MutableState<String>, v: String) { s.value = v }
private fun setTitle(s: MutableState<String>, v: String) { s.value = v }
private fun setInput(s: MutableState<TextFieldValue>, v: TextFieldValue) { s.value = v }
private fun setHint(s: MutableState<String>, v: String) { s.value = v }
private fun setNames(s: MutableState<List<String>>, v: List<String>) { s.value = v }
private fun setLabel(s: MutableState<String>, v: String) { s.value = v }
private fun setSubtitle(s: MutableState<String>, v: String) { s.value = v }
private fun setAcc(s: MutableState<TaskAcc>, v: TaskAcc) { s.value = v }
/**
 * Reads State.value, so calling this during composition makes the caller recompose when the index
 * changes.
 */
private fun selectedIndex(s: State<Int>): Int = s.value
private fun setEnabled(s: MutableState<Boolean>, v: Boolean) { s.value = v }
private fun setVisible(s: MutableState<Boolean>, v: Boolean) { s.value = v }
/**
 * Null clears the range. The pair is stored as given, with no check that first is not past second.
 */
private fun setRange(s: MutableState<Pair<Int, Int>?>, v: Pair<Int, Int>?) { s.value = v }
private fun setSearch(s: MutableState<String?>, v: String?) { s.value = v }
private fun setNamePair(s: MutableState<Pair<String, String>?>, v: Pair<String, String>?) { s.value = v }
private fun setFilePair(s: MutableState<Pair<String, File>?>, v: Pair<String, File>?) { s.value = v }
/**
 * Null clears the error.
 */
private fun setError(s: MutableState<String?>, v: String?) { s.value = v }
private fun setStatus(s: MutableState<String>, v: String) { s.value = v }

private fun setQueue(s: MutableState<List<QueuedMsg>>, v: List<QueuedMsg>) { s.value = v }

private fun setProviders(s: MutableState<List<CloudProvider>>, v: List<CloudProvider>) { s.value = v }

private fun setSession(s: MutableState<String>, v: String) { s.value = v }

private fun setModel(s: MutableState<String?>, v: String?) { s.value = v }
private fun setPath(s: MutableState<String?>, v: String?) { s.value = v }
private fun setAgent(s: MutableState<String?>, v: String?) { s.value = v }

/**
 * These readers also go through State.value and subscribe a composing caller to later changes.
 */
private fun phaseOf(s: State<VoiceRecorder.Phase>): VoiceRecorder.Phase = s.value
private fun currentLevel(s: State<Int>): Int = s.value
private fun currentCount(s: State<Int>): Int = s.value

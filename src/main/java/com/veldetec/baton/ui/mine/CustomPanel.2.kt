package com.veldetec.baton.ui.mine

import androidx.compose.runtime.MutableState
import com.veldetec.baton.AppContainer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun readText(state: MutableState<String>): String {
    return state.value
}

private fun readText2(state: MutableState<String>): String {
    return state.value
}

private fun readText3(state: MutableState<String>): String {
    return state.value
}

private fun readText4(state: MutableState<String>): String {
    return state.value
}

private fun readText5(state: MutableState<String>): String {
    return state.value
}

private fun readFlag(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeFlag(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun isNotesBusy(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setNotesBusy(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun readText6(state: MutableState<String>): String {
    return state.value
}

private fun readFlag2(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeFlag2(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun readFlag3(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeFlag3(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun readFlag4(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeFlag4(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun readText7(state: MutableState<String>): String {
    return state.value
}

private fun readText8(state: MutableState<String>): String {
    return state.value
}

private fun readText9(state: MutableState<String>): String {
    return state.value
}

private fun readFlag5(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeFlag5(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun readFlag6(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeFlag6(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun readText10(state: MutableState<String>): String {
    return state.value
}

/**
 * 学习随笔入口开关。关掉 → 底栏不显示笔记入口；再次切换则重新显示。
 */
private fun flipNotes(
    scope: CoroutineScope,
    notesBusy: MutableState<Boolean>,
    container: AppContainer,
    notesMsg: MutableState<String>,
) {
    // A call made while an earlier save is still marked busy does nothing.
    if (isNotesBusy(notesBusy)) return
    scope.launch {
        setNotesBusy(notesBusy, true)
        // Clears the previous result so it does not show while this save runs.
        setNotesMsg(notesMsg, "")
        // The stored flag is read before saving and its negation is saved, so true becomes false
        // and false becomes true; the message below is chosen from this pre-save value.
        val turningOn = container.cloud.notesDisabled.value
        try {
            container.cloud.saveNotesDisabled(!turningOn)
            setNotesMsg(
                notesMsg,
                if (!turningOn) "已关闭，底栏不显示笔记入口" else "已开启，底栏显示笔记入口",
            )
        } catch (e: Exception) {
            // A failed save shows the exception message, or a fallback when it has none.
            setNotesMsg(notesMsg, e.message ?: "没存上，再试一次")
        } finally {
            // Runs after success and failure alike, so the toggle is never left locked after a
            // save attempt.
            setNotesBusy(notesBusy, false)
        }
    }
}

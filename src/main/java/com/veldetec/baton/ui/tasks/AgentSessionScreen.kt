package com.veldetec.baton.ui.tasks

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import com.veldetec.baton.AppContainer
import com.veldetec.baton.core.cloud.CloudProvider
import com.veldetec.baton.core.tasks.QueuedMsg
import com.veldetec.baton.core.tasks.TaskAcc
import com.veldetec.baton.core.tasks.TaskTpl
import com.veldetec.baton.ui.app.AgentSessionRef
import java.io.File
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

// Small state accessors and setters for the screen, plus helpers that save a task
// template and build the brain JSON.
internal fun entriesOf(state: MutableState<List<UiEntry>>) = state.value
private fun titleOf(state: MutableState<String>) = state.value
private fun subtitleOf(state: MutableState<String>) = state.value
private fun inputOf(state: MutableState<TextFieldValue>) = state.value
private fun readyOf(state: MutableState<Boolean>) = state.value
private fun setReady(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun hintOf(state: MutableState<String>) = state.value
/**
 * The selection collapses at the text's end, so the caret sits after the last character.
 */
internal fun setInputEnd(state: MutableState<TextFieldValue>, text: String) {
    setInput(state, TextFieldValue(text, selection = TextRange(text.length)))
}
internal fun historyOf(state: MutableState<List<String>>) = state.value
private fun sendingOf(state: MutableState<Boolean>) = state.value
private fun setSending(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun pendingOf(state: MutableState<Boolean>) = state.value
private fun setPending(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun modelOf(state: MutableState<String>) = state.value
private fun sessionIdOf(state: MutableState<String>) = state.value
private fun elapsedOf(state: MutableState<Long>) = state.value
private fun setElapsed(state: MutableState<Long>, value: Long) { state.value = value }
private fun runningOf(state: MutableState<Boolean>) = state.value
internal fun setRunning(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun accOf(state: MutableState<TaskAcc?>) = state.value
private fun startedOf(state: MutableState<Long>) = state.value
internal fun setStarted(state: MutableState<Long>, value: Long) { state.value = value }
internal fun dirtyOf(state: MutableState<Boolean?>) = state.value
internal fun persistedOf(state: MutableState<Boolean?>) = state.value
private fun showSaveOf(state: MutableState<Boolean>) = state.value
private fun setShowSave(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun showTplOf(state: MutableState<Boolean>) = state.value
private fun setShowTpl(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun sizeOf(state: MutableState<Pair<Int, Int>>) = state.value
private fun menuOpenOf(state: MutableState<Boolean>) = state.value
private fun setMenuOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun pathOf(state: MutableState<String>) = state.value
private fun confirmOf(state: MutableState<Boolean>) = state.value
private fun setConfirm(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun modelPairOf(state: MutableState<Pair<String, String?>>) = state.value
private fun filePairOf(state: MutableState<Pair<String, File>>) = state.value
private fun errorOf(state: MutableState<String>) = state.value
private fun noteOf(state: MutableState<String>) = state.value
private fun scrollOf(state: MutableState<Boolean>) = state.value
private fun setScroll(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun listeningOf(state: MutableState<Boolean>) = state.value
private fun setListening(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun draftingOf(state: MutableState<Boolean>) = state.value
private fun setDrafting(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun busyOf(state: MutableState<Boolean>) = state.value
internal fun setBusy(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun closingOf(state: MutableState<Boolean>) = state.value
internal fun setClosing(state: MutableState<Boolean>, value: Boolean) { state.value = value }


private fun saveAsTpl(
    container: AppContainer, name: String, ref: AgentSessionRef,
    accState: MutableState<TaskAcc?>, savedState: MutableState<Boolean>
) {
    // Without a signed-in user or a name, the call returns without saving and leaves savedState
    // untouched.
    val uid = container.cloud.currentUserId(); if (uid.isEmpty()) return
    if (name.isEmpty()) return
    // A missing accumulator saves an empty criteria string and a null elapsed time.
    val criteria = accState.value?.criteria ?: ""
    val now = System.currentTimeMillis()
    // The criteria suffix is stripped from the name before saving. Both timestamps get the same
    // value.
    container.taskTpl.save(uid, TaskTpl(container.taskTpl.newId(), ref.projectName, ref.projectId, ref.projectName, stripCriteriaSuffix(name, criteria), criteria,
        accState.value?.elapsedSec, now, now))
    // This is set only after save returns, so a throwing save leaves it unchanged.
    savedState.value = true
}

private fun queueOf(state: MutableState<List<QueuedMsg>>) = state.value
private fun expandedOf(state: MutableState<Boolean>) = state.value
private fun setExpanded(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun providersOf(state: MutableState<List<CloudProvider>>) = state.value

/**
 * A session without an sid is keyed by project, so all drafts of one project share one stored
 * pick. For example, sid "" and projectId "p1" give "studio-task-brain-draft-p1".
 */
private fun brainKvKey(r: AgentSessionRef): String =
    "studio-task-brain-" + if (r.sid.isEmpty()) "draft-${r.projectId}" else r.sid

private fun brainIdOf(state: MutableState<String>) = state.value
private fun enabledOf(state: MutableState<Boolean>) = state.value
private fun setThinking(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun sourceOf(state: MutableState<String>) = state.value
private fun selectedIndexOf(state: MutableState<Int>) = state.value
private fun setSelectedIndex(state: MutableState<Int>, value: Int) { state.value = value }
private fun thinkingOf(state: MutableState<String>) = state.value
private fun versionOf(state: MutableState<String>) = state.value

/**
 * The label falls back from alias to name to provider type, skipping empty strings.
 */
private fun brainLabelOf(p: CloudProvider): String =
    p.alias.ifEmpty { p.name.ifEmpty { p.provider_type } }

// Without a picked local provider only cloud thinking can be requested; a picked
// provider that no longer exists is cleared and forgotten.
private fun buildBrain(brainState: MutableState<String>, thinkingState: MutableState<String>, providersState: MutableState<List<CloudProvider>>, container: AppContainer, ref: AgentSessionRef): JsonObject? {
    // With no local provider picked, a thinking value of exactly "on" asks for cloud thinking. Any
    // other value sends no brain at all (null).
    if (brainIdOf(brainState).isEmpty()) {
        if (thinkingOf(thinkingState) == "on") return buildJsonObject { put("source", JsonPrimitive("cloud")); put("thinking", JsonPrimitive("on")) }
        return null
    }
    val p = providersOf(providersState).firstOrNull { it.provider_id == brainIdOf(brainState) }
    // The picked provider is gone from the list, so the pick is cleared in state and in the stored
    // value. Later calls then take the no-provider branch instead of searching again.
    if (p == null) {
        setBrainId(brainState, "")
        container.kv.putString(brainKvKey(ref), "")
        return null
    }
    // Any provider type other than "anthropic" is sent as "openai". In the service object,
    // "provider_id" carries the raw provider type and "id" carries the provider's own id.
    val pt = if (p.provider_type == "anthropic") "anthropic" else "openai"
    return buildJsonObject {
        put("source", JsonPrimitive("local"))
        put("service", buildJsonObject {
            put("id", JsonPrimitive(p.provider_id)); put("provider_id", JsonPrimitive(p.provider_type)); put("name", JsonPrimitive(p.name))
            put("alias", JsonPrimitive(p.alias)); put("base_url", JsonPrimitive(p.base_url)); put("model_id", JsonPrimitive(p.model_id))
            put("provider_type", JsonPrimitive(pt)); put("thinking", JsonPrimitive(thinkingOf(thinkingState)))
        })
    }
}

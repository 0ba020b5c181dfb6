package com.veldetec.baton.ui.tasks

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.veldetec.baton.AppContainer
import com.veldetec.baton.core.cloud.CloudProvider
import com.veldetec.baton.core.tasks.QueuedMsg
import com.veldetec.baton.ui.app.AgentSessionRef
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun readBrain(brainOpt: MutableState<String>): String = brainOpt.value
private fun setBrain(brainOpt: MutableState<String>, v: String) { brainOpt.value = v }
private fun readTink(thinkLv: MutableState<String>): String = thinkLv.value
private fun setTink(thinkLv: MutableState<String>, v: String) { thinkLv.value = v }
private fun pickBrain(
    brainOpt: MutableState<String>,
    brainBusy: MutableState<Boolean>,
    brainPend: MutableState<Boolean>,
    brainServices: MutableState<List<CloudProvider>>,
    thinkLv: MutableState<String>,
    errMsg: MutableState<String>,
    new: String,
    container: AppContainer,
    ref: AgentSessionRef,
    scope: CoroutineScope,
    context: Context,
) {
    // Ignore a repeat of the current choice, and any change while a server switch is in flight, so
    // calls never overlap.
    if (new == readBrain(brainOpt) || readBusy(brainBusy)) return
    val old = readBrain(brainOpt)
    setBrain(brainOpt, new)
    // Stored before the server call; the catch below restores the old value if the call fails.
    container.kv.putString(brainKvKey(ref), new)
    setPend(brainPend, false)
    // No session yet: the choice is only stored and applied with the first message.
    if (ref.sid.isEmpty()) {
        // An empty choice, or a provider id missing from brainServices, falls back to the generic
        // label.
        val label = if (readBrain(brainOpt).isEmpty()) "\u4e91\u7aef\u6a21\u578b"
            else brainServices.value.find { it.provider_id == readBrain(brainOpt) }?.let { brainLabelOf(it) } ?: "\u4e91\u7aef\u6a21\u578b"
        Toast.makeText(
            context,
            "\u4efb\u52a1\u5927\u8111\u5df2\u9009\u4e3a $label\uff0c\u968f\u9996\u6761\u6d88\u606f\u751f\u6548",
            Toast.LENGTH_LONG,
        ).show()
        return
    }
    setBusy(brainBusy, true)
    scope.launch {
        try {
            // Sends the brain and the thinking level together, read from state at this point.
            container.stafd.setSessionBrain(ref.sid, buildBrain(brainOpt, thinkLv, brainServices, container, ref))
            val label = if (readBrain(brainOpt).isEmpty()) "\u4e91\u7aef\u6a21\u578b"
                else brainServices.value.find { it.provider_id == readBrain(brainOpt) }?.let { brainLabelOf(it) } ?: "\u4e91\u7aef\u6a21\u578b"
            Toast.makeText(
                context,
                "\u4efb\u52a1\u5927\u8111\u5df2\u5207\u6362\u4e3a $label\uff0c\u6b63\u5728\u8dd1\u7684\u4e00\u8f6e\u8dd1\u5b8c\u540e\u751f\u6548",
                Toast.LENGTH_LONG,
            ).show()
        } catch (e: Exception) {
            // Roll back to the previous brain when the server rejects the switch.
            setBrain(brainOpt, old)
            container.kv.putString(brainKvKey(ref), old)
            errMsg.value = e.message ?: "\u6ca1\u6362\u6210"
        } finally {
            // Cleared on success and on failure, so later picks are never locked out.
            setBusy(brainBusy, false)
        }
    }
}
private fun toggleTink(
    thinkLv: MutableState<String>,
    brainBusy: MutableState<Boolean>,
    errMsg: MutableState<String>,
    container: AppContainer,
    ref: AgentSessionRef,
    brainOpt: MutableState<String>,
    brainServices: MutableState<List<CloudProvider>>,
    scope: CoroutineScope,
) {
    // Shares brainBusy with pickBrain, so a brain switch and a thinking toggle never run at once.
    if (readBusy(brainBusy)) return
    val old = readTink(thinkLv)
    // Any value other than "on" becomes "on".
    setTink(thinkLv, if (readTink(thinkLv) == "on") "off" else "on")
    // This key does not depend on ref, so the thinking level is shared by all sessions.
    container.kv.putString("studio.task.thinking", readTink(thinkLv))
    if (ref.sid.isEmpty()) return
    setBusy(brainBusy, true)
    scope.launch {
        try {
            container.stafd.setSessionBrain(ref.sid, buildBrain(brainOpt, thinkLv, brainServices, container, ref))
        } catch (e: Exception) {
            setTink(thinkLv, old)
            container.kv.putString("studio.task.thinking", old)
            errMsg.value = e.message ?: "\u6ca1\u6362\u6210"
        } finally {
            setBusy(brainBusy, false)
        }
    }
}
private fun setQueue(queue: MutableState<List<QueuedMsg>>, ref: AgentSessionRef, container: AppContainer, new: List<QueuedMsg>) {
    queue.value = new
    // Without a session id the queue lives only in memory.
    if (ref.sid.isNotEmpty()) container.taskQueue.save(ref.sid, new)
}
private fun hasPendingAsk(entries: MutableState<List<UiEntry>>): Boolean {
    // False for an empty list.
    return entries.value.any { it is AskEntry && !it.answered }
}
private fun setPend(v: MutableState<Boolean>, new: Boolean) { v.value = new }
private fun readBusy(v: MutableState<Boolean>): Boolean = v.value
private fun setBusy(v: MutableState<Boolean>, new: Boolean) { v.value = new }

package com.veldetec.baton.ui.chat

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.view.View
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.core.content.ContextCompat
import com.veldetec.baton.AppContainer
import com.veldetec.baton.core.voice.Verdict
import com.veldetec.baton.core.voice.VerdictMatch
import com.veldetec.baton.core.voice.VoiceRecorder
import com.veldetec.baton.data.ChatRepository
import com.veldetec.baton.ui.components.openSheetShuttingIme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 麦克风权限回调：授权后收起两个提示并提示再按住说话，被拒则显示提示。 */
private fun onMicReadyChanged(repo: ChatRepository, rename: MutableState<Boolean>, confirmDelete: MutableState<Boolean>, ready: Boolean) {
    if (ready) { rename.value = false; confirmDelete.value = false; repo.err.value = "麦克风已就绪，再按住说话" }
    else confirmDelete.value = true // 没点允许
}

/** 有录音权限就开录并预热转写服务，否则申请权限。 */
private fun beginRecording(ctx: Context, launcher: ManagedActivityResultLauncher<String, Boolean>,
                           container: AppContainer,
                           scope: CoroutineScope, repo: ChatRepository, editMode: MutableState<Boolean>) {
    if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO)
        == PackageManager.PERMISSION_GRANTED) {
        container.voice.start { stopAndTranscribe(container, scope, repo, editMode) }
        container.stafd.preheat()
    } else {
        launcher.launch(Manifest.permission.RECORD_AUDIO)
    }
}

/** 停止录音；开不了麦或说话太短就报错，否则转写。 */
private fun stopAndTranscribe(container: AppContainer, scope: CoroutineScope, repo: ChatRepository, editMode: MutableState<Boolean>) {
    // Only a recording in progress is stopped, so repeated calls do nothing.
    if (container.voice.phase.value != VoiceRecorder.Phase.Recording) return
    // The length is read here, before the coroutine calls stop().
    val durSec = container.voice.elapsedSec.value
    scope.launch {
        val wav = container.voice.stop()
        // This is checked before the length check, so a microphone that could not open is not
        // reported as speech that was too short.
        if (container.voice.initFailed.value) { repo.err.value = "这里开不了麦克风"; return@launch }
        if (wav == null || durSec < 1) { repo.err.value = "说话时间太短，没听清"; return@launch }
        transcribeAndFill(container, scope, repo, editMode, wav)
    }
}

/** 流式转写并回填输入框；输入框原本为空时，口令可直接确认或取消最新的待确认卡片。 */
private fun transcribeAndFill(container: AppContainer, scope: CoroutineScope, repo: ChatRepository, editMode: MutableState<Boolean>, wav: ByteArray) {
    container.voice.phase.value = VoiceRecorder.Phase.Transcribing
    scope.launch {
        val base = repo.input.value.trim() // 输入框原有文字，口述追加在其后
        var acc = "" // 已流到的转写文字
        try {
            val full = container.stafd.transcribeWavStream(wav) { delta ->
                acc += delta
                // With base "hi" and deltas "wor" and "ld", the box shows "hi wor", then "hi
                // world".
                repo.input.value = if (base.isEmpty()) acc else "$base $acc"
            }
            if (full.isEmpty()) { repo.err.value = "没听清，再试一次"; return@launch }
            // Voice commands are matched only when the box was empty before speaking, so dictation
            // appended to existing text is never taken as a confirm or cancel.
            val awaiting = if (base.isEmpty()) repo.latestPendingCard() else null
            when (if (awaiting != null) VerdictMatch.of(full) else null) {
                Verdict.GO -> {
                    // This drops the spoken command from the box; base is empty on this path.
                    repo.input.value = base
                    val q = awaiting!!
                    if (q.isMonitor) repo.confirmMonitor(q.id) else repo.confirmExec(q.id)
                    return@launch
                }
                Verdict.DROP -> { repo.input.value = base; val q = awaiting!!; if (q.isMonitor) repo.cancelMonitor(q.id) else repo.cancelExec(q.id); return@launch }
                else -> {}
            }
            // The final text replaces the streamed deltas.
            repo.input.value = if (base.isEmpty()) full else "$base $full"
            editMode.value = true
        } catch (e: Exception) {
            // 输入框仍是流式回填的内容时还原为原有文字
            if (repo.input.value == (if (base.isEmpty()) acc else "$base $acc")) repo.input.value = base
            repo.err.value = e.message ?: "转写没成"
        } finally {
            // This runs on every exit, including an empty result, a command or an error, so the
            // recorder always returns to Idle.
            container.voice.phase.value = VoiceRecorder.Phase.Idle
        }
    }
}

/** 拍照返回：取出拍好的图片交给会话。 */
private fun onCameraResult(container: AppContainer, scope: CoroutineScope, repo: ChatRepository, ctx: Context, result: ActivityResult) {
    val uri = container.camera.consume()
    if (uri != null) scope.launch { loadCameraImage(repo, ctx, uri) }
}

/** 相册返回：选中了图片就交给会话。 */
private fun onGalleryResult(scope: CoroutineScope, repo: ChatRepository, ctx: Context, uri: Uri?) {
    if (uri != null) scope.launch { galleryImageToPending(repo, ctx, uri) }
}

private fun onRecordClick(launcher: ManagedActivityResultLauncher<String, Boolean>, recorded: MutableState<Boolean>, confirmDelete: MutableState<Boolean>) {
    if (!recorded.value) launcher.launch(Manifest.permission.RECORD_AUDIO)
    else confirmDelete.value = false
}
private fun onEditToggle(focus: FocusManager, showPalette: MutableState<Boolean>) {
    showPalette.value = !showPalette.value; if (!showPalette.value) focus.clearFocus()
}
private fun onKeyboardSheet(view: View, focus: FocusManager, scope: CoroutineScope, kbdOverlay: MutableState<Boolean>) {
    openSheetShuttingIme(view, focus, scope) { kbdOverlay.value = true }
}

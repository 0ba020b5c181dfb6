package com.veldetec.baton.ui.tasks

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue
import androidx.core.content.ContextCompat
import com.veldetec.baton.AppContainer
import com.veldetec.baton.core.voice.VoiceRecorder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun transcribeAndFill(
    c: AppContainer,
    scope: CoroutineScope,
    input: MutableState<TextFieldValue>,
    editMode: MutableState<Boolean>,
    barErr: MutableState<String>,
    wav: ByteArray,
) {
    c.voice.phase.value = VoiceRecorder.Phase.Transcribing
    scope.launch {
        // The draft is read and trimmed once before streaming, and every streamed piece or final
        // result is joined to it with a single space.
        val base = inputValue(input).text.trim()
        var streamed = ""
        try {
            val final = c.stafd.transcribeWavStream(wav) { piece ->
                streamed += piece
                // 实时出字：草稿区边说边出（插入点=末尾）
                setInputEnd(input, if (base.isNotEmpty()) "$base $streamed" else streamed)
            }
            if (final.isNotEmpty()) {
                // 以最终结果为准
                setInputEnd(input, if (base.isNotEmpty()) "$base $final" else final)
                // 进编辑模式
                setEditMode(editMode, true)
            } else {
                setBarError(barErr, "没听清，再试一次")
            }
        } catch (e: Exception) {
            // 识别失败：草稿仍是流式拼出的内容时，撤回到录音前的文字
            val combined = if (base.isNotEmpty()) "$base $streamed" else streamed
            // Revert only while the draft still equals the streamed text (base "hi" plus streamed
            // "there" gives "hi there"), so edits the user typed during streaming are kept.
            if (inputValue(input).text == combined) {
                setInputValue(input, TextFieldValue(base))
            }
            setBarError(barErr, e.message ?: "转写没成")
        } finally {
            // The phase returns to Idle on success, on an empty result and on failure alike.
            c.voice.phase.value = VoiceRecorder.Phase.Idle
        }
    }
}

private fun stopAndTranscribe(
    c: AppContainer,
    scope: CoroutineScope,
    barErr: MutableState<String>,
    input: MutableState<TextFieldValue>,
    editMode: MutableState<Boolean>,
) {
    // Calls that arrive when not recording do nothing, so a repeated stop is ignored.
    if (c.voice.phase.value != VoiceRecorder.Phase.Recording) return
    // The elapsed time is read before stop() runs, and recordings under one second are rejected as
    // too short.
    val secs = (c.voice.elapsedSec.value as Number).toInt()
    scope.launch {
        val wav = c.voice.stop()
        when {
            // A microphone init failure is reported ahead of a missing or short recording.
            c.voice.initFailed.value -> setBarError(barErr, "这里开不了麦克风")
            wav == null || secs < 1 -> setBarError(barErr, "说话时间太短，没听清")
            else -> transcribeAndFill(c, scope, input, editMode, barErr, wav)
        }
    }
}

private fun isMenuOpen(v: MutableState<Boolean>): Boolean = v.value

private fun setMenuOpen(v: MutableState<Boolean>, open: Boolean) {
    v.value = open
}

private fun isSheetOpen(v: MutableState<Boolean>): Boolean = v.value

private fun setSheetOpen(v: MutableState<Boolean>, open: Boolean) {
    v.value = open
}

private fun beginRecording(
    context: Context, launcher: ManagedActivityResultLauncher<String, Boolean>,
    c: AppContainer, scope: CoroutineScope,
    barErr: MutableState<String>, input: MutableState<TextFieldValue>,
    editMode: MutableState<Boolean>,
) {
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
        == PackageManager.PERMISSION_GRANTED
    ) {
        c.voice.start { stopAndTranscribe(c, scope, barErr, input, editMode) }
        c.stafd.preheat()   // 开录同时预热 STAFd
    } else {
        launcher.launch(Manifest.permission.RECORD_AUDIO)
    }
}

private const val MAX_IMG_PER_SEND = 4

private fun addImage(
    images: MutableState<List<String>>, barErr: MutableState<String>, b64: String,
) {
    // The limit is four, so a fifth image is rejected and the list stays unchanged.
    if (imageList(images).size >= MAX_IMG_PER_SEND) {
        setBarError(barErr, "一次最多带 $MAX_IMG_PER_SEND 张图，先删几张再添")
        return
    }
    // A successful add clears any earlier bar error.
    setBarError(barErr, "")
    setImageList(images, imageList(images) + b64)
}

private fun onCameraResult(
    c: AppContainer, scope: CoroutineScope, context: Context,
    images: MutableState<List<String>>, barErr: MutableState<String>, it: ActivityResult,
) {
    // A null result from consume() means there is no image to add.
    val u = c.camera.consume()
    if (u != null) {
        scope.launch { onCameraImage(context, u, images, barErr) }
    }
}

private fun onGalleryResult(
    scope: CoroutineScope, context: Context,
    images: MutableState<List<String>>, barErr: MutableState<String>, uris: List<Uri>,
) {
    if (uris.isNotEmpty()) {
        scope.launch { onGalleryImages(uris, context, images, barErr) }
    }
}

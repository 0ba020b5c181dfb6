/*
 * Shows app-wide confirmation dialogs driven from coroutines. appConfirm suspends its caller and
 * publishes the request, paired with a resolver callback, in a shared StateFlow. ConfirmHost
 * collects that flow and renders the dialog. Confirm resolves true, while cancel or a backdrop tap
 * resolves false; the resolver clears the flow and resumes the caller. Only one request exists at
 * a time: a newer one settles the older as false, and cancelling the waiting coroutine withdraws
 * its request.
 */
package com.veldetec.baton.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.coroutines.resume
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.suspendCancellableCoroutine
import com.veldetec.baton.ui.theme.StudioColors

// ═══════════════════════════════════════════════════════════
//  AppConfirm — 全局确认弹框
// ═══════════════════════════════════════════════════════════
object Confirm {
    /**
     * Holds at most one pending request. A new request settles the previous one as false.
     */
    internal val current =
        MutableStateFlow<Pair<ConfirmRequest, (Boolean) -> Unit>?>(null)

    /** 发起一次确认，挂起直到用户点确定(true)/取消(false) */
    suspend fun appConfirm(req: ConfirmRequest): Boolean =
        suspendCancellableCoroutine { cont ->
            current.value?.second?.invoke(false)
            // The resolver clears the shared slot first, which removes the dialog from
            // ConfirmHost, and then resumes the suspended caller with the result.
            val pending: Pair<ConfirmRequest, (Boolean) -> Unit> = req to { result ->
                current.value = null
                // The isActive check stops a repeated tap, or a call after cancellation, from
                // resuming the continuation a second time.
                if (cont.isActive) cont.resume(result)
            }
            current.value = pending
            // compareAndSet clears the slot only if it still holds this exact pair, so cancelling
            // an older caller cannot remove a newer request that replaced it.
            cont.invokeOnCancellation { current.compareAndSet(pending, null) }
        }

    /**
     * Convenience overload that builds the ConfirmRequest, with default button labels and a
     * non-destructive style.
     */
    suspend fun appConfirm(
        title: String,
        message: String? = null,
        confirmText: String = "确定",
        cancelText: String = "取消",
        danger: Boolean = false,
    ): Boolean = appConfirm(ConfirmRequest(title, message, confirmText, cancelText, danger))
}

/**
 * Renders the pending confirm request, if any: a dimmed backdrop that
 * cancels on tap, and a popping-in panel with title, optional message
 * and confirm/cancel buttons.
 */
@Composable
fun ConfirmHost() {
    // Returns early and renders nothing while no request is pending; recomposes whenever a request
    // is published or cleared.
    val entry = Confirm.current.collectAsState().value ?: return
    val (request, resolve) = entry

    // Keyed on entry, so each new request starts hidden and the effect below switches it on,
    // making alpha animate from 0 to 1 over 160 ms.
    var shown by remember(entry) { mutableStateOf(false) }
    LaunchedEffect(entry) { shown = true }
    val alpha by animateFloatAsState(
        targetValue = if (shown) 1f else 0f,
        animationSpec = tween(durationMillis = 160),
        label = "confirm-in"
    )

    val backdropSource = MutableInteractionSource()
    Box(
        Modifier
            .fillMaxSize()
            .alpha(alpha)
            .background(Color(0x66111216))
            .clickable(interactionSource = backdropSource, indication = null) { resolve(false) },
        contentAlignment = Alignment.Center
    ) {
        val bodySource = MutableInteractionSource()
        // The empty clickable consumes taps on the panel, so they do not fall through to the
        // backdrop and cancel the dialog.
        Column(
            Modifier
                .widthIn(max = 260.dp)
                .graphicsLayer {
                    // Scale grows with alpha from 0.92 to 1.0, for example 0.96 halfway through
                    // the fade, which gives a pop-in effect.
                    val s = 0.92f + alpha * 0.08f
                    scaleX = s
                    scaleY = s
                    this.alpha = alpha
                }
                .clip(RoundedCornerShape(14.dp))
                .background(StudioColors.card)
                .clickable(interactionSource = bodySource, indication = null) { /* swallow */ }
        ) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp)
                    .padding(top = 14.dp)
            ) {
                Text(
                    request.title,
                    color = StudioColors.ink,
                    fontSize = 15.5.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 21.sp
                )
                // Copied to a local so the nullable property can be smart-cast; a null or empty
                // message adds neither the text nor its top padding.
                val message = request.message
                if (!message.isNullOrEmpty()) {
                    Text(
                        message,
                        modifier = Modifier.padding(top = 6.dp),
                        color = StudioColors.muted,
                        fontSize = 13.sp,
                        lineHeight = 19.sp
                    )
                }
            }
            // Divider between the text and the buttons, at least 1 dp high, in the line color.
            Box(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 1.dp)
                    .background(StudioColors.line)
            )
            // Each button settles the pending request through the same resolver as the backdrop,
            // and danger is passed on as isDestructive.
            com.veldetec.baton.ui.components.AdaptiveConfirmButtons(
            confirmText = request.confirmText,
            cancelText = request.cancelText,
            isDestructive = request.danger,
            onConfirm = { resolve(true) },
            onCancel = { resolve(false) },
        )
        }
    }
}

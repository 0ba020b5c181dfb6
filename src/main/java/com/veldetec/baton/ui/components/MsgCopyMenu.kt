/*
 * Wraps message content so that a long press opens a small dark popup bar of text actions at the
 * press point, either copying a single text or, for segmented messages, copying either the segment
 * or the whole message, with an optional edit action in both. Each wrapper keeps its own open flag
 * and press position in remembered state; the long-press detector writes them, and the popup reads
 * them and is positioned by MsgMenuPosition from that position. Each action runs its own work and
 * then clears the open flag. The popup's dismiss request clears it too. The private item and
 * divider composables give both bars the same look.
 */
package com.veldetec.baton.ui.components

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties

/**
 * 长按消息弹出一个横向灰色气泡，内含"复制"与（可选的）"编辑"两项。
 * 气泡位置跟随按住的位置（[MsgMenuPosition]）。
 *
 * @param text 要复制的文本
 * @param onEdit 非 null 时才显示"编辑"项。
 */
@Composable
fun MsgCopyMenu(
    text: String,
    modifier: Modifier = Modifier,
    onEdit: (() -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    val cm = LocalClipboardManager.current
    val ctx = LocalContext.current
    // The pointerInput block is keyed on Unit, so it is never restarted and its lambda would
    // otherwise keep the first text; these updated-state holders let the detector and menu read
    // the latest text and edit callback.
    val textState = rememberUpdatedState(text)
    val onEditState = rememberUpdatedState(onEdit)
    var menuOpen by remember { mutableStateOf(false) }
    // The press position, in this Box's local coordinates, captured at the moment of the long
    // press and handed to the popup positioner.
    var anchor by remember { mutableStateOf(Offset.Zero) }
    Box(
        modifier = modifier.pointerInput(Unit) {
            // A long press on empty text is ignored, so the menu can never open with nothing to
            // copy.
            detectTapGestures(onLongPress = { p -> if (textState.value.isNotEmpty()) { anchor = p; menuOpen = true } })
        },
        contentAlignment = Alignment.TopStart,
    ) {
        content()
        if (menuOpen) {
            // Because the popup is focusable, a tap outside it or a back press triggers
            // onDismissRequest, which closes the menu.
            Popup(
                popupPositionProvider = MsgMenuPosition(anchor),
                onDismissRequest = { menuOpen = false },
                properties = PopupProperties(focusable = true),
            ) {
                Row(
                    modifier = Modifier.shadow(6.dp, RoundedCornerShape(10.dp))
                        .clip(RoundedCornerShape(10.dp))
                        .background(Color(0xFF202126))
                        .padding(horizontal = 2.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    MsgMenuItem("复制") {
                        // Copies the text parameter captured by this composition; every action
                        // closes the menu after it runs.
                        cm.setText(AnnotatedString(text))
                        Toast.makeText(ctx, "已复制", Toast.LENGTH_SHORT).show()
                        menuOpen = false
                    }
                    // The edit entry and its leading divider appear only while a non-null callback
                    // is supplied, so dividers always sit between items and never at the ends.
                    if (onEditState.value != null) {
                        MsgMenuDivider()
                        MsgMenuItem("编辑") { onEditState.value?.invoke(); menuOpen = false }
                    }
                }
            }
        }
    }
}

/**
 * 长按气泡弹出横向灰色菜单。"复制本段"复制本段；"复制整条"复制全文；
 * [onEdit] 非 null 才显示"编辑"。
 *
 * @param segment 本段文本（平面文本，用于"复制本段"）
 * @param whole   整条气泡全文（用于"复制整条"）
 */
@Composable
fun SegmentMsgMenu(
    segment: String,
    whole: String,
    onEdit: (() -> Unit)?,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    val cm = LocalClipboardManager.current
    val ctx = LocalContext.current
    // All three inputs go through updated-state holders for the same reason as in MsgCopyMenu,
    // since the gesture block is again keyed on Unit.
    val segState = rememberUpdatedState(segment)
    val wholeState = rememberUpdatedState(whole)
    val onEditState = rememberUpdatedState(onEdit)
    var menuOpen by remember { mutableStateOf(false) }
    var anchor by remember { mutableStateOf(Offset.Zero) }
    Box(
        modifier = modifier.pointerInput(Unit) {
            // Only the segment is checked for emptiness, so an empty segment suppresses the menu
            // even when the whole message has text.
            detectTapGestures(onLongPress = { p -> if (segState.value.isNotEmpty()) { anchor = p; menuOpen = true } })
        },
        contentAlignment = Alignment.TopStart,
    ) {
        content()
        if (menuOpen) {
            Popup(
                popupPositionProvider = MsgMenuPosition(anchor),
                onDismissRequest = { menuOpen = false },
                properties = PopupProperties(focusable = true),
            ) {
                Row(
                    modifier = Modifier.shadow(6.dp, RoundedCornerShape(10.dp))
                        .clip(RoundedCornerShape(10.dp))
                        .background(Color(0xFF202126))
                        .padding(horizontal = 2.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    MsgMenuItem("复制本段") {
                        // Reads the segment at click time, so a segment changed while the menu is
                        // open is the one copied.
                        cm.setText(AnnotatedString(segState.value)); Toast.makeText(ctx, "已复制", Toast.LENGTH_SHORT).show(); menuOpen = false
                    }
                    MsgMenuDivider()
                    MsgMenuItem("复制整条") {
                        // Copies the full message rather than the segment, read at click time like
                        // the segment copy.
                        cm.setText(AnnotatedString(wholeState.value)); Toast.makeText(ctx, "已复制", Toast.LENGTH_SHORT).show(); menuOpen = false
                    }
                    if (onEditState.value != null) {
                        MsgMenuDivider()
                        MsgMenuItem("编辑") { onEditState.value?.invoke(); menuOpen = false }
                    }
                }
            }
        }
    }
}

/** 气泡内的细竖分隔线。 */
@Composable
private fun MsgMenuDivider() {
    // The 1dp line is 16dp tall with 8dp above and below, 32dp in all, just under an item's 20sp
    // line plus 16dp of padding.
    Box(modifier = Modifier.padding(vertical = 8.dp).width(1.dp).height(16.dp).background(Color.White.copy(alpha = 0.16f)))
}

/** 气泡内的一行文字菜单项（点击执行 [onClick]）。 */
@Composable
private fun MsgMenuItem(text: String, onClick: () -> Unit) {
    val interaction = remember { MutableInteractionSource() }
    // Clickable comes before padding, so the padded area is tappable; the null indication shows no
    // press ripple.
    Text(
        text = text,
        modifier = Modifier.clip(RoundedCornerShape(8.dp))
            .clickable(interactionSource = interaction, indication = null, onClick = onClick)
            .padding(horizontal = 15.dp, vertical = 8.dp),
        color = Color.White,
        fontSize = 14.sp, lineHeight = 20.sp,
    )
}

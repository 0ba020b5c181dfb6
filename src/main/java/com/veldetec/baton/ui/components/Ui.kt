/*
 * Shared Compose building blocks for the app's screens: text styles, several button variants,
 * single- and multi-line inputs, badges, status dots, cards, dividers and coloured message bars,
 * all coloured from StudioColors. The rounded-corner tokens at the top are reused throughout, so
 * changing one reshapes every component that references it. Most buttons pass a remembered
 * MutableInteractionSource with indication = null, so presses draw no ripple; HeaderAction,
 * LinkAction, CardPanel and the EmptyCard action keep the default indication instead. The two text
 * inputs read focus from their interaction source and switch the border from line to accent while
 * focused.
 */
package com.veldetec.baton.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.veldetec.baton.core.fmt.StatusTone
import com.veldetec.baton.ui.theme.StudioColors

// ---------- 圆角 token ----------
val ShapeCard: RoundedCornerShape = RoundedCornerShape(12.dp)
/**
 * Used by PrimaryButton, OutlineButton, GrayButton, ActionBtn and both text inputs, so its radius
 * sets the corners of every standard control here.
 */
val ShapeBtn: RoundedCornerShape = RoundedCornerShape(10.dp)
/**
 * Shared by GhostButton and HeaderAction, the lighter-weight actions.
 */
val ShapeGhost: RoundedCornerShape = RoundedCornerShape(9.dp)
/**
 * A 99dp radius is larger than half the height of the badges and EmptyCard's action that use it,
 * so their ends render fully round.
 */
val ShapePill: RoundedCornerShape = RoundedCornerShape(99.dp)
/** 消息气泡圆角 */
val ShapeBubble: RoundedCornerShape = RoundedCornerShape(16.dp)

// ---------- 组件级 ----------

/**
 * 通用正文文字，行高为字号乘以 [lineHeight]。
 */
@Composable
fun BodyText(
    text: String,
    modifier: Modifier = Modifier,
    size: Int = 15,
    color: Color = StudioColors.ink,
    weight: FontWeight = FontWeight.Normal,
    maxLines: Int = Int.MAX_VALUE,
    lineHeight: Float = 1.55f,
    overflow: TextOverflow = TextOverflow.Clip,
) {
    // Line height scales with the font size, so the proportion holds for custom sizes: the default
    // 15 × 1.55 gives 23.25sp, and size 14 gives 21.7sp. With maxLines left at Int.MAX_VALUE, Clip
    // never takes effect until a caller limits the lines.
    Text(
        text = text,
        modifier = modifier,
        color = color,
        fontSize = size.sp,
        fontWeight = weight,
        maxLines = maxLines,
        lineHeight = (size * lineHeight).sp,
        overflow = overflow,
    )
}

/**
 * 辅助提示文字，默认 muted 色，超出部分省略。
 */
@Composable
fun HintText(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = StudioColors.muted,
    size: Int = 13,
    align: TextAlign? = null,
    maxLines: Int = Int.MAX_VALUE,
) {
    // Line height is derived the same way, with a fixed 1.6 factor: 13 × 1.6 = 20.8sp. The
    // ellipsis appears only when a caller passes a smaller maxLines. A null align leaves Text's
    // own default alignment.
    Text(
        text = text,
        modifier = modifier,
        color = color,
        fontSize = size.sp,
        textAlign = align,
        lineHeight = (size * 1.6f).sp,
        overflow = TextOverflow.Ellipsis,
        maxLines = maxLines,
    )
}

/**
 * 主操作按钮：浅灰底、10dp 圆角、最小 44dp 高、全宽。
 */
@Composable
fun PrimaryButton(
    text: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // Remembered so the same source survives recomposition; combined with indication = null below,
    // pressing draws no ripple.
    val source = remember { MutableInteractionSource() }
    // fillMaxWidth is chained after the caller's modifier, so the button stretches unless the
    // caller constrains width first. Background comes after clip, so the fill follows ShapeBtn's
    // corners. When disabled, clicks are turned off and the gray fill drops to half alpha.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 44.dp)
            .clip(ShapeBtn)
            .background(if (enabled) StudioColors.btnGray else StudioColors.btnGray.copy(alpha = 0.5f))
            .clickable(interactionSource = source, indication = null, enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The text colour is the second disabled cue: faint when disabled, ink otherwise.
        Text(
            text = text,
            color = if (enabled) StudioColors.ink else StudioColors.faint,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * 描边按钮：白底、1dp 线色边。
 */
@Composable
fun OutlineButton(
    text: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // Unlike PrimaryButton there is no fillMaxWidth, so the width follows the text unless the
    // caller sets it. The white fill and the border do not change with enabled; only the text
    // colour and the disabled click reflect it.
    val source = remember { MutableInteractionSource() }
    // The border uses the same ShapeBtn as clip, so the stroke follows the rounded corners.
    Box(
        modifier = modifier
            .heightIn(min = 44.dp)
            .clip(ShapeBtn)
            .background(Color.White)
            .border(1.dp, StudioColors.line, ShapeBtn)
            .clickable(interactionSource = source, indication = null, enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // Faint text is the only visual disabled state for this variant.
        Text(
            text = text,
            color = if (enabled) StudioColors.ink else StudioColors.faint,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * 灰底按钮，文字恒为 ink 色。
 */
@Composable
fun GrayButton(
    text: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // Matches PrimaryButton except that it has no fillMaxWidth and the text colour never changes,
    // so a disabled state shows only as the half-alpha background.
    val source = remember { MutableInteractionSource() }
    // Same modifier order as PrimaryButton: clip, then background, then clickable.
    Box(
        modifier = modifier
            .heightIn(min = 44.dp)
            .clip(ShapeBtn)
            .background(if (enabled) StudioColors.btnGray else StudioColors.btnGray.copy(alpha = 0.5f))
            .clickable(interactionSource = source, indication = null, enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // Ink is used regardless of enabled.
        Text(
            text = text,
            color = StudioColors.ink,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * 轻量按钮：9dp 圆角、1dp 边，按 [tone] 给边框、文字与底色染色。
 */
@Composable
fun GhostButton(
    text: String,
    modifier: Modifier = Modifier,
    tone: GhostTone = GhostTone.Plain,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // Only Active, Bad and Good get a coloured border. Plain, Danger and any other tone fall back
    // to the neutral line colour.
    val border = when (tone) {
        GhostTone.Active -> StudioColors.ink
        GhostTone.Bad -> StudioColors.bad
        GhostTone.Good -> StudioColors.good
        else -> StudioColors.line
    }
    // Danger shares Bad's text colour but keeps the line border and card background, so it is the
    // subtler red variant.
    val textColor = when (tone) {
        GhostTone.Good -> StudioColors.good
        GhostTone.Bad -> StudioColors.bad
        GhostTone.Danger -> StudioColors.bad
        else -> StudioColors.ink
    }
    // The Good and Bad fills are translucent tints (alpha 0.09 and 0.08), so whatever lies behind
    // the button shows through. Every other tone uses the card colour.
    val bg = when (tone) {
        GhostTone.Good -> StudioColors.good.copy(alpha = 0.09f)
        GhostTone.Bad -> StudioColors.bad.copy(alpha = 0.08f)
        else -> StudioColors.card
    }
    // Same ripple-free click setup as the other buttons.
    val source = remember { MutableInteractionSource() }
    // Padding is applied after clickable, so the padded area is part of the touch target. The
    // minimum height is 36dp, smaller than the 44dp main buttons.
    Row(
        modifier = modifier
            .heightIn(min = 36.dp)
            .clip(ShapeGhost)
            .background(bg)
            .border(1.dp, border, ShapeGhost)
            .clickable(
                interactionSource = source,
                indication = null,
                enabled = enabled,
                onClick = onClick,
            )
            .padding(horizontal = 12.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center,
    ) {
        // Limited to one line, so a long label is cut rather than wrapped.
        Text(
            text = text,
            color = textColor,
            maxLines = 1,
            fontSize = 13.5.sp,
            fontWeight = when (tone) {
                // Only Good and Bad are bolded; Danger stays at normal weight.
                GhostTone.Good, GhostTone.Bad -> FontWeight.SemiBold
                else -> FontWeight.Normal
            },
        )
    }
}

/**
 * 行内操作按钮：[primary] 为灰底，否则白底描边；[danger] 时文字转 bad 色。
 */
@Composable
fun ActionBtn(
    label: String,
    modifier: Modifier = Modifier,
    primary: Boolean = true,
    enabled: Boolean = true,
    danger: Boolean = false,
    onClick: () -> Unit,
) {
    // Also ripple-free. ActionBtn has a 38dp minimum height, between GhostButton's 36dp and the
    // 44dp main buttons.
    val source = remember { MutableInteractionSource() }
    // For primary, the border colour equals the background, so no outline is visible. For
    // non-primary, a white fill with a line-coloured border gives the outlined look.
    Box(
        modifier = modifier
            .heightIn(min = 38.dp)
            .clip(ShapeBtn)
            .background(if (primary) StudioColors.btnGray else Color.White)
            .border(1.dp, if (primary) StudioColors.btnGray else StudioColors.line, ShapeBtn)
            .clickable(interactionSource = source, indication = null, enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The checks run in order: disabled wins over danger, so a disabled danger button shows
        // faint, not bad.
        Text(
            text = label,
            color = if (!enabled) StudioColors.faint else if (danger) StudioColors.bad else StudioColors.ink,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/** 顶栏右侧的文字操作，accent 色。 */
@Composable
fun HeaderAction(text: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // Uses clickable with its default indication, unlike the buttons above. clip comes before
    // clickable, so the press feedback is bounded by ShapeGhost, and the padding after clickable
    // enlarges the touch target beyond the text.
    Text(
        text = text,
        color = StudioColors.accent,
        fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = modifier.clip(ShapeGhost).clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 6.dp),
    )
}

/** 行内文字链接（如「看账单 ›」），accent 色。 */
@Composable
fun LinkAction(text: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // No padding is applied, so the touch target is exactly the text bounds.
    Text(
        text = text,
        color = StudioColors.accent,
        fontSize = 13.sp,
        modifier = modifier.clickable(onClick = onClick),
    )
}

/**
 * 图标按钮，禁用时图标降低不透明度。
 */
@Composable
fun IconButton(
    icon: ImageVector,
    modifier: Modifier = Modifier,
    size: Dp = 32.dp,
    iconSize: Dp = 20.dp,
    tint: Color = StudioColors.ink,
    contentDescription: String = "",
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // Ripple-free, like the other buttons.
    val source = remember { MutableInteractionSource() }
    // The box has a fixed square size, independent of the icon's size. The default 20dp icon sits
    // centred in a 32dp box.
    Box(
        modifier = modifier
            .size(size)
            .clip(RoundedCornerShape(8.dp))
            .clickable(interactionSource = source, indication = null, enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // When disabled, the caller's tint keeps its hue but drops to 0.4 alpha.
        Icon(
            imageVector = icon,
            contentDescription = contentDescription,
            modifier = Modifier.size(iconSize),
            tint = if (enabled) tint else tint.copy(alpha = 0.4f),
        )
    }
}

// ---------------------------------------------------------------------------
// 输入框
// ---------------------------------------------------------------------------

/**
 * 通用输入框：最小 44dp 高、10dp 圆角、1dp 线色边、白底；聚焦时边框转 accent 色。
 */
@Composable
fun StudioTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String = "",
    visualTransformation: androidx.compose.ui.text.input.VisualTransformation = VisualTransformation.None,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    singleLine: Boolean = true,
    enabled: Boolean = true,
    fontSize: Int = 15,
    interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
    /** 可选的尾随视图，显示在输入区右侧 */
    trailing: (@Composable () -> Unit)? = null,
) {
    // Focus is read from the same source that is handed to BasicTextField below. That link is what
    // makes the border react to focus, and a caller passing its own source can observe the same
    // focus events.
    val focused by interactionSource.collectIsFocusedAsState()
    // TopStart alignment keeps the text at the top if a caller makes the box taller than 44dp.
    Box(
        modifier = modifier
            .heightIn(min = 44.dp)
            .clip(ShapeBtn)
            .background(Color.White)
            .border(
                1.dp,
                if (focused) StudioColors.accent else StudioColors.line,
                ShapeBtn,
            )
            .padding(horizontal = 12.dp, vertical = 10.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // The line height is 1.5 × fontSize, so the default 15 gives 22.5sp.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled,
            textStyle = TextStyle(
                color = StudioColors.ink,
                fontSize = fontSize.sp,
                lineHeight = (fontSize * 1.5f).sp,
            ),
            singleLine = singleLine,
            keyboardOptions = keyboardOptions,
            keyboardActions = keyboardActions,
            visualTransformation = visualTransformation,
            interactionSource = interactionSource,
            cursorBrush = SolidColor(StudioColors.accent),
            decorationBox = { inner ->
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    // weight(1f) gives the text area all the width left over after the trailing
                    // view takes its own size.
                    Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                        // The placeholder is drawn in the same Box beneath inner, so the cursor
                        // sits over its start. It disappears as soon as value holds a character.
                        if (value.isEmpty() && placeholder.isNotEmpty()) {
                            Text(
                                text = placeholder,
                                color = StudioColors.faint,
                                fontSize = fontSize.sp,
                            )
                        }
                        // BasicTextField requires its decorationBox to call the inner text field
                        // exactly once; without this call no editable text is shown.
                        inner()
                    }
                    // Placed after the weighted box, so the trailing view always sits at the right
                    // edge.
                    trailing?.invoke()
                }
            },
        )
    }
}

/**
 * 多行输入框，最小高度按 [lines] 估算。
 */
@Composable
fun StudioTextArea(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String = "",
    /** 可见行数，用于估算最小高度 */
    lines: Int = 3,
) {
    // The source is created internally, so unlike StudioTextField a caller cannot share or observe
    // its focus state.
    val interactionSource = remember { MutableInteractionSource() }
    val focused by interactionSource.collectIsFocusedAsState()

    // The caller's modifier goes to this wrapping Column, not to the bordered box.
    Column(modifier = modifier, verticalArrangement = Arrangement.Top) {
        // The minimum height is (lines − 1) × 22 + 44 dp: 3 lines gives 88dp and 1 line gives
        // 44dp. It is only a minimum, so longer text grows the box further.
        Box(
            modifier = Modifier
                .heightIn(min = ((lines - 1) * 22 + 44).dp)
                .clip(ShapeBtn)
                .background(Color.White)
                .border(
                    1.dp,
                    if (focused) StudioColors.accent else StudioColors.line,
                    ShapeBtn,
                )
                .padding(horizontal = 12.dp, vertical = 10.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // The 22sp line height matches the 22dp step in the height formula above. singleLine =
            // false allows newlines.
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                modifier = Modifier.fillMaxWidth(),
                textStyle = TextStyle(
                    color = StudioColors.ink,
                    fontSize = 15.sp,
                    lineHeight = 22.sp,
                ),
                singleLine = false,
                interactionSource = interactionSource,
                cursorBrush = SolidColor(StudioColors.accent),
                decorationBox = { inner ->
                    Box(contentAlignment = Alignment.TopStart) {
                        // The placeholder rule matches StudioTextField: it shows only while value
                        // is empty and a placeholder was given.
                        if (value.isEmpty() && placeholder.isNotEmpty()) {
                            Text(
                                text = placeholder,
                                color = StudioColors.faint,
                                fontSize = 15.sp,
                            )
                        }
                        // Must be called exactly once, as in StudioTextField's decoration.
                        inner()
                    }
                },
            )
        }
    }
}

/** 输入框上方的小标签。 */
@Composable
fun FieldLabel(text: String, modifier: Modifier = Modifier) {
    // The bottom padding sits inside the caller's modifier, separating the label from the field
    // below.
    Text(
        text = text,
        color = StudioColors.muted,
        fontSize = 13.sp,
        modifier = modifier.padding(bottom = 5.dp),
    )
}

/** 状态徽章，按 [tone] 取底色与文字色。 */
@Composable
fun Badge(
    text: String,
    tone: BadgeTone = BadgeTone.Dim,
    modifier: Modifier = Modifier,
) {
    // The when has no else and is used as an expression, so it must cover every BadgeTone. Adding
    // a tone will not compile until it gets a branch here.
    val (bg, fg) = when (tone) {
        BadgeTone.Dim -> Color(0xFFEEF0F3) to StudioColors.muted
        BadgeTone.Ok -> Color(0xFFE7F6EC) to StudioColors.good
        BadgeTone.Warn -> Color(0xFFFDF1E2) to StudioColors.warn
        BadgeTone.Amber -> Color(0xFFFDF3D8) to Color(0xFFB45309)
        BadgeTone.Accent -> StudioColors.accentSoft to StudioColors.accent
    }
    // Pill shape with only 1dp of vertical padding, so the badge height is essentially the 17sp
    // line height plus 2dp.
    Box(
        modifier = modifier
            .clip(ShapePill)
            .background(bg)
            .padding(horizontal = 8.dp, vertical = 1.dp),
    ) {
        // One line, clipped: long badge text is cut off without an ellipsis.
        Text(
            text = text,
            color = fg,
            fontSize = 12.sp,
            lineHeight = 17.sp,
            maxLines = 1,
            overflow = TextOverflow.Clip,
        )
    }
}

/** 8dp 圆形状态点。 */
@Composable
fun StatusDot(tone: StatusTone, modifier: Modifier = Modifier) {
    // An exhaustive when over the three StatusTone values; a new value needs a branch here.
    val color = when (tone) {
        StatusTone.ok -> Color(0xFF15803D)
        StatusTone.dim -> Color(0xFFA8AFBA)
        StatusTone.warn -> Color(0xFFD97706)
    }
    // Clipping an 8dp square to CircleShape produces the round dot.
    Box(
        modifier = modifier
            .size(8.dp)
            .clip(CircleShape)
            .background(color),
    )
}

// ---------------------------------------------------------------------------
// 头像色板，按名字哈希取色。
// ---------------------------------------------------------------------------

private val avatarColors = listOf(
    Color(0xFF5C56EC),
    Color(0xFFD97706),
    Color(0xFF15803D),
    Color(0xFF0E7490),
    Color(0xFFB91C1C),
    Color(0xFF7E22CE),
)

/**
 * Deterministic, so the same name always gets the same colour. For example, "a" gives h = 97 and
 * 97 % 6 = 1, the second colour; "ab" gives 97 × 31 + 98 = 3105 and 3105 % 6 = 3, the fourth
 * colour.
 */
fun avatarColor(name: String): Color {
    // Empty names skip the hash and take the first colour.
    if (name.isEmpty()) return avatarColors[0]
    // A polynomial hash with multiplier 31 over the character codes. Int arithmetic wraps on long
    // names, so h can come out negative.
    val h = name.fold(0) { acc, ch -> acc * 31 + ch.code }
    // abs is applied before the modulo so the index is meant to fall within the six-entry palette.
    return avatarColors[kotlin.math.abs(h) % avatarColors.size]
}

/** 带边框的卡片容器，传入 [onClick] 时可点击。 */
@Composable
fun CardPanel(
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The let adds clickable only when onClick is non-null, so a card without a handler has no
    // click semantics or press feedback. clip comes before background and border, so both follow
    // ShapeCard.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(ShapeCard)
            .background(StudioColors.card)
            .border(1.dp, StudioColors.line, ShapeCard)
            .let { if (onClick != null) it.clickable(onClick = onClick) else it },
        verticalArrangement = Arrangement.Top,
    ) { content() }
}

/** 1dp 高的细分割线。 */
@Composable
fun HairLine(modifier: Modifier = Modifier) {
    // The box has no content, so its height is the 1dp minimum unless the caller's modifier sets
    // more.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 1.dp)
            .background(StudioColors.line),
    )
}

/** 空状态占位卡片，可带提示文字与操作按钮。 */
@Composable
fun EmptyCard(
    title: String,
    hint: String? = null,
    modifier: Modifier = Modifier,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
) {
    // The 8dp vertical padding is chained before CardPanel adds its border and background, so it
    // becomes spacing outside the card, not inside it.
    CardPanel(modifier = modifier.padding(vertical = 8.dp)) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 18.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The title is plain body text at 14sp, centred by the column's horizontal alignment.
            BodyText(title, size = 14, color = StudioColors.ink)
            // The hint gets side padding so wrapped lines stay clear of the card edges.
            if (hint != null) {
                HintText(
                    text = hint,
                    modifier = Modifier.padding(start = 10.dp, top = 6.dp, end = 10.dp),
                )
            }
            // The action appears only when both label and callback are given; if either is
            // missing, the card shows no button.
            if (actionLabel != null && onAction != null) {
                // A pill with padding after clickable, so the whole padded pill responds to taps.
                Box(
                    modifier = Modifier
                        .padding(top = 14.dp)
                        .clip(ShapePill)
                        .background(StudioColors.btnGray)
                        .clickable(onClick = onAction)
                        .padding(horizontal = 18.dp, vertical = 8.dp),
                ) {
                    Text(
                        actionLabel,
                        color = StudioColors.ink,
                        fontSize = 13.5.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        }
    }
}

/** 错误提示条。 */
@Composable
fun ErrorBar(text: String, modifier: Modifier = Modifier, color: Color = Color(0xFFDD3333)) {
    // Shares size, line height and padding with WarnBar and OkBar. Only this bar lets the caller
    // override the colour.
    Text(
        text = text,
        color = color,
        fontSize = 12.5.sp,
        lineHeight = 18.sp,
        modifier = modifier.padding(horizontal = 4.dp, vertical = 4.dp),
    )
}

/** 警告提示条。 */
@Composable
fun WarnBar(text: String, modifier: Modifier = Modifier) {
    // The colour is fixed; otherwise it is identical to ErrorBar.
    Text(
        text = text,
        color = Color(0xFFD97706),
        fontSize = 12.5.sp,
        lineHeight = 18.sp,
        modifier = modifier.padding(horizontal = 4.dp, vertical = 4.dp),
    )
}

/** 成功提示条。 */
@Composable
fun OkBar(text: String, modifier: Modifier = Modifier) {
    // Uses the theme's good colour; otherwise the same as the other bars.
    Text(
        text = text,
        color = StudioColors.good,
        fontSize = 12.5.sp,
        lineHeight = 18.sp,
        modifier = modifier.padding(horizontal = 4.dp, vertical = 4.dp),
    )
}

/** 带阴影的卡片。 */
@Composable
fun ShadowCard(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // Surface clips to the 16dp shape and draws the 8dp shadow. The radius equals ShapeBubble's,
    // but it is a separate shape instance.
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(16.dp),
        color = StudioColors.card,
        shadowElevation = 8.dp,
    ) {
        // Wrapping the content in a Box gives it a layout, so multiple children stack from the
        // top-start corner.
        Box { content() }
    }
}

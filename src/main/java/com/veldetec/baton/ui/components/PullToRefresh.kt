package com.veldetec.baton.ui.components

import android.os.Build
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.EaseOut
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Velocity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.veldetec.baton.ui.theme.StudioColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn

/**
 * State of a [PullToRefreshBox].
 *
 * Leftover downward scroll from the content (handed back through `onPostScroll` when the content is
 * at its top) rubber-bands the whole list down, and releasing past the threshold fires `onRefresh`.
 * The arc spinner rides just above the leading content edge.
 */
class PullRefreshState {
    /** Current pull offset in px (0 = rest). */
    var pull by mutableStateOf(0f)
        /**
         * Only code in this module moves the pull; callers read it.
         */
        internal set

    /** True while a refresh is running (holds the arc open / spinning, blocks new refreshes). */
    var refreshing by mutableStateOf(false)
        internal set

    /** True while the pull is past the trigger distance (drives the haptic tick). */
    internal var ready by mutableStateOf(false)
}

@Composable
fun rememberPullRefreshState(): PullRefreshState = remember { PullRefreshState() }

/** Trigger distance — releasing past this fires `onRefresh`. */
private const val PULL_TRIGGER = 64f

/** Max the surface travels during a pull. */
private const val PULL_MAX = 120f

@Composable
fun PullToRefreshBox(
    state: PullRefreshState,
    /**
     * The content is NOT at its scroll top when true — pull-to-refresh is suppressed. The caller
     * supplies it.
     */
    canScrollUp: () -> Boolean,
    onRefresh: suspend () -> Unit,
    modifier: Modifier = Modifier,
    enabled: () -> Boolean = { true },
    content: @Composable () -> Unit,
) {
    val context = LocalContext.current
    // Tied to this composition, so refresh and settle jobs stop when the box leaves it.
    val scope = rememberCoroutineScope()
    // Whether a pull is in progress, so the release knows to refresh or settle back.
    val engaged = remember { mutableStateOf(false) }

    // The nestedScroll connection (ours on top) intercepts the list's scroll.
    val connection = remember {
        object : NestedScrollConnection {
            // Release of a pull: refresh if past the trigger, otherwise animate back.
            override suspend fun onPreFling(available: Velocity): Velocity {
                // Flings with no pull behind them pass through untouched with their full velocity.
                if (!engaged.value) return Velocity.Zero
                // Cleared before branching so a later fling cannot release the same pull twice.
                engaged.value = false
                // Checks enabled again at release, so a pull that was disabled midway only settles
                // back.
                if (state.pull < PULL_TRIGGER || !enabled()) {
                    animateBack(scope, state)
                } else {
                    // Latch refreshing synchronously and hold the pull at the threshold until the
                    // refresh finishes (finally resets it).
                    state.refreshing = true
                    // Holds the content 64 px down for the whole refresh; the settle in the
                    // finally block brings it back to rest.
                    state.pull = PULL_TRIGGER
                    scope.launch {
                        try {
                            onRefresh()
                        } finally {
                            // Runs even when onRefresh throws, so refreshing cannot stay latched.
                            state.refreshing = false
                            animateBack(scope, state)
                        }
                    }
                }
                // Reset on every release so the next pull can tick again.
                state.ready = false
                // Nothing is consumed here, so the content still gets the whole fling.
                return Velocity.Zero
            }

            override fun onPreScroll(
                available: Offset,
                source: NestedScrollSource,
            ): Offset {
                val dy = available.y
                // Content scrolling upward from an active pull — fold it back into the pull.
                if (dy < 0f && state.pull > 0f && !state.refreshing && enabled()) {
                    // Clamped so pull never drops below 0: with pull 20 and dy -50, 20 is taken
                    // here and the other -30 still reaches the content.
                    val consumed = dy.coerceAtLeast(-state.pull)
                    state.pull += consumed
                    engaged.value = true
                    return Offset(0f, consumed)
                }
                return Offset.Zero
            }

            override fun onPostScroll(
                consumed: Offset,
                available: Offset,
                source: NestedScrollSource,
            ): Offset {
                val dy = available.y
                // While a refresh runs, new drags go straight to the content and add no pull.
                if (!enabled() || state.refreshing) return Offset.Zero
                // Fling leftovers arrive after the release step has run, so they add no pull.
                if (source == NestedScrollSource.Fling) return Offset.Zero
                // Leftover downward over-scroll = the content is at its boundary; pull the whole list down.
                if (dy > 0f) {
                    // Leftover delta while the content can still scroll up is left alone.
                    if (canScrollUp()) return Offset.Zero
                    engaged.value = true
                    // Damped rubber-band, capped at PULL_MAX.
                    val resisted = (state.pull + 0.55f * dy)
                        .coerceAtMost(PULL_MAX)
                    // Each step adds 55% of the finger delta, e.g. pull 40 plus dy 20 gives 51,
                    // and nothing goes past 120, yet the full dy is reported consumed.
                    state.pull = resisted
                    val ready = state.pull >= PULL_TRIGGER
                    // Ticks only on the upward crossing; staying past the trigger or moving back
                    // and forth above it does not repeat the tick.
                    if (ready && !state.ready) vibrateTick(context)
                    state.ready = ready
                    // Consume downward so the list visibly follows the finger.
                    return Offset(0f, dy)
                }
                return Offset.Zero
            }
        }
    }

    Box(modifier = modifier.nestedScroll(connection), contentAlignment = Alignment.TopStart) {
        // The arc spinner — sits above the content edge, fades in with the pull.
        val spin = rememberInfiniteTransition(label = "ptr-spin")
        val angle by spin.animateFloat(
            initialValue = 0f,
            targetValue = 360f,
            animationSpec = infiniteRepeatable(tween(800, easing = LinearEasing), RepeatMode.Restart),
            label = "ptr-angle",
        )
        // Arc opacity ramps from 0 at 8 px of pull to 1 at the trigger, so 36 px gives 0.5 and the
        // first 8 px show nothing.
        val progress = ((state.pull - 8f) / (PULL_TRIGGER - 8f)).coerceIn(0f, 1f)
        // The 0.5 px threshold lets the arc disappear as a settle nears 0; while refreshing it
        // stays even at rest.
        if (state.pull > 0.5f || state.refreshing) {
            Box(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .offset { IntOffset(0, (state.pull - 30f).roundToInt()) }
                    .size(22.dp)
                    .alpha(progress)
                    // Spins only while a refresh is running.
                    .rotate(if (state.refreshing) angle else 0f)
                    .drawBehind {
                        drawArc(
                            color = StudioColors.accent,
                            startAngle = -90f,
                            sweepAngle = if (state.refreshing) 300f else 320f,
                            useCenter = false,
                            style = Stroke(width = 2.5.dp.toPx(), cap = StrokeCap.Round),
                        )
                    },
            )
        }
        Column(
            modifier = Modifier
                .fillMaxSize()
                .offset { IntOffset(0, state.pull.roundToInt()) },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) { content() }
    }
}

/** Animate the pull back to rest. */
private fun animateBack(scope: CoroutineScope, state: PullRefreshState) {
    scope.launch {
        // Starts from whatever pull holds when the coroutine begins, not when it was launched.
        val from = state.pull
        androidx.compose.animation.core.animate(
            initialValue = from,
            targetValue = 0f,
            initialVelocity = 0f,
            animationSpec = tween(250, easing = EaseOut),
        ) { value, _ -> state.pull = value }
        // Pins the rest value to exactly 0 once the tween ends.
        state.pull = 0f
    }
}

/**
 * Short haptic tick when the pull crosses the trigger distance.
 */
private fun vibrateTick(context: android.content.Context) {
    try {
        // Returns without a tick when the service is not available.
        val vibrator = context.getSystemService(android.os.Vibrator::class.java) ?: return
        // VibrationEffect exists only from API 26; older devices use the millisecond overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(
                android.os.VibrationEffect.createOneShot(
                    8,
                    android.os.VibrationEffect.DEFAULT_AMPLITUDE,
                ),
            )
        } else {
            @Suppress("DEPRECATION")
            vibrator.vibrate(8)
        }
    } catch (e: Exception) {
        // Vibrator unavailable — skip.
    }
}

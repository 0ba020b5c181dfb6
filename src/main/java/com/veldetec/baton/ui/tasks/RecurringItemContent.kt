/*
 * Renders one recurring-task card inside a lazy list and runs its pause/resume and cancel actions.
 * The class is built with the list data and shared MutableState holders, then invoked per index
 * from a LazyItemScope. Each card reads a JsonObject's fields to show the name, schedule, next
 * run, last result and an optional budget. Actions launch on the supplied coroutine scope, mark
 * the card busy through busyId, write any failure text to err, and then reload the whole list into
 * tasks. busyId holds a single id, and every card reads it to decide which one shows a spinner and
 * whether cancel is enabled.
 */
package com.veldetec.baton.ui.tasks

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.veldetec.baton.AppContainer
import com.veldetec.baton.ui.components.GhostButton
import com.veldetec.baton.ui.theme.StudioColors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Keeps no state of its own; mutable values live in the passed-in holders, so all cards in the
 * list share the same busy id, error and task list.
 */
internal class RecurringItemContent(
    private val items: List<JsonElement>,
    private val coroutineScope: CoroutineScope,
    private val container: AppContainer,
    private val busyId: MutableState<String>,
    private val err: MutableState<String>,
    private val tasks: MutableState<List<JsonObject>>,
    private val loading: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(sc: LazyItemScope, i: Int) {
        // The element at position i must be a JsonObject; otherwise this cast throws while
        // composing.
        val obj = items[i] as JsonObject
        val id = strOf(obj, "id")
        // Only the exact string "true" counts as enabled; anything else, including a missing
        // field, shows the paused label and the resume action.
        val enabled = strOf(obj, "enabled") == "true"
        Column(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(StudioColors.card)
                .border(1.dp, StudioColors.line, RoundedCornerShape(12.dp))
                .padding(12.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    strOf(obj, "name").ifEmpty { "未命名周期任务" },
                    color = StudioColors.ink,
                    fontSize = 13.5.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // Enabled tasks show their human-readable interval; paused ones show a paused
                // label in the muted colour instead.
                Text(
                    if (enabled) strOf(
                        obj,
                        "interval_human"
                    ) else "已暂停",
                    fontSize = 11.5.sp,
                    color = if (enabled) StudioColors.accent else StudioColors.muted
                )
            }
            Spacer(Modifier.height(5.dp))
            Text(
                "下次：${nextRunLabel(obj["next_run_at"])}",
                fontSize = 12.sp,
                color = StudioColors.muted
            )
            val lastResult = strOf(obj, "last_result")
            // The last-result line appears only when the field is non-empty, and is clipped to two
            // lines.
            if (lastResult.isNotEmpty()) Text(
                "最近：$lastResult",
                fontSize = 12.sp,
                color = StudioColors.muted,
                modifier = Modifier.padding(top = 3.dp),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                lineHeight = 18.sp
            )
            // Budget values are token counts, shown in thousands
            val monthly = strOf(obj, "monthly_budget").toLongOrNull() ?: 0L
            // A missing or non-numeric budget parses to 0 and hides this row. Integer division
            // truncates, so a monthly value of 250000 with 37500 spent shows as 37k / 250k.
            if (monthly > 0) {
                val spent = strOf(obj, "month_spent").toLongOrNull() ?: 0L
                Text(
                    "月预算：本月已用 ${spent / 1000}k / 上限 ${monthly / 1000}k tokens",
                    fontSize = 12.sp,
                    color = StudioColors.muted,
                    modifier = Modifier.padding(top = 3.dp)
                )
            }
            Row(Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                // While this card's id is the busy one, a spinner replaces the toggle so it cannot
                // be tapped again.
                if (busyId.value == id) {
                    CircularProgressIndicator(
                        Modifier.size(16.dp),
                        strokeWidth = 2.dp,
                        color = StudioColors.accent
                    )
                } else {
                    // Keyed on enabled so the lambda is rebuilt after a refresh flips the state;
                    // without that key it would keep sending the old direction. The state holders
                    // are read through .value when the lambda runs, so they need no key.
                    val onToggle: () -> Unit = remember(id, coroutineScope, container, enabled) {
                        {
                            coroutineScope.launch {
                                busyId.value = id; err.value = ""
                                try {
                                    // Sends the opposite of the current state: a paused task is
                                    // enabled and an enabled one is paused.
                                    val resp = if (!enabled) container.stafd.recurringSetEnabled(id, true)
                                    else container.stafd.recurringSetEnabled(id, false)
                                    // Both a failure inside the returned result and a thrown
                                    // exception end up in err, with a fallback text when the
                                    // message is null.
                                    resp.exceptionOrNull()?.let { err.value = it.message ?: "没成功" }
                                } catch (e: Exception) {
                                    err.value = e.message ?: "没成功"
                                } finally {
                                    // Runs even when the call throws, so the card never stays
                                    // stuck on the spinner.
                                    busyId.value = ""
                                }
                                try {
                                    // The reload runs after busy is cleared; a failed reload is
                                    // swallowed and the previous list stays.
                                    tasks.value = container.stafd.listRecurring().getOrThrow()
                                } catch (_: Exception) {
                                }
                            }
                        }
                    }
                    Text(
                        if (enabled) "暂停" else "恢复",
                        fontSize = 12.sp,
                        color = StudioColors.ink,
                        modifier = Modifier
                            .clip(RoundedCornerShape(8.dp))
                            .background(StudioColors.muted.copy(alpha = 0.12f))
                            .clickable(onClick = onToggle)
                            .padding(horizontal = 12.dp, vertical = 5.dp)
                    )
                }
                Spacer(Modifier.weight(1f))
                // Disabled while any card is busy, and the label changes on the card whose cancel
                // is running.
                GhostButton(if (busyId.value == id) "取消中…" else "取消", enabled = busyId.value.isEmpty()) {
                    // Only one action may run at a time across the whole list.
                    if (busyId.value.isNotEmpty()) return@GhostButton
                    // Set before launch so that a second tap in the same frame hits the guard
                    // above.
                    busyId.value = id
                    coroutineScope.launch {
                        err.value = ""
                        // The proposalId field, not id, is the key sent for cancellation.
                        container.stafd.cancelRecurring(strOf(obj, "proposalId"))
                            .exceptionOrNull()?.let { err.value = it.message ?: "没成功" }
                        busyId.value = ""
                        // Only a successful reload replaces tasks; on failure the old list
                        // remains.
                        container.stafd.listRecurring().onSuccess { tasks.value = it } // 取消后重拉
                    }
                }
            }
        }
    }
}

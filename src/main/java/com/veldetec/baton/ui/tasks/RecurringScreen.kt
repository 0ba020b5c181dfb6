/*
 * Shows the recurring tasks fetched through container.stafd. Three pieces of remembered state
 * decide whether the screen shows a spinner, an error, an empty message or the list. reload is the
 * one path that fills tasks or err and ends loading. It runs on first composition, from the retry
 * button and after each cancel. busyId lets only one cancel run at a time, and the list is fetched
 * again whatever the cancel returns.
 */
package com.veldetec.baton.ui.tasks

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.veldetec.baton.StudioApp
import com.veldetec.baton.ui.Lc
import com.veldetec.baton.ui.components.GhostButton
import com.veldetec.baton.ui.theme.StudioColors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** 周期任务列表。 */
@Composable
fun RecurringScreen(onBack: () -> Unit = {}) {
    // Coroutines launched from this scope are cancelled when the screen leaves composition, so a
    // fetch or cancel still running does not outlive it.
    val scope: CoroutineScope = rememberCoroutineScope()
    val container = StudioApp.container
    var tasks by remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    // An empty string means no error; any non-empty text selects the error branch below.
    var err by remember { mutableStateOf("") }
    // Holds the id of the task being cancelled; empty means none, and while it is set every cancel
    // button is disabled.
    var busyId by remember { mutableStateOf("") }

    // Clears err before fetching but never sets loading to true, so the spinner shows only when a
    // caller sets loading first. A failure keeps the previous tasks, which the error branch then
    // hides.
    fun reload() {
        scope.launch {
            err = ""
            container.stafd.listRecurring().onSuccess { tasks = it }
                .onFailure { e -> err = e.message ?: "拉不动了" }
            // Runs after success and after failure, so a failed fetch still removes the spinner.
            loading = false
        }
    }

    // Keyed on Unit, so the first fetch happens once each time the screen enters composition, not
    // on every recomposition.
    LaunchedEffect(Unit) { reload() }

    Column(Modifier.fillMaxSize().background(StudioColors.bg).padding(horizontal = 14.dp)) {
        Row(Modifier.fillMaxWidth().padding(vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Lc.chevronLeft, "返回",
                modifier = Modifier.clickable { onBack() }.padding(6.dp).size(22.dp), tint = StudioColors.ink)
            Text("周期任务", color = StudioColors.ink, fontSize = 19.sp, fontWeight = FontWeight.Bold)
        }
        Text("验收过的活按周期自动复跑；没验收过的事不会进这里",
            color = StudioColors.muted, fontSize = 12.sp, lineHeight = 19.sp, modifier = Modifier.padding(bottom = 10.dp))

        // Branch order matters: loading wins over err, and err wins over an empty or filled list.
        when {
            loading -> Box(Modifier.fillMaxSize(), Alignment.Center) {
                CircularProgressIndicator(Modifier.size(24.dp), color = StudioColors.accent, strokeWidth = 2.dp)
            }
            err.isNotEmpty() -> Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally) {
                Text(err, color = StudioColors.warn, fontSize = 13.sp)
                Spacer(Modifier.height(10.dp))
                // loading is set here because reload does not set it, so the spinner shows during
                // the retry.
                GhostButton("再试一把") { loading = true; reload() }
            }
            tasks.isEmpty() -> Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally) {
                Text("还没有周期任务", color = StudioColors.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                Text("任务验收通过后，点「每周再跑」就能把它变成自动复跑", color = StudioColors.muted, fontSize = 12.sp,
                    lineHeight = 19.sp, modifier = Modifier.padding(top = 6.dp))
            }
            else -> LazyColumn(contentPadding = PaddingValues(bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Lazy list keys must be unique, so two tasks with the same id string would break
                // the list.
                items(tasks, key = { strOf(it, "id") }) { t ->
                    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(StudioColors.bg)
                        .border(1.dp, StudioColors.line, RoundedCornerShape(14.dp))
                        .padding(14.dp)) {
                        Text("「${strOf(t, "goal")}」", color = StudioColors.ink, fontSize = 13.sp,
                            fontWeight = FontWeight.SemiBold, maxLines = 3, lineHeight = 19.sp)
                        // A task without next_run_at gets a zero primitive instead of null. The
                        // weekly wording is fixed text and is not read from the task.
                        Text("每周一次 · 下次跑：${nextRunLabel(t["next_run_at"] ?: JsonPrimitive(0))}",
                            color = StudioColors.muted, fontSize = 11.sp, modifier = Modifier.padding(top = 6.dp))
                        Box(Modifier.fillMaxWidth().padding(top = 10.dp).height(1.dp).background(StudioColors.line))
                        Row(Modifier.fillMaxWidth().padding(top = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                            // This chip and the spacer after it each take weight 1, so they split
                            // the leftover width evenly and push the button to the end of the row.
                            Box(Modifier.weight(1f).clip(RoundedCornerShape(999.dp))
                                .background(StudioColors.accent.copy(alpha = 0.10f)).padding(horizontal = 8.dp, vertical = 2.dp)) {
                                Text("每周再跑", color = StudioColors.accent, fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
                            }
                            Spacer(Modifier.weight(1f))
                            GhostButton(if (busyId == strOf(t, "id")) "取消中…" else "取消", enabled = busyId.isEmpty()) {
                                // Stops a second tap that lands before recomposition applies
                                // enabled = false.
                                if (busyId.isNotEmpty()) return@GhostButton
                                busyId = strOf(t, "id")
                                scope.launch {
                                    // The cancel result is ignored: busyId is cleared and the list
                                    // fetched again whether the cancel succeeded or failed. The
                                    // call uses proposalId, while the row is keyed by id.
                                    container.stafd.cancelRecurring(strOf(t, "proposalId"))
                                    busyId = ""
                                    // loading stays false here, so the old list stays on screen
                                    // until the new fetch replaces it.
                                    reload() // 取消后重拉
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

package com.veldetec.baton.ui.tasks

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.veldetec.baton.AppContainer
import com.veldetec.baton.ui.Lc
import com.veldetec.baton.ui.app.AgentSessionRef
import com.veldetec.baton.ui.theme.StudioColors
import kotlinx.coroutines.CoroutineScope

/** Collapsible card listing the files produced in this session; tapping an entry opens it. */
@Composable
private fun LazyItemScope.agentSessionItem(
    artifacts: MutableState<List<Pair<String, String>>>,
    scope: CoroutineScope,
    container: AppContainer,
    ref: AgentSessionRef,
    ctx: Context,
    artifactsExpanded: MutableState<Boolean>,
    artifactsNote: MutableState<String>,
    artifactOpening: MutableState<String>,
    openArtifact: (String) -> Unit,
) {
            Column {
                // The whole header row toggles expansion, not just the chevron.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { artifactsExpanded.value = !artifactsExpanded.value },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        imageVector = if (artifactsExpanded.value) Lc.chevronUp else Lc.chevronDown,
                        contentDescription = null,
                        modifier = Modifier.size(14.dp),
                        tint = StudioColors.muted,
                    )
                    Spacer(Modifier.width(8.dp))
                    // The count comes from the current list size, so it stays correct while
                    // collapsed and reads zero on an empty list.
                    Text(
                        "小元生成了 ${artifacts.value.size} 个文件",
                        color = Color(0xFF374151), fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                    )
                }
                if (artifactsExpanded.value) {
                    // An error note is shown only when expanded and non-empty; an empty string
                    // means there is nothing to report.
                    if (artifactsNote.value.isNotEmpty()) {
                        Spacer(Modifier.size(6.dp))
                        Text(artifactsNote.value, color = Color(0xFFB91C1C), fontSize = 12.sp)
                    }
                    Spacer(Modifier.size(8.dp))
                    // The click handler is remembered per entry, keyed on the pair and its
                    // context, so it is rebuilt only when one of those changes.
                    artifacts.value.forEach { pair ->
                        val openHandler = remember(scope, container, ref, ctx, pair) {
                            { openArtifact(pair.first) }
                        }
                        // While any path is opening, every entry's click is disabled, so only one
                        // open runs at a time and repeated taps are ignored until artifactOpening
                        // is cleared back to empty.
                        Surface(
                            modifier = Modifier.fillMaxWidth().padding(bottom = 6.dp).clickable(enabled = artifactOpening.value.isEmpty(), onClick = openHandler),
                            shape = RoundedCornerShape(10.dp),
                            color = Color.White,
                            border = androidx.compose.foundation.BorderStroke(1.dp, Color(0xFFECEEF1)),
                        ) {
                            Row(
                                modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Text(artiIconOf(pair.first), fontSize = 15.sp)
                                Spacer(Modifier.size(8.dp))
                                Text(
                                    basenameOf(pair.first),
                                    color = Color(0xFF1F2937), fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                                    overflow = TextOverflow.Ellipsis, maxLines = 1,
                                )
                                Spacer(Modifier.size(8.dp))
                                // Unweighted siblings are measured first, so the full path gets
                                // the leftover width and is ellipsized, which keeps the trailing
                                // status label visible.
                                Text(
                                    pair.first,
                                    modifier = Modifier.weight(1f),
                                    color = Color(0xFF9CA3AF), fontSize = 11.sp,
                                    overflow = TextOverflow.Ellipsis, maxLines = 1,
                                )
                                // artifactOpening holds the path being opened; only the entry
                                // whose path matches shows the in-progress label, all others keep
                                // the tap prompt.
                                Text(
                                    if (artifactOpening.value == pair.first) "打开中…" else "点开看",
                                    color = Color(0xFF15803D), fontSize = 11.sp,
                                )
                            }
                        }
                    }
                }
            }
}

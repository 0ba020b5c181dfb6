/*
 * Turns an already computed digest and its verdict lists into lazy list rows, by calling item on a
 * LazyListScope that the caller passes in from its own list builder. The parameters are plain data
 * (the digest and its grouped verdicts), shared Compose state holders and callbacks. This builder
 * only decides which rows exist and in what order, while the section composables read and change
 * the states. The same expandedFaces, expandedGroups and expandedAll holders go to several
 * sections, so those rows share one set of open or closed flags rather than each row keeping its
 * own.
 */
package com.veldetec.baton.ui.feed

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.veldetec.baton.AppContainer
import com.veldetec.baton.core.cloud.CloudDigest
import com.veldetec.baton.core.cloud.StockVerdict
import com.veldetec.baton.core.fmt.relativeMinutesAgo
import com.veldetec.baton.ui.components.BleedSection
import com.veldetec.baton.ui.components.InsetDivider
import com.veldetec.baton.ui.components.SectionBand
import com.veldetec.baton.ui.components.StudioLayout
import com.veldetec.baton.ui.theme.StudioColors
import kotlinx.coroutines.CoroutineScope

// Builds the lazy list items of the digest tab: error, loading, head, overview, stocks,
// faces, groups, muted, dropped, footer, past digests and the empty state.
private fun DigestLazyListContent(
    digest: CloudDigest?,
    headVerdicts: List<StockVerdict>,
    headLabel: String,
    isHeadFeatured: Boolean,
    topVerdicts: List<StockVerdict>,
    faceGroups: List<Triple<String, String, List<StockVerdict>>>,
    allGroups: List<Triple<String, String, List<StockVerdict>>>,
    mutedVerdicts: List<StockVerdict>,
    droppedVerdicts: List<StockVerdict>,
    pastDigests: List<CloudDigest>,
    sheetState: androidx.compose.runtime.State<Boolean>,
    scope: CoroutineScope,
    container: AppContainer,
    context: Context,
    selectedIndex: Int,
    stockVerdictsState: androidx.compose.runtime.State<List<StockVerdict>>,
    headExpanded: androidx.compose.runtime.State<Boolean>,
    headSelected: androidx.compose.runtime.State<Boolean>,
    expandedFaces: androidx.compose.runtime.State<Boolean>,
    expandedGroups: androidx.compose.runtime.State<Boolean>,
    expandedAll: androidx.compose.runtime.MutableState<Boolean>,
    groupsOpen: androidx.compose.runtime.State<Boolean>,
    groupFilter: androidx.compose.runtime.State<Boolean>,
    stockFilter: androidx.compose.runtime.State<Boolean>,
    mutedOpen: androidx.compose.runtime.State<Boolean>,
    droppedOpen: androidx.compose.runtime.State<Boolean>,
    loading: androidx.compose.runtime.State<Boolean>,
    loaded: androidx.compose.runtime.State<Boolean>,
    error: androidx.compose.runtime.State<String>,
    onVerdictClick: (StockVerdict) -> Unit,
    onDigestOpen: (CloudDigest) -> Unit,
    onEmptyAction: () -> Unit,
    listScope: LazyListScope,
) {
    // The error row sits outside the when below, so it can appear above the spinner, the digest
    // rows or the empty row alike. errorText is called once here to decide whether the row exists
    // and again inside the row to supply the text.
    if (errorText(error).isNotEmpty()) {
        listScope.item(key = "err") {
            BleedSection(color = StudioColors.warnSoft) {
                Text(
                    errorText(error),
                    color = StudioColors.warn,
                    fontSize = 13.sp, lineHeight = 20.sp,
                    modifier = Modifier.fillMaxWidth().padding(horizontal = StudioLayout.gutter, vertical = 12.dp),
                )
            }
        }
    }
    when {
        // Branch order sets precedence. The spinner shows only while loading and while the loaded
        // state is not an empty result. Otherwise a non-null digest gets its sections, and the
        // empty row appears only when there is no digest. For example, if loading is true and a
        // digest is already present, only the spinner is shown.
        isLoading(loading) && !isEmptyResult(loaded) -> listScope.item(key = "loading") {
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 24.dp),
                horizontalArrangement = Arrangement.Center,
            ) {
                CircularProgressIndicator(color = StudioColors.ink, strokeWidth = 2.dp, modifier = Modifier.size(24.dp))
            }
        }
        // Each row key is a fixed string or a prefix plus a group id, which lets the lazy list
        // keep row state and scroll position across rebuilds. Lazy list keys must be unique, so a
        // repeated gid within faceGroups or within allGroups would be rejected as a duplicate key.
        digest != null -> {
            // 头部
            listScope.item(key = "head") {
                BleedSection {
                    headSection(headVerdicts, headLabel, digest, isHeadFeatured, scope, headExpanded, headSelected)
                }
            }
            // 今日综述
            if (digest.overview.isNotEmpty()) listScope.item(key = "overview") {
                BleedSection(color = StudioColors.overview) {
                    Text(digest.overview, color = StudioColors.ink, fontSize = 14.sp, lineHeight = 25.sp,
                        modifier = Modifier.padding(horizontal = StudioLayout.gutter, vertical = 14.dp))
                }
            }
            // 变化
            if (stockVerdictsState.value.isNotEmpty()) listScope.item(key = "stocks") {
                Column(modifier = Modifier.fillMaxWidth()) {
                    SectionBand("变化", top = 16.dp, bottom = 8.dp, color = StudioColors.ink, fontSize = 13)
                    BleedSection {
                        stocksSection(selectedIndex, stockVerdictsState, scope, sheetState, onVerdictClick, container, stockFilter)
                    }
                }
            }
            // 本期最值得看
            if (topVerdicts.isNotEmpty()) listScope.item(key = "top") {
                Column(modifier = Modifier.fillMaxWidth()) {
                    // When the stocks row is absent, this row takes over the 变化 band with the
                    // stocks spacing (16/8 dp, ink colour), so that header still leads the list.
                    // Otherwise it gets its own 本期最值得看 band at 14/7 dp.
                    if (stockVerdictsState.value.isEmpty()) SectionBand("变化", top = 16.dp, bottom = 8.dp, color = StudioColors.ink, fontSize = 13) else SectionBand("本期最值得看", top = 14.dp, bottom = 7.dp, fontSize = 13)
                    BleedSection {
                        topSection(topVerdicts, scope, sheetState, container, onDigestOpen, context, expandedFaces, expandedGroups, expandedAll)
                    }
                }
            }
            // 面向你的栏目
            if (faceGroups.isNotEmpty()) listScope.item(key = "face-head") {
                SectionBand("面向你的栏目", top = 14.dp, bottom = 7.dp, fontSize = 13)
            }
            // Each triple is destructured as id, display name and verdicts, and idx is the
            // position within faceGroups that is handed to faceSection. With gids "a" and "b",
            // this adds the rows face-head, facea and faceb.
            faceGroups.forEachIndexed { idx, (gid, gname, items) ->
                listScope.item(key = "face$gid") {
                    BleedSection {
                        faceSection(idx, gname, items, scope, sheetState, container, onDigestOpen, context, expandedFaces, expandedGroups, expandedAll)
                    }
                }
            }
            // 全部栏目
            if (allGroups.isNotEmpty()) {
                listScope.item(key = "all-head") {
                    SectionBand("全部栏目", top = 14.dp, bottom = 7.dp, fontSize = 13)
                }
                // This follows the same pattern as the face groups but uses the grp prefix, so a
                // group id present in both lists does not clash with its face row. Here idx counts
                // from zero again, within allGroups.
                allGroups.forEachIndexed { idx, (gid, gname, items) ->
                    listScope.item(key = "grp$gid") {
                        BleedSection {
                            groupSection(idx, items, gname, groupsOpen, groupFilter, expandedFaces, scope, sheetState, container, onDigestOpen, context, expandedGroups, expandedAll)
                        }
                    }
                }
            }
            // 启但静音
            if (mutedVerdicts.isNotEmpty()) listScope.item(key = "muted") {
                BleedSection { mutedSection(mutedVerdicts, mutedOpen, expandedGroups, scope) }
            }
            // 本期未出
            if (droppedVerdicts.isNotEmpty()) listScope.item(key = "dropped") {
                BleedSection { droppedSection(droppedVerdicts, droppedOpen, context, expandedGroups, scope) }
            }
            // 生成时间
            if (digest.generated_at.isNotEmpty()) {
                listScope.item(key = "foot") {
                    BleedSection {
                        Text("生成于 " + relativeMinutesAgo(digest.generated_at),
                            color = StudioColors.muted, fontSize = 13.sp,
                            modifier = Modifier.fillMaxWidth().padding(start = StudioLayout.gutter, top = 12.dp, end = StudioLayout.gutter, bottom = 14.dp))
                    }
                }
            }
        }
        // This branch is reached only when the spinner is not shown and digest is null. If
        // isEmptyResult(loaded) is also false, no row is added beyond a possible error row.
        isEmptyResult(loaded) -> listScope.item(key = "empty") {
            BleedSection {
                emptySection(onEmptyAction, sheetState)
            }
        }
    }
}

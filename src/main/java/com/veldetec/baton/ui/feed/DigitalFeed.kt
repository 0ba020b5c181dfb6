/*
 * Shows a catalog of digital SKUs fetched through CloudClient, one tappable row per SKU, and opens
 * a price card for the row the user taps. DigitalFeedPanel keeps all state in remembered Compose
 * state: the SKU list, a loading flag, error text, the selected SKU and its quote. A tap stores
 * the selection, clears the quote, and starts a worker thread that fills the quote in. Once the
 * quote arrives, the selected row draws it through digitalCardRows and adds a pill that passes a
 * prompt string to onAsk.
 */
package com.veldetec.baton.ui.feed

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.veldetec.baton.core.cloud.CloudClient
import com.veldetec.baton.core.cloud.DigitalPriceQuote
import com.veldetec.baton.core.cloud.DigitalSku
import com.veldetec.baton.core.cloud.fetchDigitalCard
import com.veldetec.baton.core.cloud.fetchDigitalSkus
import com.veldetec.baton.ui.components.InsetDivider
import com.veldetec.baton.ui.components.StudioLayout
import com.veldetec.baton.ui.theme.StudioColors

import kotlinx.coroutines.runBlocking

@Composable
fun DigitalFeedPanel(cloud: CloudClient, onAsk: (String) -> Unit) {
    // An empty list means nothing has loaded yet; the effect below checks this together with
    // loading before it fetches.
    var skus by remember { mutableStateOf<List<DigitalSku>>(emptyList()) }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    var selected by remember { mutableStateOf<DigitalSku?>(null) }
    var quote by remember { mutableStateOf<DigitalPriceQuote?>(null) }

    // Keyed on Unit, so it runs once when the panel enters composition; the guard skips the fetch
    // if a list is already present or a load is underway.
    LaunchedEffect(Unit) {
        if (skus.isNotEmpty() || loading) return@LaunchedEffect
        loading = true; error = ""
        // On failure the exception message is shown, or a fixed fallback when the message is null;
        // finally clears loading in both outcomes.
        try { skus = cloud.fetchDigitalSkus() } catch (e: Exception) { error = e.message ?: "数码标品没拉下来" }
        finally { loading = false }
    }

    Column(Modifier.fillMaxWidth().background(StudioColors.card)) {
        Column(Modifier.fillMaxWidth().padding(horizontal = StudioLayout.gutter)) {
            Spacer(Modifier.height(14.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("数码比价", color = StudioColors.ink, fontSize = 18.sp)
                Spacer(Modifier.width(8.dp))
                Text("标品 · 四维口径", color = StudioColors.muted, fontSize = 12.sp)
            }
            Text(
                "国补价 / 平台到手价 / 跨平台最低 / 田忌推荐，一款一卡。",
                modifier = Modifier.fillMaxWidth().padding(top = 4.dp, bottom = 10.dp),
                color = StudioColors.muted, fontSize = 13.sp)
            // Error and loading lines are independent, so both can show at the same time.
            if (error.isNotEmpty()) Text(error, color = StudioColors.bad, fontSize = 13.sp)
            if (loading) Text("标品目录加载中…", color = StudioColors.muted, fontSize = 13.sp)
        }
        // Every SKU is composed at once inside a plain Column rather than a lazy list, each
        // preceded by its own divider.
        skus.forEach { sku ->
            Column(Modifier.fillMaxWidth().background(StudioColors.card)) {
                InsetDivider()
                Column(
                    Modifier.fillMaxWidth()
                        .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {
                            // Clearing the quote first makes the newly selected row show its
                            // pending text until the new card arrives.
                            selected = sku; quote = null
                            // The card is fetched on a worker thread, blocking it until the call returns
                            Thread {
                                try {
                                    val card = runBlocking { cloud.fetchDigitalCard(sku.skuKey)?.card }
                                    // The selection check drops stale results: if the user taps
                                    // SKU A and then SKU B, a card for A that finishes later is
                                    // discarded because selected now holds B. A null card leaves
                                    // quote null, so the pending text stays.
                                    if (selected?.skuKey == sku.skuKey) quote = card
                                } catch (e: Exception) { error = e.message ?: "比价卡没拉下来" }
                            }.start()
                        }
                        .padding(horizontal = StudioLayout.gutter, vertical = StudioLayout.rowV)
                ) {
                    Text(sku.title, color = StudioColors.ink, fontSize = 15.sp)
                    Text(
                        "${sku.brand} · 最低到手 ¥${sku.bestNet} · ${sku.platform} · ${sku.offers} 挂单",
                        color = StudioColors.muted, fontSize = 12.sp)
                    // Only the row whose skuKey matches the selection expands, so rows are matched
                    // by key, not by object identity.
                    if (selected?.skuKey == sku.skuKey) {
                        val picked = quote
                        if (picked == null) {
                            Text("比价卡生成中…", color = StudioColors.muted, fontSize = 13.sp)
                        } else {
                            Spacer(Modifier.height(8.dp))
                            digitalCardRows(picked)
                            Spacer(Modifier.height(10.dp))
                            // The prompt joins the quote's title and recommended text, and is
                            // built only when a quote is present.
                            val ask = "帮我比价 ${picked.title}：${picked.recommended}"
                            Box(Modifier.clip(RoundedCornerShape(99.dp)).background(StudioColors.accent).clickable { onAsk(ask) }
                                .padding(horizontal = 14.dp, vertical = 6.dp)) {
                                Text("交给小元", color = StudioColors.card, fontSize = 13.sp)
                            }
                        }
                    }
                }
            }
        }
        Spacer(Modifier.height(16.dp))
    }
}

@Composable
private fun digitalCardRows(quote: DigitalPriceQuote) {
    // The subsidized price shows only when it is above zero; otherwise a no-subsidy label appears.
    // The cross-platform lowest is the minimum netPrice over the offers, falling back to bestNet
    // when there are none; for example, offers netting 4999 and 4899 give ¥4899.
    val rows = listOf(
        "国补价" to (if (quote.bestSubsidized > 0) "¥${quote.bestSubsidized}" else "该品类无国补"),
        "平台到手价" to "¥${quote.bestNet}",
        "跨平台最低" to (quote.offers.minOfOrNull { it.netPrice() } ?: quote.bestNet).let { "¥$it" },
        "田忌推荐" to quote.recommended,
    )
    rows.forEach { (k, v) ->
        Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.Top) {
            // A fixed 88dp label width lines the values up in one column.
            Text(k, color = StudioColors.muted, fontSize = 13.sp, modifier = Modifier.width(88.dp))
            Text(v, color = StudioColors.ink, fontSize = 13.sp)
        }
    }
}

package com.veldetec.baton.ui.chat

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.sp
import com.veldetec.baton.core.staffd.InboxTag
import com.veldetec.baton.ui.theme.StudioColors

// Inbox filter chip: shows the current tag and offers a menu to clear the filter.
@Composable
private fun InboxChip(tag: InboxTag?, onSelect: (InboxTag?) -> Unit) {
    // Saved state keeps the menu open across activity recreation.
    var open by rememberSaveable { mutableStateOf(false) }
    Box(contentAlignment = Alignment.TopStart) {
        TextButton(onClick = { open = true }) {
            // A null tag means no filter and shows the fixed inbox label.
            Text(tag?.name ?: "收件箱", color = StudioColors.muted, fontSize = 12.sp)
        }
        // The menu is composed only while open, so expanded stays true and dismissing removes it.
        if (open) {
            DropdownMenu(expanded = true, onDismissRequest = { open = false }) {
                // Selecting null clears the filter before the menu closes.
                DropdownMenuItem(
                    text = { Text("收件箱（全部）", fontSize = 11.sp) },
                    onClick = { onSelect(null); open = false },
                )
            }
        }
    }
}

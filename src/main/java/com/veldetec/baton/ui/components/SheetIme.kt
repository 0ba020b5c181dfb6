/*
 * Closes the soft keyboard before a bottom sheet opens. Focus is cleared, then imeShown polls the
 * window insets every 16 ms for up to 600 ms before open runs.
 */
package com.veldetec.baton.ui.components

import android.view.View
import androidx.compose.ui.focus.FocusManager
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

private fun imeShown(view: View): Boolean =
    ViewCompat.getRootWindowInsets(view)?.isVisible(WindowInsetsCompat.Type.ime()) == true

/**
 * 打开底部面板前先收起键盘：清掉焦点，键盘在时等它退场（最多 600ms）再调 [open]，
 * 免得面板跟着键盘一起跳。键盘本就不在时立即打开。
 */
fun openSheetShuttingIme(view: View, focusManager: FocusManager, scope: CoroutineScope, open: () -> Unit) {
    // Visibility is read before clearFocus, because clearing focus starts hiding the keyboard.
    val shown = imeShown(view)
    focusManager.clearFocus()
    if (!shown) { open(); return }
    scope.launch {
        // When the timeout expires this returns null, and open still runs.
        withTimeoutOrNull(600) { while (imeShown(view)) delay(16) }
        open()
    }
}

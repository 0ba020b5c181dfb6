package com.veldetec.baton.ui.mine

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import com.veldetec.baton.ui.components.StudioTextField

// Numeric time input: keeps up to four digits and inserts a colon after the first two.
@Composable
private fun TimeField(v: String, onChange: (String) -> Unit) {
    // Typed colons are stripped and re-added.
    val norm = remember(onChange) { { s: String ->
        val digits = s.filter { it.isDigit() }.take(4)
        // The colon appears only from the third digit: "083" becomes "08:3" and "0830" becomes
        // "08:30", while "08" stays bare.
        val formatted = if (digits.length < 3) digits else digits.substring(0,2) + ":" + digits.substring(2)
        onChange(formatted)
    } }
    StudioTextField(v, norm, Modifier.fillMaxWidth(), "08:00", keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
}

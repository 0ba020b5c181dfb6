package com.veldetec.baton.ui.tasks

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

/** puts the text into the composer and switches to edit mode */
private class SetInputAndEdit(
    private val input: MutableState<TextFieldValue>,
    private val editMode: MutableState<Boolean>,
) : (String) -> Unit {
    /**
     * editMode is set after the text, on every call, even when already true.
     */
    override fun invoke(s: String) { setInputEnd(input, s); editMode.value = true }
}

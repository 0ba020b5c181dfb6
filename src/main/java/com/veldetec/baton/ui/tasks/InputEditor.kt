package com.veldetec.baton.ui.tasks

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

// Pre-fills the input box for editing and turns on edit mode.
class InputEditor(
    private val input: MutableState<TextFieldValue>,
    private val editMode: MutableState<Boolean>
) : (String) -> Unit {
    override fun invoke(it: String) {
        // The input is filled before edit mode turns on, so edit mode starts with the given text.
        setInputEnd(input, it)
        setEditMode(editMode, true)
    }
}

package com.veldetec.baton.ui.tasks

// A rendered conversation entry.
internal sealed interface UiEntry

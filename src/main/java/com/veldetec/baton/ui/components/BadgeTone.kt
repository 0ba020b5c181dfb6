package com.veldetec.baton.ui.components

/** [Badge] 的语义色调 */
enum class BadgeTone { Dim, Ok, Warn, Accent, Amber }

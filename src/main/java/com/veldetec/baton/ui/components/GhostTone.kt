package com.veldetec.baton.ui.components

// 按钮的语义色调。
enum class GhostTone { Plain, Active, Good, Bad, Danger }

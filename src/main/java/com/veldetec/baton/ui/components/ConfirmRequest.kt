package com.veldetec.baton.ui.components

/**
 * 确认对话框的参数。
 */
data class ConfirmRequest(
    val title: String,
    val message: String? = null,
    val confirmText: String = "确定",
    val cancelText: String = "取消",
    val danger: Boolean = false,
)

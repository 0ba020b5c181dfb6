package com.veldetec.baton.ui.detail

/** 当前正在编辑的文档。 */
data class EditState(val name: String, val text: String, val encoding: String, val mtime: Long)

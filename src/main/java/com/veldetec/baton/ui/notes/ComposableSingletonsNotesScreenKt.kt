/*
 * Holds two lazy-list item lambdas that both render NotesEmptyBox: one with a title and hint, one
 * with only a title.
 */
package com.veldetec.baton.ui.notes

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal object ComposableSingletonsNotesScreenKt {
    val `emptyNotesItem`: @Composable LazyItemScope.() -> Unit = {
        NotesEmptyBox("还没有笔记", "点右上角的 ＋ 新建一条。待办、想法、账号备忘——想到什么记什么，写完自动保存，登录着小元的每台设备都能看。")
    }

    /**
     * Passing null leaves this item with no second line.
     */
    val `trashLoadingItem`: @Composable LazyItemScope.() -> Unit = {
        NotesEmptyBox("回收站拉取中…", null)
    }
}

/*
 * Suspends on a danger-styled confirm dialog, and only a confirmed answer deletes the session by
 * its id.
 */
package com.veldetec.baton.ui.chat

import com.veldetec.baton.data.ChatRepository
import com.veldetec.baton.ui.components.Confirm

/** 删会话前再问一次；文案带会话目标的前 24 个字，没有目标时用占位文字。 */
suspend fun confirmDeleteSession(meta: ChatRepository.SessionMeta, chat: ChatRepository) {
    // The placeholder is applied before take(24), so both texts are capped alike.
    val snippet = meta.goal.ifEmpty { "（没留第一句）" }.take(24)
    if (Confirm.appConfirm(
            "删除这场会话？",
            "「$snippet」删了就找不回来了。",
            confirmText = "删除",
            danger = true
        )
    ) chat.deleteSessionConfirmed(meta.id)
}

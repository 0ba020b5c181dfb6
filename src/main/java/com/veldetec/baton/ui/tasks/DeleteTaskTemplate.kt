/*
 * Confirms deleting a task template, deletes it under the current cloud user's id, then reloads
 * the template list into tpls.
 */
package com.veldetec.baton.ui.tasks

import androidx.compose.runtime.MutableState

import com.veldetec.baton.AppContainer
import com.veldetec.baton.core.tasks.TaskTpl
import com.veldetec.baton.ui.components.Confirm

internal suspend fun deleteTaskTemplate(
    t: TaskTpl,
    c: AppContainer,
    tpls: MutableState<List<TaskTpl>>,
) {
    val okDel = Confirm.appConfirm(
        title = "删除模板「${t.name}」？",
        message = "只删模板，项目和小元干过的活不受影响。",
        confirmText = "删除",
        danger = true,
    )
    if (!okDel) return
    // This call is not wrapped, so an exception here skips the reload.
    c.taskTpl.delete(c.cloud.currentUserId(), t.id)
    reloadTpls(c, tpls)
}

package com.veldetec.baton

/**
 * 任务通知的 deeplink 参数名。
 *
 * 通知 intent extra 的构造与解析（MainActivity.handleDeepLink）共用这套键名常量。
 */
object TaskNotifyExtra {
    /**
     * These values are keys inside notifications already posted. Renaming them breaks those links.
     */
    const val LINK = "deeplink"
    const val ATTENTION = "attention"
    const val AGENT = "agent_session"
    const val SID = "sid"
    const val PID = "project_id"
    const val PN = "project_name"
    const val PATH = "path"
}

package com.veldetec.baton.core.staffd

/** 会话挂载的项目（inbox）：id + 名称。 */
data class InboxTag(val id: String, val name: String)

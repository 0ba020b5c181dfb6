package com.veldetec.baton.core.tasks

import kotlinx.serialization.Serializable

// 验收 follow-up 状态。
//   criteria 验收标准原文
//   launchedAt 开跑时间 / acceptedAt 验收时间(0=未)/ accSeq 自增序号
//   elapsedSec 累计秒
@Serializable
data class TaskAcc(
    val criteria: String = "",
    val launchedAt: Long = 0,
    val acceptedAt: Long = 0,
    val accSeq: Long = 0,
    val elapsedSec: Long = 0,
    // 验收 follow-up 命中的范本 id / uid
    val tplId: String = "",
    val tplUid: String = "",
)

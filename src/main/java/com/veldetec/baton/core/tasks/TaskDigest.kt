package com.veldetec.baton.core.tasks

// 任务摘要分桶。
//   running 进行中(created/executing)/ review 待复核(有改动已 done、今日、pending)
//   change  变更(失败/未收敛,未清除)
// 「今日」按 updatedAtSec >= dayStartSec 判定。
object TaskDigest {
    // 3 桶:RUNNING 进行中 / REVIEW 待复核 / CHANGE 变更(失败/未收敛)。
    // updatedAtSec=epoch 秒,woStatus="" 无 WO。
    const val RUNNING = "running"
    const val REVIEW = "review"
    const val CHANGE = "change"

    fun bucket(
        state: String, conclusive: Boolean?, tools: Long?, updatedAtSec: Long,
        woStatus: String, clearedAt: Long, localAcceptedAt: Long, dayStartSec: Long,
    ): String? = when {
        state == "created" || state == "executing" -> RUNNING
        // done + 改动 + 今日 + pending → 待复核
        state == "done" && conclusive != false ->
            if ((tools ?: 0) > 0 && updatedAtSec >= dayStartSec && accPending(woStatus, localAcceptedAt)) REVIEW else null
        // 变更 = 失败 / 未收敛(且未被用户清除)
        state == "failed" || (state == "done" && conclusive == false) ->
            if (isCleared(clearedAt, updatedAtSec)) null else CHANGE
        else -> null
    }

    /**
     * Pending unless the WO is accepted. With no WO (empty status), a positive local acceptance
     * time ends pending.
     */
    fun accPending(woStatus: String, localAcceptedAt: Long): Boolean =
        woStatus != "accepted" && (woStatus.isNotEmpty() || localAcceptedAt <= 0)

    /**
     * clearedAt is in milliseconds and updatedAtSec in seconds. For example, updatedAtSec 1000
     * needs clearedAt >= 1000000, so any later update makes the card show again.
     */
    fun isCleared(clearedAt: Long, updatedAtSec: Long): Boolean =
        clearedAt > 0 && clearedAt >= updatedAtSec * 1000

    // 当地「今日」起点(epoch 秒)。
    fun dayStartSec(): Long {
        // Midnight in the device's default time zone.
        val d = java.util.Calendar.getInstance().apply {
            set(java.util.Calendar.HOUR_OF_DAY, 0); set(java.util.Calendar.MINUTE, 0)
            set(java.util.Calendar.SECOND, 0); set(java.util.Calendar.MILLISECOND, 0)
        }
        return d.timeInMillis / 1000
    }
}

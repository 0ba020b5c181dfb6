package com.veldetec.baton.data

import java.time.LocalDate
import java.time.ZoneId
import kotlinx.serialization.Serializable

class ChatRepository(
    private val gemini: GeminiClient,
    private val messages: ChatMessageDao,
    private val artifacts: ChatArtifactDao,
) {
    // ── Session aggregation ────────────────────────────────────────────────────

    suspend fun listSessions(limit: Int = 50): List<SessionListItem> =
        sessionListFromSummaries(
            messages.searchSummaries(query = "", limit = limit).map { row ->
                SessionSummaryRow(
                    id = row.sessionId,
                    title = row.title,
                    firstCreateTime = row.firstCreateTime,
                    lastCreateTime = row.lastCreateTime,
                )
            },
        )

    // ── Session restore ────────────────────────────────────────────────────────

    suspend fun messagesForSession(sessionId: String): List<ChatMessageEntity> =
        messages.messagesForSession(sessionId)

    companion object {
        /**
         * epoch 초 시각을 세션 그룹 버킷으로 분류. 순수 함수.
         * 0 = 오늘, 1 = 최근 6일(어제 포함), 2 = 그 이전.
         * 입력 [sec]은 epoch **초**(그래서 *1000).
         */
        fun sessionGroup(sec: Long): Int {
            val ms = sec * 1000L
            val zone = ZoneId.systemDefault()
            // Midnight is taken in the device's default zone, so the same timestamp can move
            // buckets as the date or zone changes.
            val startOfToday = LocalDate.now().atStartOfDay(zone).toInstant().toEpochMilli()
            // Offset is 6 × 86,400,000 = 518,400,000 ms, so anything from midnight six days ago
            // through yesterday falls in bucket 1.
            val startOf7daysAgo = startOfToday - 6 * 24 * 60 * 60 * 1000L  // 6일 전 자정부터 = 최근 7일(오늘 포함)
            return when {
                // Only lower bounds are checked, so timestamps later than now also land in bucket
                // 0.
                ms >= startOfToday  -> 0   // 오늘
                ms >= startOf7daysAgo -> 1 // 최근 7일
                else -> 2                   // 그 이전
            }
        }
    }
}

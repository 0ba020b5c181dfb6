package com.veldetec.baton.core.staffd

import kotlinx.serialization.Serializable

/**
 * staffd 채팅 대화 메시지 한 항목.
 *
 * `role` 은 발신자, `text` 가 발화 본문, `ts` 는 발화 시각, `image` 는 이미지 경로(또는 null).
 * 모든 필드에 기본값이 있어 응답에 빠져 있어도 역직렬화된다.
 */
@Serializable
data class ChatMessage(val role: String = "", val text: String = "", val ts: Long = 0, val image: String? = null)

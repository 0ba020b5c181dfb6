package com.veldetec.baton.core.cloud

import kotlinx.serialization.Serializable

/** 구독 목록 역직렬화 래퍼. */
@Serializable
internal data class SubsData(val subscriptions: List<CloudSubscription> = emptyList())

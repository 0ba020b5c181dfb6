package com.veldetec.baton.data

import com.veldetec.baton.core.cloud.CloudSubscription

/** 拉订阅列表。 */
suspend fun ChatRepository.loadSubscriptions(): List<CloudSubscription> = cloud.listSubscriptions()

package com.veldetec.baton.data

import com.veldetec.baton.core.cloud.CloudWatch

/** 拉文件看护列表(失败返空)。 */
suspend fun ChatRepository.loadWatches(): List<CloudWatch> = runCatching { cloud.listWatches() }.getOrDefault(emptyList())

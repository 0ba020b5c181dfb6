package com.veldetec.baton.data

import com.veldetec.baton.core.cloud.CloudDigest

/** 拉归档摘要(digest + archives)。 */
suspend fun ChatRepository.loadArchives(): Pair<CloudDigest?, List<CloudDigest>> = cloud.listArchives()

/*
 * Removes a memory by passing its id to the cloud client's delete call.
 */
package com.veldetec.baton.ui.detail

import com.veldetec.baton.core.cloud.YuanMemory

/** 删一条记忆。 */
internal suspend fun deleteMemory(client: com.veldetec.baton.core.cloud.CloudClient, m: YuanMemory) {
    client.deleteYuanMemory(m.id)
}

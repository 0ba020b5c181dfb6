/*
 * Builds a source detail payload from the cloud and stafd services, then hands it to Shell for
 * display.
 */
package com.veldetec.baton.ui.app

import androidx.compose.runtime.MutableState
import com.veldetec.baton.AppContainer
import com.veldetec.baton.core.cloud.CloudSubscription
import com.veldetec.baton.data.buildSourceDetail

/** 进入某信息源详情。
 *  先 onClose 再推详情，最后清除 jumping。 */
internal suspend fun openSourceSubscription(
    container: AppContainer,
    subscription: CloudSubscription,
    onClose: () -> Unit,
    jumping: MutableState<Boolean>,
) {
    // If this suspending build throws, onClose, publishing and the jumping reset are all skipped.
    val payload = buildSourceDetail(container.cloud, container.stafd, subscription)
    onClose()
    Shell.sourceDetail.value = payload
    jumping.value = false
}

/*
 * Maps one scanned name to a quote code by exact name match against the cloud search results.
 */
package com.veldetec.baton.ui.mine

import com.veldetec.baton.AppContainer
import com.veldetec.baton.core.staffd.ScannedAccount

/** 把一个识别出的标的名字解成行情代码:拿 account.name 去云端搜,只取名字完全对上的那条(别取首条)。解不到返 null。 */
internal suspend fun searchStockCode(container: AppContainer, account: ScannedAccount): String? {
    return container.cloud.searchStocks(account.name).firstOrNull { it.name == account.name }?.code
}

/*
 * Resolves every scanned name concurrently inside one coroutineScope; if any search throws, the
 * scope cancels the rest and rethrows to the caller.
 */
package com.veldetec.baton.ui.mine

import com.veldetec.baton.AppContainer
import com.veldetec.baton.core.staffd.ScanResult
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * 标的行情代码的名字对齐:每个识别出的名字并发去云端搜代码。
 * 返回与 accounts 等长的并行列表,对不上的是 null(让用户手动补)。
 */
internal suspend fun scanStockCodes(result: ScanResult, container: AppContainer): List<String?> = coroutineScope {
    result.accounts.map { account ->
        async {
            searchStockCode(container, account)
        }
    }.awaitAll()
}

package com.veldetec.baton.core.lifecycle

import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 前台恢复总开关：App 从后台回到前台时依次调用已登记的回调（首次启动不算回前台）。
 * [onResume] 返回注销函数。
 */
class ResumeHub(private val scope: CoroutineScope) {
    private val listeners = CopyOnWriteArrayList<() -> Unit>()
    @Volatile private var wentBackground = false

    fun onForegroundChanged(foreground: Boolean) {
        if (!foreground) { wentBackground = true; return }
        if (!wentBackground) return
        wentBackground = false
        scope.launch { listeners.forEach { it() } }
    }

    fun onResume(listener: () -> Unit): () -> Unit {
        listeners.add(listener)
        return { listeners.remove(listener) }
    }
}

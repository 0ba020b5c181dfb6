/*
 * Builds one shared instance of each store, client and repository per process from an app context
 * and a coroutine scope, passing earlier instances into later constructors. Because of that
 * wiring, declaration order is the dependency order. The accumulation, seen, clear and template
 * task stores all wrap the one UserStateStore, while the task queue reads only the key-value
 * store. User state is synced once 1.5 s after construction and again on every resume reported by
 * ResumeHub.
 */
package com.veldetec.baton

import android.content.Context
import com.veldetec.baton.core.cloud.CloudClient
import com.veldetec.baton.core.lifecycle.ResumeHub
import com.veldetec.baton.core.lock.AppLock
import com.veldetec.baton.core.staffd.StaffdClient
import com.veldetec.baton.core.store.KvStore
import com.veldetec.baton.core.store.SecureStore
import com.veldetec.baton.core.tasks.TaskAccStore
import com.veldetec.baton.core.tasks.TaskClearStore
import com.veldetec.baton.core.tasks.TaskQueueStore
import com.veldetec.baton.core.tasks.TaskSeenStore
import com.veldetec.baton.core.tasks.TaskTplStore
import com.veldetec.baton.core.tasks.UserStateStore
import com.veldetec.baton.core.voice.AppVoice
import com.veldetec.baton.core.voice.VoiceRecorder
import com.veldetec.baton.data.ChatRepository
import com.veldetec.baton.data.NotesRepository
import com.veldetec.baton.data.SearchBoost
import com.veldetec.baton.native_.AppUpdater
import com.veldetec.baton.native_.Camera
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// 手写 DI 容器，持有各 repository 单例。
class AppContainer(val context: Context, val scope: CoroutineScope) {
    /**
     * Property initializers run top to bottom, so each one may only use properties declared above
     * it; reordering these lines must keep that rule.
     */
    val kv = KvStore(context)
    val secure = SecureStore(context)
    val cloud = CloudClient(secure, kv, scope)
    val stafd = StaffdClient(cloud)
    val lock = AppLock(context, cloud, kv)
    val voiceOut = AppVoice(context, kv)
    val voice = VoiceRecorder(scope, voiceOut.idle)  // 录音，传入朗读的空闲状态
    val resume = ResumeHub(scope)            // 前台恢复总开关
    val notes = NotesRepository(context, cloud, scope)
    val searchBoost = SearchBoost(context, cloud, stafd, scope)
    val chat = ChatRepository(cloud, stafd, kv, searchBoost, scope)
    val updater = AppUpdater(context, kv, cloud, resume, scope)
    val camera = Camera(context)
    // 用户的"自己的数据"
    val userState = UserStateStore(kv, cloud, stafd, scope)
    val taskAcc = TaskAccStore(userState)         // 验收累计
    val taskQueue = TaskQueueStore(kv)            // 任务直发队列（纯本地）
    val taskSeen = TaskSeenStore(userState)       // 变更提示红点
    val taskClear = TaskClearStore(userState)     // 一键清空
    val taskTpl = TaskTplStore(userState)         // 自定义模板

    /**
     * This init block sits after every property, so userState and resume are already built when it
     * runs.
     */
    init {
        // 打开 App 后延迟拉一次用户数据，之后切回前台再拉。
        scope.launch { delay(1500); userState.sync() }
        // Each resume launches a separate coroutine, so the callback returns without waiting for
        // the sync.
        resume.onResume { scope.launch { userState.sync() } }
    }
}

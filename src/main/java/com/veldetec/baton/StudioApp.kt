/*
 * Creates the process-wide AppContainer in onCreate on an IO scope. The same class supplies the
 * Coil image loader and the WorkManager configuration.
 */
package com.veldetec.baton

import android.app.Application
import android.net.Uri
import androidx.work.Configuration
import coil.ImageLoader
import coil.ImageLoaderFactory
import com.veldetec.baton.core.img.DataUriFetcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

class StudioApp : Application(), ImageLoaderFactory, Configuration.Provider {
    /**
     * With a SupervisorJob, a failing child coroutine does not cancel the scope or its other
     * children; work runs on the IO dispatcher.
     */
    val appScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this, appScope)
    }

    companion object {
        /**
         * Only this class can assign it, and reading it before Application.onCreate throws
         * UninitializedPropertyAccessException.
         */
        lateinit var container: AppContainer
            private set
    }

    // Coil 默认不认 data: scheme，自定义 Fetcher 把内联 data-URI 解码后当图片画。
    override fun newImageLoader(): ImageLoader = ImageLoader.Builder(this)
        .components { add(DataUriFetcher.Factory(), Uri::class.java) }
        .build()

    // 清单不合并库的 startup 初始化器：WorkManager 在首次 getInstance 时按这里的配置初始化。
    override val workManagerConfiguration: Configuration get() = Configuration.Builder().build()
}

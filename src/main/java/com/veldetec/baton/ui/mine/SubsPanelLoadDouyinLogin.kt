/*
 * Thin suspending wrapper that delegates straight to SubsStore.loadDouyinLogin.
 */
package com.veldetec.baton.ui.mine

internal suspend fun loadDouyinLogin() {
    SubsStore.loadDouyinLogin()
}

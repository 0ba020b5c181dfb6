/*
 * Constants for pull-to-refresh; THRESHOLD sits below MAX, so a pull can pass the trigger point.
 */
package com.veldetec.baton.ui.components

/** 下拉刷新的默认参数。 */
object PullRefreshDefaults {
    /** 触发刷新的拉动距离。 */
    const val THRESHOLD = 64f
    /** 拉动上限。 */
    const val MAX = 120f
    const val RING_AT = 30f
    /** 拖拽阻尼系数。 */
    const val DAMPING = 0.55f
}

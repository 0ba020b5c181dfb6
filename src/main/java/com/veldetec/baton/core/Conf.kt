package com.veldetec.baton.core

/** 接口地址 */
object Conf {
    /** Motuo 后端地址。 */
    // 系统属性 baton.motuoUrl / baton.staffdUrl 可改指（本机运行、测试），每次现读。
    val motuoUrl: String get() = System.getProperty("baton.motuoUrl") ?: "https://api.backend.example"

    /** staffd 地址。 */
    val staffdUrl: String get() = System.getProperty("baton.staffdUrl") ?: "https://m.backend.example"

    /**
     * False only when staffdUrl is empty; a whitespace-only URL still counts as configured.
     */
    fun staffdConfigured(): Boolean = staffdUrl.isNotEmpty()
}

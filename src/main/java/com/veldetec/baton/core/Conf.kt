package com.veldetec.baton.core

/** 接口地址 */
object Conf {
    /** Motuo 后端地址。 */
    val motuoUrl: String = "https://api.backend.example"

    /** staffd 地址。 */
    val staffdUrl: String = "https://m.backend.example"

    /**
     * False only when staffdUrl is empty; a whitespace-only URL still counts as configured.
     */
    fun staffdConfigured(): Boolean = staffdUrl.isNotEmpty()
}

package com.veldetec.baton.core.fmt

/** 源包里的一个源：名称 + feed 地址。 */
data class PackSource(val name: String, val url: String)

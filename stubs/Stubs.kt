// 启动两个替身后端（motuo、staffd；测试与本地运行用，不是真服务），并把地址写进 System 属性供 core/Conf 读取。
package com.veldetec.baton.stubs

object Stubs {
    data class Urls(val motuo: String, val staffd: String)

    @Volatile private var urls: Urls? = null

    /** 起两个服务（127.0.0.1，空闲端口），设 baton.motuoUrl / baton.staffdUrl；重复调用返回同一组地址。 */
    @Synchronized
    fun start(): Urls {
        urls?.let { return it }
        val motuo = MotuoStub.start()
        val staffd = StaffdStub.start()
        System.setProperty("baton.motuoUrl", motuo)
        System.setProperty("baton.staffdUrl", staffd)
        return Urls(motuo, staffd).also { urls = it }
    }

    /** 手动运行：起服务、打印地址，一直跑到进程被结束。 */
    @JvmStatic
    fun main(args: Array<String>) {
        val u = start()
        println("motuo  ${u.motuo}")
        println("staffd ${u.staffd}")
        println("account ${Accounts.EMAIL} / ${Accounts.PASSWORD}")
        Thread.currentThread().join()
    }
}

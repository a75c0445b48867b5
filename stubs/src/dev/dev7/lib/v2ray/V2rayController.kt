// Stand-in for the V2ray library (dev.dev7.lib.v2ray): starts and stops the core, nothing else.
package dev.dev7.lib.v2ray

import android.content.Context
import dev.dev7.lib.v2ray.core.V2rayCoreExecutor

object V2rayController {
    /** The library's local SOCKS5 inbound; the app passes a share link, which names no inbound. */
    private const val SOCKS_PORT = 10808
    private var core: V2rayCoreExecutor? = null

    /** Starting again replaces the running core, as the library restarts it. */
    @JvmStatic
    @Synchronized
    fun StartV2ray(context: Context, remark: String, config: String, blockedApplications: ArrayList<String>?) {
        core?.stop()
        core = V2rayCoreExecutor(SOCKS_PORT).also { it.start() }
    }

    @JvmStatic
    @Synchronized
    fun stopV2ray(context: Context) {
        core?.stop()
        core = null
    }
}

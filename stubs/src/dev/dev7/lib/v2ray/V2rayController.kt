// Stand-in for the V2ray library (dev.dev7.lib.v2ray): starts and stops the core, nothing else.
package dev.dev7.lib.v2ray

import android.content.Context
import com.google.gson.JsonParser
import dev.dev7.lib.v2ray.core.V2rayCoreExecutor

object V2rayController {
    private var core: V2rayCoreExecutor? = null

    /**
     * [config] is the core's JSON config; the core serves its local SOCKS5 inbound. Starting again
     * replaces the running core, as the library restarts it.
     */
    @JvmStatic
    @Synchronized
    fun StartV2ray(context: Context, remark: String, config: String, blockedApplications: ArrayList<String>?) {
        val socks = JsonParser.parseString(config).asJsonObject.getAsJsonArray("inbounds")
            .map { it.asJsonObject }.first { it.get("protocol").asString == "socks" }
        core?.stop()
        core = V2rayCoreExecutor(socks.get("port").asInt).also { it.start() }
    }

    @JvmStatic
    @Synchronized
    fun stopV2ray(context: Context) {
        core?.stop()
        core = null
    }
}

// Stand-in for the V2ray library (dev.dev7.lib.v2ray): the settings the app fills in for the library's notification.
package dev.dev7.lib.v2ray.utils

object V2rayConfigs {
    @JvmField
    var currentConfig = Config()

    class Config {
        var applicationIcon: Int = 0
        var applicationName: String = ""
    }
}

package vc.uincubator.uin.utils

import java.net.URI

/**
 * The one setting for the app's outside hosts (API base, IP check, connectivity probe target).
 * The JVM system property `uin.host` (e.g. `http://127.0.0.1:8080`) points them all at that host;
 * unset, every URL keeps the code's own host.
 */
object HostSettings {
    private const val PROPERTY = "uin.host"

    fun url(default: String): String {
        val host = System.getProperty(PROPERTY)?.trimEnd('/')
        if (host.isNullOrEmpty()) return default
        val uri = URI(default)
        return host + (uri.rawPath ?: "") + (uri.rawQuery?.let { "?$it" } ?: "")
    }
}

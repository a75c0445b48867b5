package vc.uincubator.uin.vpn

import android.util.Log
import io.sentry.android.core.SentryLogcatAdapter
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URL
import vc.uincubator.uin.utils.HostSettings

/**
 * Checks that traffic really passes through the local V2ray proxies by fetching the probe page
 * through them. Blocking: call it off the main thread.
 */
object ConnectivityTester {
    private const val TAG = "ConnectivityTester"
    private val PROBE_URL = HostSettings.url("https://www.gstatic.com/generate_204")
    private const val TIMEOUT_MS = 5000

    /**
     * A GET of the probe page through the local SOCKS5 inbound (the JDK runs the SOCKS5 handshake
     * and CONNECT). True only for the probe's 204 reply.
     */
    fun testSocks5ProxyFunctionality(port: Int): Boolean =
        fetchThrough(Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", port)))

    /**
     * The VPN counts as working when the probe page comes through either local inbound, SOCKS5 or
     * HTTP proxy.
     */
    fun testVpnConnectivity(socksPort: Int, httpPort: Int): Boolean =
        testSocks5ProxyFunctionality(socksPort) ||
            fetchThrough(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", httpPort)))

    private fun fetchThrough(proxy: Proxy): Boolean {
        var connection: HttpURLConnection? = null
        return try {
            connection = URL(PROBE_URL).openConnection(proxy) as HttpURLConnection
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            connection.instanceFollowRedirects = false
            val code = connection.responseCode
            Log.d(TAG, "Probe through $proxy answered $code")
            code == HttpURLConnection.HTTP_NO_CONTENT
        } catch (e: Exception) {
            SentryLogcatAdapter.w(TAG, "Probe through $proxy failed: ${e.message}")
            false
        } finally {
            connection?.disconnect()
        }
    }
}

/*
 * Runs a local V2Ray proxy for one VLESS server and reports whether it still works. initialize
 * sets the library's notification settings once per process, using a shared flag, and copies the
 * geo data files. start parses the VLESS URL, turns it into a JSON config and hands it to
 * V2rayController. It then probes the local SOCKS port before it marks the service running and
 * launches a background monitor. The running flag, the failure counter and the last success time
 * are shared by start, stop, isRunning() and the monitor coroutine, and stop cancels the monitor,
 * stops the controller and clears that state.
 */
package vc.uincubator.uin.vpn

import android.content.Context
import android.net.VpnService
import android.util.Log
import com.google.gson.Gson
import dev.dev7.lib.v2ray.V2rayController
import dev.dev7.lib.v2ray.core.V2rayCoreExecutor
import dev.dev7.lib.v2ray.utils.V2rayConfigs
import io.sentry.android.core.SentryLogcatAdapter
import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Each instance holds its own monitor job and health state, while the library configuration flag
 * in the companion is shared by every instance.
 */
class V2rayService(
    private val context: Context,
    private val vpnService: VpnService? = null
) {
    private var executor: V2rayCoreExecutor? = null
    // Read and written from start, stop, isRunning and the monitor on different threads.
    @Volatile private var isRunning = false
    /**
     * Holds the one monitor coroutine this instance launched, so a restart or stop can cancel it.
     */
    private var connectionCheckJob: Job? = null
    /**
     * Counts probe failures that threw, in a row; a fully passed probe, a successful start or a
     * stop resets it to 0.
     */
    @Volatile private var consecutiveFailures = 0
    /**
     * Wall-clock time of the last passed probe, or 0 after stop; isRunning() skips probing while
     * less than GRACE_PERIOD has passed since it.
     */
    @Volatile private var lastSuccessfulCheck = 0L
    
    companion object {
        private const val TAG = "V2rayService"
        /**
         * Both ports are the localhost inbounds written into the generated config, and the probe
         * dials SOCKS_PORT.
         */
        private const val SOCKS_PORT = 10808
        private const val HTTP_PORT = 10809
        /**
         * Base delay of the monitor loop: each failed check doubles it up to 120000 ms, and a
         * passing check restores this value.
         */
        private const val CONNECTION_CHECK_INTERVAL = 30000L // 30 seconds
        private const val GRACE_PERIOD = 10000L // 10 seconds grace period 
        private const val MAX_CONSECUTIVE_FAILURES = 3
        
        // Static flag to ensure V2rayController is only initialized once
        private var isInitialized = false
    }
    
    /**
     * Returns true even when setting the config or copying an asset fails, because both helpers
     * catch and log their own errors; only a throw outside those catches reaches the false branch.
     */
    fun initialize(): Boolean {
        return try {
            // Only initialize V2rayController once
            if (!isInitialized) {
                initializeV2rayController()
                isInitialized = true
            }
            
            // Copy required assets to internal storage
            copyV2rayAssets()
            
            Log.d(TAG, "V2ray assets initialized")
            true
        } catch (e: Exception) {
            SentryLogcatAdapter.e(TAG, "Failed to initialize V2ray assets", e)
            false
        }
    }
    
    /**
     * Writes the notification icon and the app name into the library's shared current config
     * object, so later starts use them; a failure here is only logged as a warning.
     */
    private fun initializeV2rayController() {
        try {
            // Configure V2ray Controller (only once)
            val v2rayConfig = V2rayConfigs.currentConfig
            
            // Set application name and icon for notifications
            v2rayConfig.applicationIcon = android.R.drawable.ic_dialog_info
            v2rayConfig.applicationName = context.getString(vc.uincubator.uin.R.string.app_name)
            
            Log.d(TAG, "V2rayController configuration set")
        } catch (e: Exception) {
            SentryLogcatAdapter.w(TAG, "Could not set V2rayController configuration: ${e.message}")
        }
    }
    
    private fun copyV2rayAssets() {
        val assetManager = context.assets
        val filesDir = context.filesDir
        val assets = listOf(
            "geoip.dat", 
            "geosite.dat"
        )
        
        // The rules in the generated config refer to geoip: and geosite: lists, and these two
        // files supply them from filesDir.
        assets.forEach { assetName ->
            try {
                val file = File(filesDir, assetName)
                // An existing file is kept as it is, so each asset is copied only on the first
                // call; a failed copy is logged and the loop goes on with the next one.
                if (!file.exists()) {
                    assetManager.open(assetName).use { input ->
                        file.outputStream().use { output ->
                            input.copyTo(output)
                        }
                    }
                    Log.d(TAG, "Copied asset: $assetName")
                }
            } catch (e: Exception) {
                SentryLogcatAdapter.w(TAG, "Failed to copy asset $assetName: ${e.message}")
            }
        }
    }
    
    /**
     * Runs on the IO dispatcher and is split into two try blocks. The first parses the URL, starts
     * the core and waits 1500 ms for it to come up; the second probes the proxy and only then
     * commits the running state.
     */
    suspend fun start(vlessUrl: String): Boolean = withContext(Dispatchers.IO) {
        try {
            // Parse VLESS URL
            val vlessConfig = VlessConfig.parseVlessUrl(vlessUrl)
            // A null parse result means nothing has been started yet, so it returns false with no
            // cleanup.
            if (vlessConfig == null) {
                SentryLogcatAdapter.e(TAG, "Failed to parse VLESS URL")
                return@withContext false
            }
            
            // Generate V2ray JSON config
            val configJson = generateV2rayConfig(vlessConfig)
            
            // Start V2ray using the library, from the generated config
            V2rayController.StartV2ray(
                context,
                vlessConfig.remarks ?: "VLESS Server",
                configJson,
                null // no blocked applications
            )
            
            // Give V2ray time to start
            delay(1500)
            
        } catch (e: Exception) {
            // Failures up to this point return false without calling stopV2ray.
            SentryLogcatAdapter.e(TAG, "Failed to start V2ray", e)
            return@withContext false
        }
        
        try {
            
            // Test connectivity through the proxy (verify V2Ray is actually working); a refused
            // port fails the start at once, with no tolerance.
            val connectivityOk = performConnectivityTest(tolerateFailures = false)
            // A failed probe stops the core that was just started, so no proxy is left running
            // while isRunning stays false.
            if (!connectivityOk) {
                V2rayController.stopV2ray(context)
                return@withContext false
            }
            
            // The flag must be true before startConnectionMonitoring, because the monitor loop
            // exits at once while it is false. Setting lastSuccessfulCheck opens a GRACE_PERIOD
            // window in which isRunning() answers without probing.
            isRunning = true
            lastSuccessfulCheck = System.currentTimeMillis()
            consecutiveFailures = 0
            startConnectionMonitoring()
            Log.i(TAG, "V2ray started successfully")
            true
        } catch (e: Exception) {
            SentryLogcatAdapter.e(TAG, "Failed to start V2ray", e)
            false
        }
    }
    
    /**
     * Does nothing unless a start has succeeded. Either way it ends, cleanly or through the catch,
     * the flags are cleared, so the instance reports not running afterwards.
     */
    fun stop() {
        try {
            if (isRunning) {
                // Cancelling first keeps the monitor from probing a proxy that is being torn down.
                connectionCheckJob?.cancel()
                V2rayController.stopV2ray(context)
                
                // Ensure V2ray processes are killed
                try {
                    val killProcess = ProcessBuilder("pkill", "-f", "v2ray").start()
                    killProcess.waitFor()
                } catch (e: Exception) {
                    SentryLogcatAdapter.w(TAG, "Could not kill V2ray processes: ${e.message}")
                }
                
                isRunning = false
                consecutiveFailures = 0
                lastSuccessfulCheck = 0L
                Log.i(TAG, "V2ray stopped")
            }
        } catch (e: Exception) {
            SentryLogcatAdapter.e(TAG, "Failed to stop V2ray", e)
            isRunning = false
            consecutiveFailures = 0
            lastSuccessfulCheck = 0L
        }
    }
    
    /**
     * Answers from the grace window when it can. For example, with the last success at t, a call
     * at t+4 s returns true at once, while a call at t+12 s runs a tolerant probe. That probe
     * blocks the calling thread for up to the 3 s connect timeout plus the external test.
     */
    fun isRunning(): Boolean {
        if (!isRunning) return false
        
        // Use grace period to avoid immediate disconnection detection
        val timeSinceLastCheck = System.currentTimeMillis() - lastSuccessfulCheck
        if (timeSinceLastCheck < GRACE_PERIOD) {
            return true
        }
        
        return performConnectivityTest()
    }
    
    /**
     * A probe has two stages: a TCP connect to the local SOCKS inbound, then the external test
     * through it. When tolerateFailures is true, a thrown error returns true until the counter
     * reaches MAX_CONSECUTIVE_FAILURES; start passes false so its one probe must pass outright.
     */
    private fun performConnectivityTest(tolerateFailures: Boolean = true): Boolean {
        return try {
            // Try to connect to the proxy to see if it's accessible
            val socket = Socket()
            // Connecting only proves the local inbound is listening, not that the upstream server
            // answers, so the second stage follows.
            socket.connect(InetSocketAddress("127.0.0.1", SOCKS_PORT), 3000)
            socket.close()
            
            // Additional test: try to make a real request through SOCKS5 to validate connectivity
            val functionalTest = ConnectivityTester.testSocks5ProxyFunctionality(SOCKS_PORT)
            // ConnectivityTester is given the SOCKS port, and its false result fails the probe
            // straight away without touching the counter or the time.
            if (!functionalTest) {
                SentryLogcatAdapter.w(TAG, "Local proxy accessible but external connectivity failed")
                return false
            }
            
            // Only a probe that passes both stages updates the time and clears the counter.
            lastSuccessfulCheck = System.currentTimeMillis()
            consecutiveFailures = 0
            true
        } catch (e: Exception) {
            // Each thrown failure counts once; the first two still return true (except for the
            // probe at start), so a caller sees a lost connection only on the third one in a row
            // (counter 3). A failed external test returns false at once and leaves the counter
            // unchanged.
            consecutiveFailures++
            SentryLogcatAdapter.w(TAG, "Connectivity test failed (attempt $consecutiveFailures): ${e.message}")
            
            // Only consider connection lost after multiple consecutive failures
            if (!tolerateFailures || consecutiveFailures >= MAX_CONSECUTIVE_FAILURES) {
                // Once the counter reaches 3, later thrown failures keep returning false until a
                // pass resets it. For example, the counter goes 0→1 and returns true, →2 and
                // returns true, →3 and returns false, →4 and returns false.
                SentryLogcatAdapter.e(TAG, "Connection considered lost after $consecutiveFailures consecutive failures")
                return false
            }
            true // Still within failure tolerance
        }
    }
    
    /**
     * Cancelling any earlier job first keeps at most one monitor per instance.
     */
    private fun startConnectionMonitoring() {
        connectionCheckJob?.cancel()
        // A new scope on the IO dispatcher that is not tied to any lifecycle; the job can only end
        // through cancel or isRunning turning false.
        connectionCheckJob = CoroutineScope(Dispatchers.IO).launch {
            var checkInterval = CONNECTION_CHECK_INTERVAL
            
            // The loop reads the field, not the method, and rechecks it only after each delay and
            // probe, so a stop may take effect during a sleep through the cancel alone.
            while (isRunning) {
                delay(checkInterval)
                
                // A failed check only changes the delay; this loop neither stops the core nor
                // changes isRunning.
                val isConnected = performConnectivityTest()
                
                // For example, repeated losses give delays of 30 s, 60 s, 120 s, then 120 s again,
                // and one passing check returns the delay to 30 s.
                if (!isConnected) {
                    SentryLogcatAdapter.w(TAG, "Connection health check failed")
                    // Increase check interval after failure
                    checkInterval = minOf(checkInterval * 2, 120000L) // Max 2 minutes
                } else {
                    // Reset to normal interval after success
                    checkInterval = CONNECTION_CHECK_INTERVAL
                }
            }
        }
    }
    
    /**
     * Builds the whole V2Ray configuration as nested maps and lists and serializes them with Gson.
     * It sets up DNS, two localhost inbounds and two outbounds: "vless", built from the parsed
     * URL, and "direct", which is freedom. Routing rules then choose between those outbounds.
     * Missing URL fields fall back to defaults, such as network "tcp", security "none" and an
     * empty flow.
     */
    private fun generateV2rayConfig(vlessConfig: VlessConfig): String {
        val config = mapOf(
            "log" to mapOf(
                "loglevel" to "warning"
            ),
            "dns" to mapOf(
                "servers" to listOf(
                    mapOf(
                        "address" to "https://1.1.1.1/dns-query",
                        "domains" to listOf("geosite:telegram"),
                        "expectIPs" to listOf("geoip:telegram")
                    ),
                    "8.8.8.8",
                    "8.8.4.4", 
                    "1.1.1.1",
                    mapOf(
                        "address" to "223.5.5.5",
                        "port" to 53,
                        "domains" to listOf("geosite:cn")
                    )
                ),
                "queryStrategy" to "UseIP"
            ),
            "inbounds" to listOf(
                mapOf(
                    "port" to SOCKS_PORT,
                    "listen" to "127.0.0.1",
                    "protocol" to "socks",
                    "settings" to mapOf(
                        "auth" to "noauth",
                        "udp" to true
                    ),
                    "sniffing" to mapOf(
                        "enabled" to true,
                        "destOverride" to listOf("http", "tls", "quic")
                    )
                ),
                mapOf(
                    "port" to HTTP_PORT,
                    "listen" to "127.0.0.1",
                    "protocol" to "http",
                    "settings" to mapOf(
                        "allowTransparent" to false
                    )
                )
            ),
            "outbounds" to listOf(
                mapOf(
                    "protocol" to "vless",
                    "tag" to "vless",
                    "settings" to mapOf(
                        "vnext" to listOf(
                            mapOf(
                                "address" to vlessConfig.host,
                                "port" to vlessConfig.port,
                                "users" to listOf(
                                    mapOf(
                                        "id" to vlessConfig.uuid,
                                        "encryption" to "none",
                                        "flow" to (vlessConfig.flow ?: "")
                                    )
                                )
                            )
                        )
                    ),
                    "streamSettings" to mapOf(
                        "network" to (vlessConfig.network ?: "tcp"),
                        "security" to (vlessConfig.security ?: "none"),
                        "realitySettings" to if (vlessConfig.security == "reality") {
                            // With security "reality", serverName uses sni or, if that is missing,
                            // the host, and fingerprint defaults to "chrome". For example, host
                            // "a.example" with no sni gives serverName "a.example".
                            mapOf(
                                "serverName" to (vlessConfig.sni ?: vlessConfig.host),
                                "fingerprint" to (vlessConfig.fingerprint ?: "chrome"),
                                "publicKey" to (vlessConfig.publicKey ?: ""),
                                "shortId" to (vlessConfig.shortId ?: ""),
                                "spiderX" to ""
                            )
                        } else null,
                        "tlsSettings" to if (vlessConfig.security == "tls") {
                            // TLS keeps certificate checks on, with allowInsecure false, and takes
                            // serverName from sni or the host, as above.
                            mapOf(
                                "serverName" to (vlessConfig.sni ?: vlessConfig.host),
                                "allowInsecure" to false
                            )
                        } else null
                    )
                ),
                mapOf(
                    "protocol" to "freedom",
                    "tag" to "direct"
                )
            ),
            "routing" to mapOf(
                "domainStrategy" to "IPIfNonMatch",
                "rules" to listOf(
                    // Telegram IP ranges - through VLESS
                    mapOf(
                        "type" to "field",
                        "ip" to listOf(
                            "geoip:telegram",
                            "2001:b28:f23d::/48",
                            "2001:b28:f23f::/48", 
                            "2001:67c:4e8::/48",
                            "2001:b28:f23c::/48",
                            "2a0a:f280::/32",
                            "91.108.56.0/22",
                            "91.108.4.0/22", 
                            "91.108.8.0/22",
                            "91.108.16.0/22",
                            "91.108.12.0/22",
                            "91.108.20.0/22",
                            "149.154.160.0/20",
                            "91.105.192.0/23",
                            "185.76.151.0/24"
                        ),
                        "outboundTag" to "vless"
                    ),
                    // Telegram and TikTok domains - through VLESS
                    mapOf(
                        "type" to "field",
                        "domain" to listOf(
                            "telegram.org",
                            "t.me", 
                            "core.telegram.org",
                            "api.telegram.org",
                            "*.telegram.org",
                            "*.t.me",
                            "web.telegram.org",
                            "desktop.telegram.org",
                            "android.telegram.org",
                            "ios.telegram.org",
                            "macos.telegram.org",
                            "linux.telegram.org",
                            "windows.telegram.org",
                            "updates.telegram.org",
                            "cdn.telegram.org",
                            "media.telegram.org",
                            "translate.telegram.org",
                            "tiktok.com",
                            "*.tiktok.com",
                            "musical.ly",
                            "*.musical.ly"
                        ),
                        "outboundTag" to "vless"
                    ),
                    // Chinese domains - direct
                    mapOf(
                        "type" to "field",
                        "domain" to listOf(
                            "wechat.com",
                            "weixin.qq.com",
                            "qq.com"
                        ),
                        "outboundTag" to "direct"
                    ),
                    // Private IPs - direct
                    mapOf(
                        "type" to "field",
                        "ip" to listOf("geoip:private"),
                        "outboundTag" to "direct"
                    )
                )
            )
        )
        
        // A default Gson instance omits map entries whose value is null. As a result only the
        // settings block that matches the security type appears, and neither appears for "none".
        // V2Ray checks the routing rules in order, and traffic that matches no rule goes to the
        // first outbound, "vless".
        return Gson().toJson(config)
    }
    
    fun setCustomConfig(jsonConfig: String): Boolean {
        return try {
            // For now, just log this functionality
            Log.d(TAG, "Custom config set (not implemented yet)")
            true
        } catch (e: Exception) {
            SentryLogcatAdapter.e(TAG, "Failed to set custom config", e)
            false
        }
    }
    
    /**
     * These return the same fixed ports that the generated inbounds listen on at 127.0.0.1.
     */
    fun getHttpPort(): Int = HTTP_PORT
    fun getSocksPort(): Int = SOCKS_PORT
}

/*
 * Runs a device VPN as a foreground service driven by start intents. ACTION_CONNECT parses a VLESS
 * URL and starts V2rayService, ACTION_DISCONNECT tears it down and ACTION_CHECK_STATUS reports the
 * current state. Each state change goes out as a package-restricted broadcast and as text on one
 * shared notification. After a start, two coroutines in serviceScope run side by side: a
 * ten-second monitor that restarts V2rayService after failed checks, and a one-minute heartbeat
 * that stops the VPN after three consecutive not-connected replies from the backend. Both loops
 * watch the volatile isRunning flag, and stopVpn ends them by clearing it and cancelling the whole
 * scope.
 */
package vc.uincubator.uin.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.ProxyInfo
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.util.Log

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import vc.uincubator.uin.data.TokenManager
import vc.uincubator.uin.data.api.VpnConnectionApi
import vc.uincubator.uin.utils.DeviceUtils

class VlessVpnService : VpnService() {

    /**
     * SupervisorJob keeps one failed child (start, monitor or heartbeat) from cancelling its
     * siblings, and Dispatchers.IO lets the loops block on network calls. Once stopVpn cancels
     * this scope, any later launch on it is cancelled at once.
     */
    private val serviceScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Set only by establishVpnWithV2ray and closed by stopVpn; it stays null on the path through
     * establishVpn.
     */
    private var vpnInterface: ParcelFileDescriptor? = null
    /**
     * Replaced by a new instance in onCreate, in establishVpn and on each recovery in
     * handleV2rayTraffic; stopVpn stops whichever instance is current.
     */
    private var v2rayService: V2rayService? = null
    /**
     * Set true once V2rayService has started or is found running in onCreate, and never cleared;
     * while true, both status checks trust V2rayService.isRunning() alone.
     */
    private var useV2ray = false
    // Written on the main thread and read by the heartbeat and monitor loops on IO threads.
    @Volatile private var isRunning = false
    /**
     * establishVpn and each recovery restart pass this to V2rayService.start with !!, so
     * ACTION_CONNECT must set it before startVpn runs.
     */
    private var configUrl: String? = null
    /**
     * Sent with every heartbeat; it is null when the connect intent lacks the extra.
     */
    private var nodeId: String? = null
    private var heartbeatJob: Job? = null
    private val vpnConnectionApi: VpnConnectionApi by lazy { VpnConnectionApi() }

    /**
     * Counts failed recovery tries in handleV2rayTraffic; a passing connectivity check or a
     * successful restart resets it to 0.
     */
    private var reconnectionAttempts = 0
    /**
     * Time of the last failed recovery; because it starts at 0, the first recovery never waits for
     * the cooldown.
     */
    private var lastReconnectionTime = 0L
    private val MAX_RECONNECTION_ATTEMPTS = 3
    /**
     * Example: with checks every 10 s, a recovery that fails in the check starting at t=0 is
     * retried at the first check more than 30000 ms later, around t=40 s; the third failed try
     * stops the VPN.
     */
    private val RECONNECTION_COOLDOWN = 30000L

    companion object {
        private const val TAG = "VlessVpnService"
        /**
         * Local proxy ports handed to ConnectivityTester; HTTP_PORT is also the proxy port when
         * V2rayService is null.
         */
        private const val SOCKS_PORT = 10808
        private const val HTTP_PORT = 10809
        /**
         * Actions accepted by onStartCommand; any other action, or a null intent, does nothing.
         */
        const val ACTION_CONNECT = "vc.uincubator.uin.ACTION_CONNECT"
        const val ACTION_DISCONNECT = "vc.uincubator.uin.ACTION_DISCONNECT"
        const val ACTION_CHECK_STATUS = "vc.uincubator.uin.ACTION_CHECK_STATUS"
        const val EXTRA_CONFIG = "extra_config"
        const val EXTRA_NODE_ID = "extra_node_id"

        /**
         * Sent by sendVpnStatusBroadcast; only VPN_ERROR_ACTION is given a message, in the "error"
         * extra.
         */
        const val VPN_CONNECTED_ACTION = "vc.uincubator.uin.VPN_CONNECTED"
        const val VPN_DISCONNECTED_ACTION = "vc.uincubator.uin.VPN_DISCONNECTED"
        const val VPN_ERROR_ACTION = "vc.uincubator.uin.VPN_ERROR"

        /**
         * One ID for startForeground and every later update, so each updateNotification replaces
         * the same notification.
         */
        const val NOTIFICATION_ID = 1
        const val CHANNEL_ID = "VPN_SERVICE_CHANNEL"

        /**
         * With MAX_NOT_CONNECTED_REPLIES at 3, a session the server drops is stopped at the third
         * such reply, about two minutes after the first.
         */
        private const val HEARTBEAT_INTERVAL_MS = 60_000L
        // Tolerance for consecutive heartbeats that come back "not connected".
        private const val MAX_NOT_CONNECTED_REPLIES = 3
    }

    override fun onCreate() {
        super.onCreate()
        // The channel must exist before startForeground posts a notification on it.
        createNotificationChannel()
        v2rayService = V2rayService(this, this)

        // A fresh object starts with every field reset; if a new V2rayService already reports
        // running, isRunning and useV2ray are restored so ACTION_CHECK_STATUS reports connected
        // and a new connect is refused. The monitor and heartbeat are not relaunched here.
        if (v2rayService?.isRunning() == true) {
            isRunning = true
            useV2ray = true
            Log.d(TAG, "V2ray service already running, restoring state")
        }
    }







    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The system can call this with a null intent after a sticky restart; that matches no
        // branch and leaves the state from onCreate as it is.
        when (intent?.action) {
            ACTION_CONNECT -> {
                configUrl = intent.getStringExtra(EXTRA_CONFIG)
                nodeId = intent.getStringExtra(EXTRA_NODE_ID)
                // If the extra is missing or parseVlessUrl returns null, nothing starts and no
                // broadcast is sent.
                configUrl?.let {
                    VlessConfig.parseVlessUrl(it)?.let { config -> startVpn(config) }
                }
            }
            ACTION_DISCONNECT -> stopVpn()
            ACTION_CHECK_STATUS -> {

                val actuallyConnected = checkIfVpnIsActuallyConnected()
                // Only a positive check changes state; a negative one leaves isRunning as it was
                // and only broadcasts disconnected.
                if (actuallyConnected) {
                    isRunning = true

                    Log.d(TAG, "VPN is actually connected, sending connected broadcast")
                    sendVpnStatusBroadcast(VPN_CONNECTED_ACTION)
                } else {
                    Log.d(TAG, "VPN is not connected, sending disconnected broadcast")
                    sendVpnStatusBroadcast(VPN_DISCONNECTED_ACTION)
                }
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed, which is why
        // onCreate checks for a running V2rayService.
        return START_STICKY
    }








    /**
     * Three outcomes: V2rayService not running gives false; running with useV2ray set gives true
     * without any traffic test; otherwise a null interface gives false and a live one defers to
     * ConnectivityTester. Any exception counts as not connected.
     */
    private fun checkIfVpnIsActuallyConnected(): Boolean {
        return try {

            if (v2rayService?.isRunning() == true) {

                if (useV2ray) {
                    Log.d(TAG, "V2ray mode: Service is running, VPN is connected")
                    return true
                }


                if (vpnInterface == null) {
                    Log.d(TAG, "Fallback mode: VPN interface is null")
                    return false
                }


                val isWorking = ConnectivityTester.testVpnConnectivity(SOCKS_PORT, HTTP_PORT)
                Log.d(TAG, "ConnectivityTester result: $isWorking")
                isWorking
            } else {
                Log.d(TAG, "V2ray service is not running")
                false
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error checking VPN status", e)

            false
        }
    }







    /**
     * error goes into the "error" extra only when non-null, so connected and disconnected
     * broadcasts carry no extra.
     */
    private fun sendVpnStatusBroadcast(action: String, error: String? = null) {
        Log.d(TAG, "Sending broadcast: $action${if (error != null) " with error: $error" else ""}")

        val intent = Intent(action).apply {
            setPackage(packageName) // Только наше приложение
            error?.let { putExtra("error", it) }
        }
        sendBroadcast(intent)

        Log.d(TAG, "Broadcast sent: $action")
    }






    /**
     * isRunning is set before the async work, so a second connect while a start is running is
     * refused and the loops that establishVpn launches see it; a failed start clears it again.
     * Foreground must be started before the async work, while still on the calling thread.
     */
    private fun startVpn(config: VlessConfig) {
        if (isRunning) {
            Log.w(TAG, "VPN is already running")
            return
        }
        isRunning = true

        // On API 29 and up the foreground service type is passed explicitly; later status text
        // replaces this notification through updateNotification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, createNotification("Establishing secure connection..."), ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        } else {
            startForeground(NOTIFICATION_ID, createNotification("Establishing secure connection..."))
        }

        // Runs off the main thread; any exception from establishVpn lands in the catch, which
        // clears isRunning, broadcasts VPN_ERROR_ACTION with the message and stops the service.
        serviceScope.launch {
            try {
                establishVpn(config)
                isRunning = true
                updateNotification("Secure connection established")
                Log.i(TAG, "VPN started successfully")
            } catch (e: Exception) {
                ensureActive() // a disconnect cancelled the start: that is no failure
                isRunning = false
                Log.e(TAG, "Failed to start VPN", e)
                updateNotification("VPN Failed: ${e.message}")


                sendVpnStatusBroadcast(VPN_ERROR_ACTION, e.message)

                stopSelf()
            }
        }
    }






    /**
     * A new V2rayService must initialize and then start with configUrl; only then is useV2ray set,
     * the 2 s wait taken, VPN_CONNECTED_ACTION sent and the monitor and heartbeat launched. Every
     * other outcome, including a false from initialize or start, falls through to the throw at the
     * end, so the caller sees either a full start or an exception.
     */
    private suspend fun establishVpn(config: VlessConfig) {
        try {
            Log.d(TAG, "Attempting to initialize V2ray service...")

            v2rayService = V2rayService(this, this)
            if (v2rayService?.initialize() == true) {
                try {
                    Log.d(TAG, "V2ray initialized, starting service...")
                    val started = v2rayService?.start(configUrl!!) == true

                    if (started) {
                        Log.i(TAG, "V2ray service started successfully")
                        useV2ray = true



                        // A cancellation during this delay throws CancellationException, which the
                        // catch below logs like any failure before the final throw; ensureActive
                        // in startVpn then keeps it from being reported as an error.
                        delay(2000)




                        Log.i(TAG, "V2ray VPN with tun2socks is handling all traffic")

                        sendVpnStatusBroadcast(VPN_CONNECTED_ACTION)


                        // Launched as a separate child so establishVpn can return and startVpn can
                        // update the notification while the monitor keeps running.
                        serviceScope.launch {
                            handleV2rayTraffic()
                        }

                        startHeartbeat()
                        return
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to start V2ray service", e)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error initializing V2ray", e)
        }


        Log.d(TAG, "Sing-box fallback disabled due to library conflict")
        // Reached on every path that did not return above; startVpn's catch turns this into
        // VPN_ERROR_ACTION.
        throw Exception("Failed to establish VPN: V2ray initialization failed")
    }







    /**
     * Builds a tun interface itself: one /32 address, two DNS servers, MTU 1024, a default route
     * plus extra host and range routes, with some packages left out. It then stores the descriptor
     * and starts the same monitor and heartbeat as establishVpn. Each optional step has its own
     * try, so a failing route or package is logged and skipped; only a null from establish()
     * aborts.
     */
    private suspend fun establishVpnWithV2ray(config: VlessConfig) {
        val builder = Builder()
            .setSession("VLESS VPN (V2ray)")
            .addAddress("10.0.0.2", 32) // Tun2socks IPv4
            // IPv6 отключен - устройство не поддерживает IPv6
            .addDnsServer("223.5.5.5")
            .addDnsServer("119.29.29.29")
            .setMtu(1024)


        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // setHttpProxy exists only from API 29.
                builder.setHttpProxy(ProxyInfo.buildDirectProxy("127.0.0.1", v2rayService?.getHttpPort() ?: HTTP_PORT))
            }
        } catch (e: Exception) {
            Log.w(TAG, "Failed to set HTTP proxy", e)
        }



        builder.addRoute("0.0.0.0", 0)







        builder.addRoute("8.8.8.8", 32)
        builder.addRoute("1.1.1.1", 32)


        try {
            val chinaIPs =
                listOf(
                    // WeChat/Tencent IPs (основные)
                    "119.29.29.29", // DNSPOD
                    "182.254.116.116", // DNSPOD
                    "223.5.5.5", // AliDNS
                    "223.6.6.6", // AliDNS

                )


            // Each address is added on its own, so one rejected route is logged and the rest are
            // still added.
            for (ip in chinaIPs) {
                try {
                    builder.addRoute(ip, 32)
                } catch (e: Exception) {
                    Log.w(TAG, "Failed to add route for $ip", e)
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "Failed to add WeChat routes", e)
        }


        try {




            val telegramIPv4 =
                listOf(
                    "149.154.160.0/20", // Telegram DC IPs
                    "91.108.4.0/22",
                    "91.108.8.0/22",
                    "91.108.12.0/22",
                    "91.108.16.0/22",
                    "91.108.20.0/22",
                    "91.108.24.0/22",
                    "91.108.28.0/22",
                    "91.108.32.0/22",
                    "91.108.36.0/22",
                    "91.108.40.0/22",
                    "91.108.44.0/22",
                    "91.108.48.0/22",
                    "91.108.52.0/22",
                    "91.108.56.0/22",
                    "91.108.60.0/22",
                    "91.108.64.0/22",
                    "91.108.68.0/22",
                    "91.108.72.0/22",
                    "91.108.76.0/22",
                    "91.108.80.0/22",
                    "91.108.84.0/22",
                    "91.108.88.0/22",
                    "91.108.92.0/22",
                    "91.108.96.0/22",
                    "91.108.100.0/22",
                    "91.108.104.0/22",
                    "91.108.108.0/22",
                    "91.108.112.0/22",
                    "91.108.116.0/22",
                    "91.108.120.0/22",
                    "91.108.124.0/22",
                    "91.108.128.0/22",
                    "91.108.132.0/22",
                    "91.108.136.0/22",
                    "91.108.140.0/22",
                    "91.108.144.0/22",
                    "91.108.148.0/22",
                    "91.108.152.0/22",
                    "91.108.156.0/22",
                    "91.108.160.0/22",
                    "91.108.164.0/22",
                    "91.108.168.0/22",
                    "91.108.172.0/22",
                    "91.108.176.0/22",
                    "91.108.180.0/22",
                    "91.108.184.0/22",
                    "91.108.188.0/22",
                    "91.108.192.0/22",
                    "91.108.196.0/22",
                    "91.108.200.0/22",
                    "91.108.204.0/22",
                    "91.108.208.0/22",
                    "91.108.212.0/22",
                    "91.108.216.0/22",
                    "91.108.220.0/22",
                    "91.108.224.0/22",
                    "91.108.228.0/22",
                    "91.108.232.0/22",
                    "91.108.236.0/22",
                    "91.108.240.0/22",
                    "91.108.244.0/22",
                    "91.108.248.0/22",
                    "91.108.252.0/22",
                    "95.161.64.0/20",
                    "95.161.80.0/20",
                    "95.161.96.0/20",
                    "95.161.112.0/20",
                    "95.161.128.0/20",
                    "95.161.144.0/20",
                    "95.161.160.0/20",
                    "95.161.176.0/20",
                    "95.161.192.0/20",
                    "95.161.208.0/20",
                    "95.161.224.0/20",
                    "95.161.240.0/20",
                    "91.105.192.0/23", // Telegram Web
                    "185.76.151.0/24", // Telegram Web
                )


            for (cidr in telegramIPv4) {
                try {
                    val parts = cidr.split("/")
                    builder.addRoute(parts[0], parts[1].toInt())
                } catch (e: Exception) {
                    Log.w(TAG, "Failed to add route for $cidr", e)
                }
            }



            Log.d(TAG, "Skipping IPv6 routes - IPv6 not supported on this device")
        } catch (e: Exception) {
            Log.w(TAG, "Failed to add Telegram routes", e)
        }



        try {
            // Traffic from this app's own package bypasses the tunnel.
            builder.addDisallowedApplication(packageName)
        } catch (e: Exception) {
            Log.w(TAG, "Could not exclude app from VPN", e)
        }


        // addDisallowedApplication throws for a package that is not installed; each package has
        // its own try so one absent package does not skip the next.
        try {
            builder.addDisallowedApplication("com.tencent.mm")
            Log.d(TAG, "Excluded WeChat from VPN tunnel")
        } catch (e: Exception) {
            Log.w(TAG, "Could not exclude WeChat from VPN (app may not be installed)", e)
        }


        try {
            builder.addDisallowedApplication("com.tencent.mobileqq")
            Log.d(TAG, "Excluded QQ from VPN tunnel")
        } catch (e: Exception) {
            Log.w(TAG, "Could not exclude QQ from VPN (app may not be installed)", e)
        }

        // establish() returns null when the app is not prepared for VPN use, which is the one
        // failure in this method that stops the start.
        val descriptor = builder.establish()
            ?: throw IllegalStateException("Failed to establish VPN interface")
        vpnInterface = descriptor

        Log.i(TAG, "VPN interface established with V2ray")


        sendVpnStatusBroadcast(VPN_CONNECTED_ACTION)




        serviceScope.launch {
            handleV2rayTraffic()
        }

        startHeartbeat()
    }

    private fun startHeartbeat() {
        // Cancelling any earlier heartbeat first means repeated starts leave one polling loop, not
        // two.
        heartbeatJob?.cancel()
        // Polls the backend so a server-side session teardown stops the VPN.
        heartbeatJob =
            serviceScope.launch {
                // Token and user ID are reread every round, so a login or logout between beats
                // takes effect on the next one; device ID and fingerprint are read once.
                val tokenManager = TokenManager(applicationContext)
                val deviceId = DeviceUtils.getDeviceId(applicationContext)
                val deviceFingerprint = DeviceUtils.getDeviceFingerprint()
                // Only stop the VPN after N consecutive "not connected" replies.
                var consecutiveNotConnected = 0
                // The condition is checked after each 60 s delay, so the loop ends on cancellation
                // by stopVpn or at the first check after isRunning is cleared.
                while (isActive && isRunning) {
                    val token = tokenManager.getToken()
                    val userId = tokenManager.getUserId()

                    if (!token.isNullOrEmpty() && !userId.isNullOrEmpty()) {
                        val result =
                            vpnConnectionApi.heartbeat(
                                userId,
                                token,
                                deviceId,
                                deviceFingerprint,
                                nodeId,
                            )
                        result
                            .onSuccess { response ->
                                if (response.connected) {
                                    consecutiveNotConnected = 0
                                } else {
                                    // Example: replies not, not, yes, not give counts 1, 2, 0, 1;
                                    // failed calls and skipped rounds leave the count unchanged,
                                    // so only consecutive replies reach 3.
                                    consecutiveNotConnected++
                                    Log.w(
                                        TAG,
                                        "Server reports session not connected " +
                                            "($consecutiveNotConnected/$MAX_NOT_CONNECTED_REPLIES)",
                                    )
                                    if (consecutiveNotConnected >= MAX_NOT_CONNECTED_REPLIES) {
                                        Log.e(TAG, "Server closed this session, stopping VPN")
                                        updateNotification("Session expired - please reconnect")
                                        sendVpnStatusBroadcast(
                                            VPN_ERROR_ACTION,
                                            "VPN session expired, please reconnect",
                                        )
                                        // stopVpn cancels serviceScope and this coroutine with it;
                                        // return@launch leaves the loop without waiting out
                                        // another delay.
                                        stopVpn()
                                        return@launch
                                    }
                                }
                            }
                            .onFailure { error ->
                                // A failed heartbeat is only logged.
                                Log.d(TAG, "Heartbeat failed: ${error.message}")
                            }
                    } else {
                        Log.w(TAG, "Heartbeat skipped: no auth token")
                    }
                    delay(HEARTBEAT_INTERVAL_MS)
                }
            }
    }

    /**
     * Every 10 s while isRunning: a passing check resets reconnectionAttempts; a failing one
     * restarts V2rayService if fewer than MAX_RECONNECTION_ATTEMPTS tries have been made and the
     * cooldown since the last failed try has passed, otherwise it only updates the notification.
     * The third failed try stops the VPN.
     */
    private suspend fun handleV2rayTraffic() {
        try {

            updateNotification("Secure connection active")

            while (isRunning) {


                // The delay comes first, so the first check runs 10 s after the start and a stop
                // during the wait ends the loop through cancellation.
                delay(10000)


                if (testVpnConnectivity()) {
                    if (reconnectionAttempts > 0) {
                        Log.i(TAG, "Connection restored, resetting reconnection attempts")
                        reconnectionAttempts = 0
                    }
                } else {

                    val currentTime = System.currentTimeMillis()
                    // Example: with 1 attempt and the last failure at 100000 ms, a check at 125000
                    // ms is skipped (25000 is not over 30000) and one at 135000 ms retries.
                    if (reconnectionAttempts < MAX_RECONNECTION_ATTEMPTS &&
                        currentTime - lastReconnectionTime > RECONNECTION_COOLDOWN) {

                        Log.w(TAG, "VPN connectivity test failed, attempting recovery... (attempt ${reconnectionAttempts + 1})")
                        updateNotification("Connection unstable, recovering...")


                        try {
                            // The old instance is stopped and a 2 s pause taken before a new
                            // instance initializes and starts with the same configUrl.
                            v2rayService?.stop()
                            delay(2000)


                            v2rayService = V2rayService(this, this)
                            if (v2rayService?.initialize() == true) {
                                val restarted = v2rayService?.start(configUrl!!) == true
                                if (restarted) {
                                    Log.i(TAG, "V2ray reconnected successfully")
                                    updateNotification("Secure connection restored")
                                    sendVpnStatusBroadcast(VPN_CONNECTED_ACTION)
                                    // A successful restart resets the count but leaves
                                    // lastReconnectionTime, so a failure soon afterwards may still
                                    // wait out the cooldown.
                                    reconnectionAttempts = 0
                                } else {
                                    throw Exception("V2ray reconnection failed")
                                }
                            } else {
                                throw Exception("V2ray reconnection failed")
                            }
                        } catch (e: Exception) {
                            Log.e(TAG, "Reconnection failed", e)
                            // currentTime was taken when the check began, so the cooldown counts
                            // from before the 2 s pause and the restart attempt.
                            reconnectionAttempts++
                            lastReconnectionTime = currentTime

                            // stopVpn cancels this scope; the break also ends the loop at once.
                            if (reconnectionAttempts >= MAX_RECONNECTION_ATTEMPTS) {
                                Log.e(TAG, "Max reconnection attempts reached, stopping VPN")
                                updateNotification("Connection lost - max retries reached")
                                stopVpn()
                                break
                            } else {
                                updateNotification("Reconnection failed, will retry in ${RECONNECTION_COOLDOWN/1000}s")
                            }
                        }
                    } else if (reconnectionAttempts >= MAX_RECONNECTION_ATTEMPTS) {
                        Log.w(TAG, "Max reconnection attempts reached, waiting for manual intervention")
                        updateNotification("Connection lost - please reconnect manually")
                    }
                }
            }
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e // stopVpn cancelled the monitor: the service is already stopping, no error
        } catch (e: Exception) {
            // Any other exception ends monitoring by stopping the whole VPN.
            Log.e(TAG, "Error monitoring V2ray", e)
            updateNotification("VPN error: ${e.message}")
            stopVpn()
        }
    }

    private fun testVpnConnectivity(): Boolean {
        return try {

            // With useV2ray set, the result is just V2rayService.isRunning(); no traffic is sent.
            if (useV2ray) {

                if (v2rayService?.isRunning() == true) {
                    Log.d(TAG, "V2ray service is running, VPN considered connected")
                    true
                } else {
                    Log.w(TAG, "V2ray service is not running")
                    false
                }
            } else {

                if (vpnInterface == null) {
                    Log.w(TAG, "VPN interface is null (fallback mode)")
                    return false
                }


                if (!useV2ray) {
                    ConnectivityTester.testVpnConnectivity(SOCKS_PORT, HTTP_PORT)
                }
                true
            }
        } catch (e: Exception) {
            Log.w(TAG, "VPN connectivity test failed", e)
            false
        }
    }

    /**
     * Clearing isRunning first stops both loops at their next check; the heartbeat and the whole
     * scope are then cancelled before V2rayService and the interface are torn down. One try covers
     * both, so an exception from stop() skips closing the interface. Called from
     * ACTION_DISCONNECT, the heartbeat, the monitor and onDestroy, and sends
     * VPN_DISCONNECTED_ACTION each time.
     */
    private fun stopVpn() {
        isRunning = false
        heartbeatJob?.cancel()
        heartbeatJob = null
        serviceScope.cancel()

        try {
            v2rayService?.stop()
            vpnInterface?.close()
        } catch (e: Exception) {
            Log.e(TAG, "Error stopping VPN", e)
        }

        sendVpnStatusBroadcast(VPN_DISCONNECTED_ACTION)

        // STOP_FOREGROUND_REMOVE also takes the notification down.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    private fun createNotificationChannel() {
        val channel =
            NotificationChannel(CHANNEL_ID, "VPN Service", NotificationManager.IMPORTANCE_LOW).apply {
                description = "VPN service notifications"
            }
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
    }

    /**
     * Each call builds a full notification whose tap opens MainActivity; request code 0 with
     * FLAG_UPDATE_CURRENT reuses one PendingIntent across updates.
     */
    private fun createNotification(text: String): Notification {
        return Notification.Builder(this, CHANNEL_ID)
            .setContentTitle("VLESS VPN")
            .setContentText(text)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentIntent(
                PendingIntent.getActivity(
                    this,
                    0,
                    Intent(this, vc.uincubator.uin.MainActivity::class.java),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                ),
            )
            .build()
    }

    private fun updateNotification(text: String) {
        val mgr = getSystemService(NotificationManager::class.java)
        // Posting under NOTIFICATION_ID replaces the text of the current foreground notification.
        mgr?.notify(NOTIFICATION_ID, createNotification(text))
    }

    override fun onDestroy() {
        // Teardown also runs on destroy, so a disconnected broadcast goes out even when no VPN was
        // started.
        stopVpn()
        super.onDestroy()
    }
}

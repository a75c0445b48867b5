package vc.uincubator.uin.vpn

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.VpnService
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import vc.uincubator.uin.data.SelectedCountryManager
import vc.uincubator.uin.data.TokenManager
import vc.uincubator.uin.data.api.VpnConnectionApi
import vc.uincubator.uin.data.repository.AnalyticsRepository
import vc.uincubator.uin.localization.Language
import vc.uincubator.uin.localization.LocalizationManager
import vc.uincubator.uin.utils.NetworkUtils

class VpnViewModel(application: Application) : AndroidViewModel(application) {

    companion object {
        private const val TAG = "VpnViewModel"
        private const val RETRY_DELAY = 2000L  // 2 seconds
    }

    // State flow for observing VPN state changes
    private val _vpnState = MutableStateFlow(VpnState())
    val vpnState: StateFlow<VpnState> = _vpnState.asStateFlow()

    // API client
    private val vpnConnectionApi = VpnConnectionApi()

    // Token manager to get auth token and userId
    private val tokenManager = TokenManager(application)

    // Country selection manager
    private val selectedCountryManager = SelectedCountryManager.getInstance(application)

    // Localization manager
    private val localizationManager = LocalizationManager(application)

    // Analytics repository
    private val analyticsRepository = AnalyticsRepository(application)

    // Listen for language preference changes
    private val languagePrefsListener = SharedPreferences.OnSharedPreferenceChangeListener { prefs, key ->
        if (key == "selected_language") {
            // getString returns null only for a stored null, and both that and a missing key fall
            // back to English.
            val languageCode = prefs.getString("selected_language", Language.ENGLISH.code) ?: Language.ENGLISH.code
            val newLanguage = Language.fromCode(languageCode)
            // Setting currentLanguage changes the strings used for later status messages and the
            // locale sent with API calls.
            localizationManager.currentLanguage.value = newLanguage
            Log.d(TAG, "Language changed to: ${newLanguage.displayName}")
        }
    }

    private var connectWatchdog: Job? = null

    // Broadcast receiver to listen for VPN state changes from the service
    private var isReceiverRegistered = false
    private val vpnStatusReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            Log.d(TAG, "Broadcast received: ${intent?.action}")
            // A null intent or an unlisted action matches no branch and is ignored.
            when (intent?.action) {
                "vc.uincubator.uin.VPN_CONNECTED" -> {
                    Log.d(TAG, "VPN_CONNECTED broadcast received, current state: isConnected=${_vpnState.value.isConnected}, isConnecting=${_vpnState.value.isConnecting}")

                    // Trust the VPN service's broadcast - it knows when the tunnel is actually ready
                    Log.d(TAG, "Trusting VPN service broadcast - marking as connected")
                        // An existing connectionStartTime is kept, so a repeated VPN_CONNECTED,
                        // such as a reply to the status check, does not restart the connection
                        // timer.
                        _vpnState.value = _vpnState.value.copy(
                            isConnected = true,
                            isConnecting = false,
                            error = null,
                            statusMessage = null,
                            connectionStartTime = _vpnState.value.connectionStartTime ?: System.currentTimeMillis()
                        )
                        checkCurrentIp()

                        // Track VPN connected event
                        viewModelScope.launch {
                            // Read when the broadcast arrives. It is "Unknown" when no country is
                            // selected, while the connecting event uses "Auto-match" for the same
                            // case.
                            val country = selectedCountryManager.selectedCountry.value?.countryName ?: "Unknown"
                            analyticsRepository.trackVpnConnected(country)
                        }
                }
                "vc.uincubator.uin.VPN_DISCONNECTED" -> {
                    // Clears connectionStartTime so the next connect starts a fresh timer.
                    // An error sent just before (the service stopping on it) stays shown.
                    _vpnState.value = _vpnState.value.copy(
                        isConnected = false,
                        isConnecting = false,
                        isDisconnecting = false,
                        statusMessage = null,
                        connectionStartTime = null
                    )
                    checkCurrentIp()

                    // Track VPN disconnection
                    viewModelScope.launch {
                        analyticsRepository.trackVpnDisconnected()
                    }
                }
                "vc.uincubator.uin.VPN_ERROR" -> {
                    // A missing "error" extra falls back to a fixed English text, not a localized
                    // string.
                    val errorMessage = intent?.getStringExtra("error")
                        ?: "Unknown VPN error"
                    // connectionStartTime and serverInfo are kept here. Only VPN_DISCONNECTED
                    // clears the timer.
                    _vpnState.value = _vpnState.value.copy(
                        isConnected = false,
                        isConnecting = false,
                        isDisconnecting = false,
                        error = errorMessage,
                        statusMessage = null
                    )

                    // Track VPN connection failure
                    viewModelScope.launch {
                        val country = selectedCountryManager.selectedCountry.value?.countryName ?: "Unknown"
                        analyticsRepository.trackVpnConnectionFailed(country, errorMessage)
                    }
                }
            }
        }
    }

    init {
        // Get current IP on initialization
        checkCurrentIp()

        // Start listening for language changes
        val languagePrefs = application.getSharedPreferences("language_prefs", Context.MODE_PRIVATE)
        // SharedPreferences holds listeners only weakly, so the listener is kept in a property. A
        // lambda passed inline could be collected and stop firing.
        languagePrefs.registerOnSharedPreferenceChangeListener(languagePrefsListener)
        Log.d(TAG, "Language preference listener registered")

        // Register broadcast receiver to listen for VPN state changes
        val filter = IntentFilter().apply {
            addAction("vc.uincubator.uin.VPN_CONNECTED")
            addAction("vc.uincubator.uin.VPN_DISCONNECTED")
            addAction("vc.uincubator.uin.VPN_ERROR")
        }
        try {
            // Registered before checkVpnServiceStatus runs at the end of init, so a reply
            // broadcast from the service is not missed. RECEIVER_NOT_EXPORTED keeps other apps
            // from delivering these actions.
            ContextCompat.registerReceiver(
                application,
                vpnStatusReceiver,
                filter,
                ContextCompat.RECEIVER_NOT_EXPORTED
            )
            // Guards the unregister in onCleared, since unregistering a receiver that was never
            // registered throws IllegalArgumentException.
            isReceiverRegistered = true
            Log.d(TAG, "Broadcast receiver registered successfully")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to register broadcast receiver", e)
        }

        // Check if VPN service is already running (for activity restarts)
        checkVpnServiceStatus()
    }

    override fun onCleared() {
        super.onCleared()
        // The listener removal has its own try, so a failure there does not skip unregistering the
        // receiver below.
        try {
            getApplication<Application>().getSharedPreferences("language_prefs", Context.MODE_PRIVATE)
                .unregisterOnSharedPreferenceChangeListener(languagePrefsListener)
            Log.d(TAG, "Language preference listener unregistered")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to unregister language preference listener", e)
        }
        if (isReceiverRegistered) {
            try {
                getApplication<Application>().unregisterReceiver(vpnStatusReceiver)
                isReceiverRegistered = false
            } catch (e: Exception) {
                Log.e(TAG, "Failed to unregister broadcast receiver", e)
            }
        }
    }

    fun toggleVpn(isSwitching: Boolean = false) {
        viewModelScope.launch {
            // The action is chosen from the state at the time this coroutine runs. isSwitching
            // matters only while connected.
            val currentState = _vpnState.value
            Log.d(TAG, "toggleVpn() called - isSwitching: $isSwitching")
            Log.v(TAG, "Current state: $currentState")

            when {
                // Server switching from connected state - disconnect then reconnect
                currentState.isConnected && isSwitching -> {
                    Log.d(TAG, "VPN is connected and switching - calling disconnectAndReconnect()")
                    disconnectAndReconnect()
                }
                // User explicitly disconnecting - just disconnect
                currentState.isConnected -> {
                    Log.d(TAG, "VPN is connected - calling disconnectVpn()")
                    disconnectVpn()
                }
                // Default: connect to VPN
                else -> {
                    Log.d(TAG, "VPN is NOT connected - calling connectVpn() to establish connection")
                    connectVpn()
                }
            }
        }
    }

    fun clearError() {
        _vpnState.value = _vpnState.value.copy(error = null)
    }

    /**
     * Disconnect current VPN and reconnect (for server switching)
     */
    private fun disconnectAndReconnect() {
        viewModelScope.launch {
            Log.d(TAG, "Starting disconnect and reconnect process...")

            // Note: For server switching, we don't call disconnect API - just stop service
            // The backend connection will be replaced when we reconnect to the new server

            // Set to disconnecting state
            _vpnState.value = _vpnState.value.copy(
                isDisconnecting = true,
                error = null,
                statusMessage = localizationManager.strings.statusSwitchingServers
            )

            // Stop VPN service directly (don't use disconnectVpn() which calls the disconnect API)
            val context = getApplication<Application>()
            val intent = Intent(context, VlessVpnService::class.java).apply {
                action = "vc.uincubator.uin.ACTION_DISCONNECT"
            }
            context.startService(intent)

            // The whole VpnState is replaced below, not copied, so every field returns to its
            // default, including statusMessage and connectionStartTime. Only currentIp and
            // originalIp carry over.
            Log.d(TAG, "Waiting for disconnect to complete...")

            // Wait for disconnect broadcast (will set isDisconnecting=false)
            // Give it 3 seconds to complete
            delay(3000)

            // Force update state to disconnected and preserve IP info
            _vpnState.value = VpnState(
                isConnected = false,
                isConnecting = false,
                isDisconnecting = false,
                error = null,
                serverInfo = null,
                currentIp = _vpnState.value.currentIp,
                originalIp = _vpnState.value.originalIp
            )
            // The forced reset above leaves isConnected and isConnecting false, so connectVpn
            // below neither loops back into disconnectAndReconnect nor drops the call as a
            // duplicate. A switch therefore waits at least 4 s (3 s plus 1 s) before the new
            // request goes out.
            delay(1000)
            Log.d(TAG, "Disconnect complete, now reconnecting...")

            // Now connect to new server
            connectVpn()
        }
    }

    private fun connectVpn() {
        Log.d(TAG, "connectVpn() called - current state: isConnected=${_vpnState.value.isConnected}, isConnecting=${_vpnState.value.isConnecting}, error=${_vpnState.value.error}")

        // Check if already connected
        if (_vpnState.value.isConnected) {
            Log.d(TAG, "VPN already connected, disconnecting first before reconnecting")
            // Disconnect first, then reconnect (for server switching)
            disconnectAndReconnect()
            return
        }

        // Check if already connecting
        if (_vpnState.value.isConnecting) {
            Log.d(TAG, "Connection already in progress, ignoring duplicate request")
            return
        }

        // Update state to connecting
        Log.d(TAG, "Setting isConnecting=true, statusMessage='Requesting server'")
        // Set synchronously, before any coroutine is launched, so a second call on the main thread
        // sees isConnecting and returns at the check above.
        _vpnState.value = _vpnState.value.copy(
            isConnecting = true,
            error = null,
            statusMessage = localizationManager.strings.statusRequestingServer
        )

        // Track VPN connecting event
        viewModelScope.launch {
            val country = selectedCountryManager.selectedCountry.value?.countryName ?: "Auto-match"
            analyticsRepository.trackVpnConnecting(country)
        }

        val context = getApplication<Application>()

        // Get auth token and userId from TokenManager
        val authToken = tokenManager.getToken()
        val userId = tokenManager.getUserId()

        // Without both a token and a userId, no API call is made and the attempt ends with
        // pleaseLoginFirst.
        if (authToken != null && userId != null) {
            // Call backend API to assign a node and get VLESS config
            viewModelScope.launch {
                try {
                    // Step 1: Validating credentials
                    _vpnState.value = _vpnState.value.copy(
                        statusMessage = localizationManager.strings.statusValidatingCredentials
                    )

                    // Get device info
                    val deviceId = vc.uincubator.uin.utils.DeviceUtils.getDeviceId(context)
                    val deviceFingerprint = vc.uincubator.uin.utils.DeviceUtils.getDeviceFingerprint()

                    // Get selected region, default to empty string for auto-selection
                    val region = selectedCountryManager.getSelectedRegion()
                    Log.v(TAG, "Connecting to VPN with region: $region, userId: $userId, deviceId: $deviceId")

                    // Step 2: Connecting to server
                    _vpnState.value = _vpnState.value.copy(
                        statusMessage = localizationManager.strings.statusConnectingToServer
                    )

                    // If region is null, use empty string to let backend auto-select
                    val requestRegion = region ?: ""
                    Log.d(TAG, "Calling assignNode API - region: '$requestRegion', userId: $userId, deviceId: $deviceId")
                    val result = vpnConnectionApi.assignNode(
                        region = requestRegion,
                        userId = userId,
                        authToken = authToken,
                        deviceId = deviceId,
                        deviceFingerprint = deviceFingerprint,
                        language = localizationManager.currentLanguage.value.code
                    )

                    if (result.isSuccess) {
                        Log.d(TAG, "assignNode API SUCCESS - received config")
                        // isSuccess was checked, so getOrThrow returns the value here.
                        val vlessConfig = result.getOrThrow()

                        Log.v(TAG, "Parsed VLESS config: $vlessConfig")

                        // A response without a uuid counts as no node assigned.
                        if (vlessConfig.uuid != null) {
                            // Step 3: Initializing secure tunnel
                            _vpnState.value = _vpnState.value.copy(
                                statusMessage = localizationManager.strings.statusInitializingSecurity
                            )

                            // Build VLESS URL string from response for VlessVpnService
                            val nodeInfo = vlessConfig.nodeInfo
                            val vlessUrlString = "${nodeInfo?.protocol}://${vlessConfig.uuid}@${vlessConfig.server}:${nodeInfo?.port}?" +
                                    "encryption=${nodeInfo?.encryption}&" +
                                    "flow=${nodeInfo?.flow}&" +
                                    "security=${nodeInfo?.security}&" +
                                    "sni=${nodeInfo?.sni}&" +
                                    "fp=${nodeInfo?.fingerprint}&" +
                                    "pbk=${nodeInfo?.publicKey}&" +
                                    "sid=${nodeInfo?.shortId}&" +
                                    "type=${nodeInfo?.network}&" +
                                    "headerType=none#UIN"

                            Log.v(TAG, "Parsed VLESS config: $vlessUrlString")

                            // Parse VLESS config - we already have it from API
                            if (vlessConfig != null) {
                                // Store server info for display
                                _vpnState.value = _vpnState.value.copy(
                                    serverInfo = "VLESS Server (${vlessConfig.server}:${nodeInfo?.port})",
                                )

                                // Check VPN permission BEFORE starting service
                                val needsPermission = VpnService.prepare(context) != null

                                // VpnService.prepare returns a consent Intent while the user has
                                // not yet allowed this app to run a VPN, and null once allowed. A
                                // view model cannot launch that activity, so the attempt ends here
                                // with an error.
                                if (needsPermission) {
                                    // Permission not granted - reset connecting state and set error
                                    // This message will be shown on Services screen so user can navigate
                                    _vpnState.value = _vpnState.value.copy(
                                        isConnecting = false,
                                        error = localizationManager.strings.vpnPermissionRequired,
                                        statusMessage = null
                                    )
                                } else {
                                    // Step 4: Creating VPN tunnel - only if permission granted
                                    _vpnState.value = _vpnState.value.copy(
                                        statusMessage = localizationManager.strings.statusCreatingTunnel
                                    )
                                    startVpnServiceWithConfig(vlessUrlString, vlessConfig._id)
                                }
                            } else {
                                _vpnState.value = _vpnState.value.copy(
                                    isConnecting = false,
                                    error = localizationManager.strings.invalidVlessConfig,
                                    statusMessage = null
                                )
                            }
                        } else {
                            _vpnState.value = _vpnState.value.copy(
                                isConnecting = false,
                                error = localizationManager.strings.failedToAssignNode,
                                statusMessage = null
                            )
                        }
                    } else {
                        val exception = result.exceptionOrNull()
                        Log.e(TAG, "assignNode API FAILED - exception: ${exception?.message}", exception)

                        // Check if error is "already connected to a VPN node"
                        // This means backend still thinks device is connected
                        if (exception?.message?.contains("You are already connected to a VPN node") == true) {
                            Log.e(TAG, "ALREADY CONNECTED ERROR - Backend thinks device is still connected! This causes infinite spinner on retry.")
                            Log.e(TAG, "Need to call disconnect API before retrying connection")
                            _vpnState.value = _vpnState.value.copy(
                                isConnecting = false,
                                error = localizationManager.strings.alreadyConnected,
                                statusMessage = null
                            )
                            Log.d(TAG, "Updated state - isConnecting=false, error='${localizationManager.strings.alreadyConnected}'")
                        } else if (exception?.message?.contains("Device not found") == true) {
                            Log.e(TAG, "DEVICE NOT FOUND ERROR")
                            _vpnState.value = _vpnState.value.copy(
                                isConnecting = false,
                                error = localizationManager.strings.deviceNotFound,
                                statusMessage = null
                            )
                        } else {
                            Log.e(TAG, "OTHER ERROR - checking network and setting error message")
                            val strings = localizationManager.strings
                            // Check if it's a network error and show appropriate message
                            val errorMessage = when {
                                // Connectivity is checked first, so with no network the message is
                                // always noInternetConnection, whatever the exception.
                                !NetworkUtils.isNetworkAvailable(context) -> {
                                    strings.noInternetConnection
                                }
                                exception != null && NetworkUtils.isNetworkError(exception) -> {
                                    strings.checkInternetConnection
                                }
                                else -> {
                                    "${strings.failedToConnect}: ${exception?.message}"
                                }
                            }
                            Log.d(TAG, "Setting error: '$errorMessage'")
                            _vpnState.value = _vpnState.value.copy(
                                isConnecting = false,
                                error = errorMessage,
                                statusMessage = null
                            )
                        }
                    }
                } catch (e: Exception) {
                    // Catches exceptions thrown outside the returned Result, such as from the
                    // device info calls, and maps them the same way as a failed Result.
                    Log.e(TAG, "Error in connectVpn", e)
                    val strings = localizationManager.strings
                    // Check if it's a network error and show appropriate message
                    val errorMessage = when {
                        !NetworkUtils.isNetworkAvailable(context) -> {
                            strings.noInternetConnection
                        }
                        NetworkUtils.isNetworkError(e) -> {
                            strings.checkInternetConnection
                        }
                        else -> {
                            "${strings.connectionError}: ${e.message}"
                        }
                    }
                    _vpnState.value = _vpnState.value.copy(
                        isConnecting = false,
                        error = errorMessage,
                        statusMessage = null
                    )
                }
            }
        } else {
            // User not logged in
            _vpnState.value = _vpnState.value.copy(
                isConnecting = false,
                error = localizationManager.strings.pleaseLoginFirst,
                statusMessage = null
            )
        }
    }

    /**
     * nodeId is put into the intent only when it is non-null.
     */
    private fun startVpnServiceWithConfig(vlessConfig: String, nodeId: String? = null) {
        val context = getApplication<Application>()

        Log.d(TAG, "startVpnServiceWithConfig() - Starting VPN service with config")

        // Step 5: Establishing encrypted connection
        _vpnState.value = _vpnState.value.copy(
            statusMessage = localizationManager.strings.statusEstablishingEncryption
        )

        val intent = Intent(context, VlessVpnService::class.java).apply {
            action = "vc.uincubator.uin.ACTION_CONNECT"
            putExtra("extra_config", vlessConfig)
            nodeId?.let { putExtra("extra_node_id", it) }
        }

        try {
            // startService can throw, for example IllegalStateException when the app may not start
            // services from the background. The catch below turns that into an error state.
            context.startService(intent)
            Log.d(TAG, "VPN service started successfully")

            // Keep showing "connecting" state and wait for VPN_CONNECTED broadcast from service
            // The broadcast receiver will update the state when actually connected
            // But set a timeout in case broadcast doesn't arrive
            _vpnState.value = _vpnState.value.copy(
                isConnecting = true,  // Keep spinner showing
                error = null,
                statusMessage = localizationManager.strings.statusAlmostReady
            )

            // TIMEOUT WATCHDOG: If VPN_CONNECTED broadcast doesn't arrive within 20 seconds, show error.
            // An earlier attempt's watchdog is cancelled, so it cannot time out this one.
            connectWatchdog?.cancel()
            connectWatchdog = viewModelScope.launch {
                delay(20000) // 20 seconds timeout
                // The watchdog fires only if the state still shows this step's spinner. Any
                // VPN_CONNECTED, VPN_ERROR or later status message changes one of the two fields,
                // and then it does nothing. The 20 s count starts once startService has returned.
                if (_vpnState.value.isConnecting && _vpnState.value.statusMessage == localizationManager.strings.statusAlmostReady) {
                    Log.e(TAG, "VPN connection timeout - VPN_CONNECTED broadcast never arrived after 20 seconds")
                    _vpnState.value = _vpnState.value.copy(
                        isConnecting = false,
                        error = localizationManager.strings.connectionError,
                        statusMessage = null
                    )
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to start VPN service", e)
            val strings = localizationManager.strings
            // Check if it's a network error and show appropriate message
            val errorMessage = when {
                !NetworkUtils.isNetworkAvailable(context) -> {
                    strings.noInternetConnection
                }
                NetworkUtils.isNetworkError(e) -> {
                    strings.checkInternetConnection
                }
                else -> {
                    "${strings.failedToConnect}: ${e.message}"
                }
            }
            _vpnState.value = _vpnState.value.copy(
                isConnecting = false,
                error = errorMessage,
                statusMessage = null
            )
        }
    }

    fun startVpnService() {
        // This will now call the API to get config and start the service
        connectVpn()
    }

    private fun disconnectVpn() {
        // Set disconnecting state
        _vpnState.value = _vpnState.value.copy(
            isDisconnecting = true,
            error = null,
            statusMessage = localizationManager.strings.disconnecting
        )

        val context = getApplication<Application>()

        // Stop the VPN service
        val intent = Intent(context, VlessVpnService::class.java).apply {
            action = "vc.uincubator.uin.ACTION_DISCONNECT"
        }
        // The service is told to stop before the backend call, so local teardown never waits on
        // the network. isDisconnecting is cleared only by a VPN_DISCONNECTED or VPN_ERROR
        // broadcast.
        context.startService(intent)

        // Call backend API to disconnect and free up the VPN node
        // Get device info for API call
        val deviceId = vc.uincubator.uin.utils.DeviceUtils.getDeviceId(context)
        val deviceFingerprint = vc.uincubator.uin.utils.DeviceUtils.getDeviceFingerprint()

        // Get auth token from TokenManager
        val authToken = tokenManager.getToken()
        val userId = tokenManager.getUserId()

        // Without a token or userId the backend is not told, but the local stop above still
        // happens.
        if (authToken != null && userId != null) {
            viewModelScope.launch {
                try {
                    // If region is null, use empty string
                    val region = selectedCountryManager.getSelectedRegion() ?: ""
                    val result = vpnConnectionApi.disconnect(
                        region = region,
                        userId = userId,
                        authToken = authToken,
                        deviceId = deviceId,
                        deviceFingerprint = deviceFingerprint,
                        language = localizationManager.currentLanguage.value.code
                    )
                    result.onSuccess { message ->
                        Log.d(TAG, "Disconnect API response: $message")
                        // Clear server info
                        _vpnState.value = _vpnState.value.copy(
                            serverInfo = null,
                        )
                    }
                    // A failed call is only logged, and the state is left to the service
                    // broadcasts.
                    result.onFailure { error ->
                        Log.e(TAG, "Failed to call disconnect API", error)
                        // Still proceed with local cleanup even if API call fails
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Error calling disconnect API", e)
                }
            }
        }

        // After a short delay, refresh the IP to show it reverted to actual IP
        // This gives the VPN service time to fully tear down and restore the actual IP
        viewModelScope.launch {
            // The 500 ms lets the tunnel drop so the lookup sees the device's own address. The
            // VPN_DISCONNECTED broadcast triggers another lookup as well.
            delay(500) // Wait 500ms for VPN disconnect to complete
            checkCurrentIp()
        }
    }

    private fun checkCurrentIp() {
        viewModelScope.launch {
            val ipInfo = IpChecker.getCurrentIp()
            if (ipInfo != null) {
                // Read after the lookup has suspended, so changes made to the state while waiting
                // survive the copy.
                val currentState = _vpnState.value
                // Only store original IP if we don't have it yet
                if (currentState.originalIp == null) {
                    _vpnState.value = currentState.copy(
                        currentIp = ipInfo.ip,
                        originalIp = ipInfo.ip
                    )
                } else {
                    _vpnState.value = currentState.copy(currentIp = ipInfo.ip)
                }
            }
        }
    }

    /**
     * Check if VPN service is running by sending a status check intent
     * This updates the UI state if the service is already running
     */
    private fun checkVpnServiceStatus() {
        // startService delivers ACTION_CHECK_STATUS to VlessVpnService, and any answer comes back
        // through vpnStatusReceiver. A failure to send is only logged.
        val context = getApplication<Application>()

        // Send a check intent to the service (if running, it will send a broadcast back)
        try {
            val intent = Intent(context, VlessVpnService::class.java).apply {
                action = "vc.uincubator.uin.ACTION_CHECK_STATUS"
            }
            context.startService(intent)
            Log.d(TAG, "Sent status check to VPN service")
        } catch (e: Exception) {
            Log.d(TAG, "VPN service not running or cannot check status: ${e.message}")
        }
    }

    fun updateError(error: String?) {
        _vpnState.value = _vpnState.value.copy(error = error)
    }

    fun stopVpnService() {
        // Call disconnect which will both call the API and stop the service
        disconnectVpn()
    }

    /**
     * Check if VPN interface is currently active
     */
    private fun isVpnInterfaceActive(): Boolean {
        val context = getApplication<Application>()
        return try {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetwork = connectivityManager.activeNetwork
            val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork)
            capabilities?.hasTransport(android.net.NetworkCapabilities.TRANSPORT_VPN) == true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to check VPN interface", e)
            false
        }
    }
}

/*
 * Declares all user-visible text as read-only String properties that take no arguments, so the
 * caller must join in any runtime values. LocalizationManager's getStrings maps each Language to
 * EnglishStrings or ChineseStrings, which implement these members, and rememberStrings hands that
 * table to composables. Adding a member here fails compilation until every implementing class or
 * object defines it. Adding a language needs a new implementation and a new branch in getStrings.
 */
package vc.uincubator.uin.localization

interface Strings {
    // App
    val appName: String
    
    // Login Screen
    val loginWithUIChat: String
    val loginButton: String
    val alreadyConnected: String
    val invalidVlessConfig: String
    val failedToAuthenticate: String
    val loginTitle: String
    val secureInternetTitle: String
    val secureInternetSubtitle: String
    
    // Bottom Navigation
    val home: String
    val servers: String
    val profile: String
    val settings: String
    
    // Home Screen
    val homeTitle: String
    val connectionStatus: String
    val connect: String
    val disconnect: String
    val connected: String
    val disconnected: String
    val disconnecting: String
    val connectButton: String
    val pleaseLoginFirst: String
    val failedToConnect: String
    val failedToAssignNode: String
    val viewSubscription: String
    val ipAddress: String
    
    // Servers Screen
    val selectServer: String
    val selectCountry: String
    val noRegionSelected: String
    val vpnPermissionRequired: String
    val autoMatch: String
    
    // Profile Screen
    val viewAllPackages: String
    val inviteFriends: String
    val logout: String
    val loggingOut: String
    
    // Settings Screen
    val language: String
    val appVersion: String
    val followSystem: String
    val betaNotice: String
    /**
     * The two halves are separate members, so the caller joins them and places any content between
     * them; every language supplies both.
     */
    val fastProblemResolutionPrefix: String
    val fastProblemResolutionSuffix: String
    val contactEmail: String
    val officialWebsite: String
    val appStore: String
    val playStore: String
    val officialWebsiteDownload: String
    val version: String
    val downloadSpeed: String
    val uploadSpeed: String
    val aboutUs: String
    val faq: String
    val contactUs: String
    val termsOfService: String
    val privacyPolicy: String
    
    // Common
    val error: String
    val theme: String
    val underMaintenance: String
    val back: String
    
    // Server List Screen
    val authenticationRequired: String
    val authenticating: String
    val retry: String
    
    // VPN Error Messages
    val connectionError: String
    val missingInfoError: String
    val unknownError: String
    val switchVpnServer: String
    val switchServerQuestion: String
    val switchServerWarning: String
    val disconnectingVpn: String
    val cancel: String
    val forceStop: String
    val pleaseWaitWhileConnecting: String
    val connectingToVpn: String

    // Dynamic Status Messages
    val statusInitializingSecurity: String
    val statusEstablishingEncryption: String
    val statusConfiguring: String
    val statusOptimizingSpeed: String
    val statusConnectingToServer: String
    val statusValidatingCredentials: String
    val statusRequestingServer: String
    val statusCheckingConnection: String
    val statusCreatingTunnel: String
    val statusAlmostReady: String
    val statusEnsuringSecurity: String
    val statusFinalizingConnection: String
    val statusRecoveringConnection: String
    val statusReconnecting: String
    val statusVerifyingConnection: String
    val statusConnectingToNetwork: String
    val statusSwitchingServers: String

    // Feature Checklist
    val featureMultiRegionTitle: String
    val featureMultiRegionDesc: String
    val featureSpeedTitle: String
    val featureSpeedDesc: String
    val featureEncryptionTitle: String
    val featureEncryptionDesc: String
    val featureHideIpTitle: String
    val featureHideIpDesc: String
    val featureLeakProtectionTitle: String
    val featureLeakProtectionDesc: String

    // Device Management
    val devices: String
    val bindDevice: String
    val deviceId: String
    val deviceName: String
    val currentDevice: String
    val currentDeviceIdLabel: String
    val currentDeviceIdHint: String
    val clickBelowToBind: String
    val noDevicesBound: String
    val nextRebindTime: String
    val canBindNewDevice: String
    val bindDeviceDescription: String
    val bindDeviceConfirmTitle: String
    val bindDeviceConfirmMessage: String
    val confirmBind: String
    val bindWarning: String
    val deviceBindSuccess: String
    val deviceBindFailed: String
    val remove: String
    val removeDeviceConfirmTitle: String
    val removeDeviceConfirmMessage: String
    val confirmRemove: String
    val removeWarning: String
    val deviceRemoveSuccess: String
    val deviceRemoveFailed: String
    val deviceNotFound: String
    val noInternetConnection: String
    val unnamedDevice: String
    val device: String
    val uinUser: String
    val confirm: String
    val maxDevicesPerAccount: String
    val deviceUsageRights: String
    val deviceLimitReached: String
    val deviceReplaceWarning: String
    val frequentChangeWarning: String
    val securityNote: String
    val deviceAlreadyBound: String
    val countries: String
    val time: String
    val recommended: String

    // UinVPN Update Strings
    val checkForUpdates: String
    val alreadyLatestVersion: String
    val downloadNow: String
    val uichatNotFound: String
    val dontHaveUIChat: String
    val downloadUIChat: String
    val officialUIChatCustomerService: String
    /**
     * The highlighted text is a member of its own, apart from the full line, so each language
     * defines both and nothing here ties one to the other.
     */
    val officialUIChatCustomerServiceHighlight: String

    /**
     * These members sit outside any commented section, but every implementation must still define
     * them like the rest.
     */
    val officialUIChatAccount: String
    val save: String
    val deviceChangeFrequency: String
    val checkInternetConnection: String
}

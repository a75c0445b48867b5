/*
 * Supplies the English text for the members of the Strings interface that it overrides, as a
 * Kotlin object whose single instance is created on first access. Each member is a fixed literal,
 * with no state, logic or formatting, so code holding a Strings reference gets these values
 * whenever this object is the one supplied. Members are grouped by screen in the order the
 * comments show, but the grouping has no effect at runtime. A few values are fragments meant to
 * sit beside other text, so their spacing and punctuation matter as much as their words.
 */
package vc.uincubator.uin.localization

/**
 * English localization strings
 */
object EnglishStrings : Strings {
    // Common
    override val appName: String = "UIN"
    /**
     * These are generic action labels, so any screen that reads cancel, confirm, save or back gets
     * the same text. Wording here should therefore fit every context that uses it.
     */
    override val cancel: String = "Cancel"
    override val confirm: String = "Confirm"
    override val save: String = "Save"
    override val back: String = "Back"

    // Login screen
    override val loginTitle: String = "Login"
    /**
     * This has the same text as loginTitle but is a separate member, so the heading and the button
     * can be reworded independently. Its type is inferred as String from the overridden
     * declaration.
     */
    override val loginButton = "Login"
    override val downloadUIChat: String = "Download UIChat"
    override val appStore: String = "App Store"
    override val playStore: String = "Google Play"
    override val officialWebsiteDownload: String = "Official Website"

    // Home screen
    override val homeTitle: String = "Home"
    /**
     * connected and disconnected name states, while connect and disconnect name actions. The names
     * differ by only a few letters, so check which one a caller needs before editing.
     */
    override val connected: String = "Connected"
    override val disconnected: String = "Disconnected"
    override val connect: String = "Connect"
    override val disconnect: String = "Disconnect"
    override val selectServer: String = "Select Server"
    override val noRegionSelected: String = "No Region Selected"
    override val connectionStatus: String = "Connection Status"
    override val ipAddress: String = "IP Address"
    /**
     * These labels carry no unit or number, so whatever is shown beside them must supply the
     * figure and its unit.
     */
    override val uploadSpeed: String = "Upload"
    override val downloadSpeed: String = "Download"
    override val forceStop: String = "Force Stop"
    /**
     * This ends with three literal periods rather than a single ellipsis character, as loggingOut
     * and disconnectingVpn also do. Keep the same form if matching text is added.
     */
    override val disconnecting: String = "Disconnecting..."
    override val time: String = "Time"

    // Region selection
    override val selectCountry: String = "Select Country"
    /**
     * The value is lowercase and plural with no count in it, so it only reads naturally after a
     * number placed before it, for example "12 servers".
     */
    override val servers: String = "servers"
    override val retry: String = "Retry"
    override val underMaintenance: String = "Under Maintenance"

    // Connection progress
    override val connectingToVpn: String = "Connecting to UIN..."
    override val pleaseWaitWhileConnecting: String = "Please wait while we connect to UIN..."
    /**
     * Both values are short tags with no trailing punctuation, so they can stand alone as labels.
     */
    override val autoMatch: String = "Auto-match"
    override val recommended: String = "Recommended"

    // Settings
    override val settings: String = "Settings"
    override val viewSubscription: String = "View Subscription"
    override val viewAllPackages: String = "View All Packages"
    override val language: String = "Language"
    override val logout: String = "Logout"

    // 个人资料Settings界面
    override val profile: String = "Profile"
    override val devices: String = "Devices"
    override val inviteFriends: String = "Invite Friends"
    override val theme: String = "Theme"
    override val aboutUs: String = "About Us"
    override val faq: String = "FAQ"
    override val termsOfService: String = "Terms of Service"
    override val privacyPolicy: String = "Privacy Policy"
    override val contactUs: String = "Contact Us"
    override val officialWebsite: String = "Official Website"
    override val checkForUpdates: String = "Check for Updates"
    override val alreadyLatestVersion: String = "Already the latest version"
    override val appVersion: String = "Application Version"
    /**
     * The shown text is decided by the values, not the member names: officialUIChatCustomerService
     * holds an account title with the app name, and the customer-service wording is in
     * officialUIChatCustomerServiceHighlight.
     */
    override val officialUIChatAccount: String = "Official UIChat - Official Account"
    override val officialUIChatCustomerService: String = "Official UIN - Official Account"
    override val contactEmail: String = "Contact Email"
    /**
     * The prefix ends with a space and the suffix starts with a period. Putting the highlight
     * string between them therefore reads as one sentence: prefix, then highlight, then suffix.
     * Trimming either value would run words together or leave a stray space before the period.
     */
    override val fastProblemResolutionPrefix: String = "*For fast problem resolution, we recommend adding "
    override val officialUIChatCustomerServiceHighlight: String = "Official UIChat - UIN Customer Service"
    override val fastProblemResolutionSuffix: String = ". We will respond at the first opportunity for faster and more convenient processing!"
    override val followSystem: String = "Follow System"
    override val version: String = "Version"

    /**
     * These progress texts sit outside any grouping comment, but they follow the same
     * trailing-ellipsis form as disconnecting.
     */
    override val loggingOut: String = "Logging out..."
    override val disconnectingVpn: String = "Disconnecting UIN..."

    override val uinUser: String = "UIN User"

    // Device Binding
    override val bindDevice: String = "Bind Device"
    override val bindDeviceDescription: String = "Device Binding Instructions"
    /**
     * The emoji lies outside the Basic Multilingual Plane, so it takes two UTF-16 chars.
     * String.length and any substring or truncation by index count it twice.
     */
    override val betaNotice: String = "🎉 Welcome to UIN Beta!"
    /**
     * The limits here are plain text and are not derived from any value in this object. If the
     * device count or the 30-day period changes, this line, deviceChangeFrequency and bindWarning
     * must all be edited together to stay consistent.
     */
    override val maxDevicesPerAccount: String = "Each account can bind 2 devices"
    override val deviceChangeFrequency: String = "Devices can only be changed once every 30 days"
    override val deviceUsageRights: String = "Bound devices will be used as proof of account usage rights"
    override val deviceReplaceWarning: String = "Changing devices will overwrite old device binding records"
    override val frequentChangeWarning: String = "Please do not change devices frequently to avoid affecting normal use"
    override val securityNote: String = "For your account security, binding operations require authorization confirmation."
    override val canBindNewDevice: String = "Can bind new device"
    override val deviceLimitReached: String = "Device limit reached"
    override val nextRebindTime: String = "Next rebind available"
    override val device: String = "Device"
    override val unnamedDevice: String = "Unnamed Device"
    override val currentDevice: String = "Current Device"
    override val currentDeviceIdLabel: String = "Current Device ID"
    override val currentDeviceIdHint: String = "This ID identifies this phone when it is bound to your account"
    override val clickBelowToBind: String = "Tap the button below to bind this device"
    override val remove: String = "Remove"
    override val noDevicesBound: String = "No devices bound"
    override val bindDeviceConfirmTitle: String = "Confirm Device Binding"
    override val bindDeviceConfirmMessage: String = "Are you sure you want to bind this device?"
    override val deviceName: String = "Device Name"
    override val deviceId: String = "Device ID"
    /**
     * This repeats the 30-day period stated in deviceChangeFrequency, so the two must be kept in
     * step.
     */
    override val bindWarning: String = "Note: Cannot change device within 30 days after binding"
    override val confirmBind: String = "Confirm Binding"
    override val deviceBindSuccess: String = "Device bound successfully"
    override val deviceBindFailed: String = "Failed to bind device"
    override val deviceAlreadyBound: String = "Device already bound"
    override val removeDeviceConfirmTitle: String = "Confirm Device Removal"
    override val removeDeviceConfirmMessage: String = "Are you sure you want to remove this device?"
    override val removeWarning: String = "Note: This device will not be able to use UIN service after removal"
    override val confirmRemove: String = "Confirm Removal"
    override val deviceRemoveSuccess: String = "Device removed successfully"
    override val deviceRemoveFailed: String = "Failed to remove device"
    /**
     * The message puts a fixed reason after a colon, and no detail is inserted into it, so it
     * reads the same whatever information was lacking.
     */
    override val missingInfoError: String = "Cannot remove device: Missing required information"
    override val authenticationRequired: String = "Authentication required"
    override val error: String = "Error"

    // VPN Connection Errors
    override val unknownError: String = "Unknown error"
    /**
     * These values are full sentences ending with a period, unlike the title-style labels such as
     * connectionError. They are meant to stand alone as a message body.
     */
    override val pleaseLoginFirst: String = "Please login first to use UIN"
    override val vpnPermissionRequired: String = "UIN permission required. Please grant permission and try again."
    override val invalidVlessConfig: String = "Invalid VLESS configuration from server"
    override val failedToAssignNode: String = "Failed to assign UIN node"
    override val deviceNotFound: String = "Device not found. Please bind your device first."
    override val connectionError: String = "Connection Error"
    override val failedToConnect: String = "Failed to connect"
    override val noInternetConnection: String = "No Internet Connection"
    override val checkInternetConnection: String = "Please check your internet connection and try again"
    override val alreadyConnected: String = "You are already connected to a UIN node"

    // VPN Connection Progress Status
    override val statusConfiguring: String = "Configuring..."
    override val statusConnectingToNetwork: String = "Connecting to network..."
    override val statusCheckingConnection: String = "Checking connection..."
    override val statusRequestingServer: String = "Requesting secure server assignment..."
    override val statusInitializingSecurity: String = "Initializing security protocols..."
    override val statusCreatingTunnel: String = "Creating encrypted tunnel..."
    override val statusVerifyingConnection: String = "Verifying connection integrity..."
    override val statusFinalizingConnection: String = "Finalizing secure connection..."
    override val statusEnsuringSecurity: String = "Ensuring your connection is secure and private..."
    override val statusOptimizingSpeed: String = "Optimizing connection speed..."
    override val statusValidatingCredentials: String = "Validating server credentials..."
    override val statusConnectingToServer: String = "Connecting to the fastest available server..."
    override val statusEstablishingEncryption: String = "Establishing end-to-end encryption..."
    override val statusAlmostReady: String = "Almost ready - finalizing security protocols..."
    override val statusReconnecting: String = "Reconnecting to maintain security..."
    override val statusSwitchingServers: String = "Switching to new server for better performance..."
    override val statusRecoveringConnection: String = "Recovering connection - please wait..."

    // Switch Server
    override val switchVpnServer: String = "Switch Country"
    /**
     * The question stops before its object and has no question mark. A caller must append the
     * target country name and the closing punctuation for it to read as a sentence.
     */
    override val switchServerQuestion: String = "Do you want to switch to"
    override val switchServerWarning: String = "This will disconnect your current country and reconnect to the new country."

    // Bottom Navigation
    override val connectButton: String = "Connect"
    override val home: String = "Home"
    override val countries: String = "Countries"

    // Onboarding Screen
    override val secureInternetTitle: String = "Secure the Internet. Instantly."
    /**
     * The subtitle holds two sentences in one value, so any layout that limits lines must allow
     * for its length.
     */
    override val secureInternetSubtitle: String = "Decentralized login. Encrypted browsing. Connect with your wallet and stay private online."
    override val loginWithUIChat: String = "Login with UIChat"
    override val dontHaveUIChat: String = "Don't have UIChat?"
    override val downloadNow: String = "Download now"
    override val uichatNotFound: String = "UIChat app not found. Please install UIChat first."
    override val authenticating: String = "Authenticating..."
    override val failedToAuthenticate: String = "Failed to authenticate"

    // Features Onboarding Screen
    override val featureSpeedTitle: String = "Network Acceleration Optimization"
    /**
     * This is the longest description in the group. Its length should be considered when fitting
     * it into a fixed-height layout alongside the shorter descriptions below.
     */
    override val featureSpeedDesc: String = "Relying on intelligent network optimization and underlying acceleration technology, it achieves efficient transmission and stable operation, ensuring smooth connections and a faster, more stable, and more seamless experience."
    override val featureHideIpTitle: String = "Keep Your Privacy Safe"
    override val featureHideIpDesc: String = "Automatically hides your real IP address and enables security measures to prevent data and request leaks."
    override val featureEncryptionTitle: String = "Full Encryption"
    override val featureEncryptionDesc: String = "All data transmission is encrypted to ensure your information is completely secure."
    override val featureLeakProtectionTitle: String = "Leak Protection"
    override val featureLeakProtectionDesc: String = "Automatically enables security mechanisms to prevent DNS and traffic leaks."
    override val featureMultiRegionTitle: String = "Multi-Region Support"
    /**
     * Like the other feature descriptions, this is a single sentence ending with a period, paired
     * with the title on the line above.
     */
    override val featureMultiRegionDesc: String = "Connect to global nodes with one tap and enjoy network resources from different regions."
}

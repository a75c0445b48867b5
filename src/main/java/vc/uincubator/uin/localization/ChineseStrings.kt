/*
 * Supplies the Chinese text for the Strings interface as a singleton object, so code typed against
 * Strings can use this language without other changes. Every member is a constant string override,
 * with no logic, state or call order. The groups run login, home, server selection, settings,
 * devices, errors, connection status, switch dialog, navigation, extended login and home features.
 */
package vc.uincubator.uin.localization

/**
 * 🇨🇳 Chinese (China) strings
 */
object ChineseStrings : Strings {
    /**
     * The app name stays "UIN" in Latin letters rather than being translated. connectingToVpn,
     * disconnectingVpn, vpnPermissionRequired and other entries repeat the same name inside their
     * text, so renaming the app means editing them as well.
     */
    override val appName = "UIN"
    
    // General
    override val cancel = "取消"
    override val confirm = "确认"
    override val save = "保存"
    override val back = "返回"
    
    // Login Screen
    override val loginTitle = "登录"
    /**
     * This holds the same text as loginTitle. They are separate members, so the title and the
     * button can change independently.
     */
    override val loginButton = "登录"
    override val downloadUIChat = "下载 UIChat"
    /**
     * The store names are kept in their original Latin form, and officialWebsiteDownload matches
     * officialWebsite further down.
     */
    override val appStore = "App Store"
    override val playStore = "Google Play"
    override val officialWebsiteDownload = "官方网站"
    
    // Home Screen / VPN
    override val homeTitle = "首页"
    override val connected = "已连接"
    override val disconnected = "未连接"
    override val connect = "连接"
    override val disconnect = "断开"
    override val selectServer = "选择服务器"
    override val noRegionSelected = "未选择地区"
    override val connectionStatus = "连接状态"
    override val ipAddress = "IP 地址"
    override val uploadSpeed = "上传"
    override val downloadSpeed = "下载"
    override val forceStop = "强制停止"
    override val disconnecting = "正在断开..."
    override val time = "时间"
    
    // Server Selection Screen
    override val selectCountry = "选择国家"
    override val servers = "服务器"
    override val retry = "重试"
    override val underMaintenance = "维护中"
    /**
     * Here and in several later entries the text shows the app name UIN where the member name says
     * Vpn.
     */
    override val connectingToVpn = "正在连接到UIN..."
    override val pleaseWaitWhileConnecting = "请稍候，我们正在连接到UIN..."
    override val autoMatch = "自动匹配"
    override val recommended = "推荐"
    
    // Settings Screen
    override val settings = "设置"
    override val viewSubscription = "查看订阅"
    override val viewAllPackages = "查看所有套餐"
    override val language = "语言"
    override val logout = "退出登录"
    override val profile = "个人资料"
    override val devices = "设备"
    override val inviteFriends = "邀请好友"
    override val theme = "主题"
    override val aboutUs = "关于我们"
    /**
     * This entry mixes the Latin abbreviation FAQ with its Chinese phrase instead of using Chinese
     * alone.
     */
    override val faq = "FAQ 常见问题"
    override val termsOfService = "服务条款"
    override val privacyPolicy = "隐私政策"
    override val contactUs = "联系我们"
    override val officialWebsite = "官方网站"
    override val checkForUpdates = "版本更新"
    override val alreadyLatestVersion = "已是最新版本"
    override val appVersion = "应用版本"
    override val officialUIChatAccount = "官方 UIChat - 官方号"
    /**
     * Despite its member name, this text reads as an official UIN account. The UIChat
     * customer-service wording lives in officialUIChatCustomerServiceHighlight.
     */
    override val officialUIChatCustomerService = "官方 UIN - 官方号"
    override val contactEmail = "联系邮箱"
    /**
     * The prefix opens with an asterisk and has no closing punctuation. The highlight then the
     * suffix are meant to follow it, giving one sentence: "*for fast resolution we recommend
     * adding [highlight], and we will reply first".
     */
    override val fastProblemResolutionPrefix = "*如需快速解决问题，推荐添加"
    override val officialUIChatCustomerServiceHighlight = "官方 UIChat - UIN客服"
    /**
     * The suffix begins with a full-width comma, so nothing should be placed between it and the
     * highlight text.
     */
    override val fastProblemResolutionSuffix = "，我们将第一时间为您处理和回复，沟通更快捷、方便！"
    override val followSystem = "跟随系统设置"
    override val version = "版本"
    override val loggingOut = "正在退出登录..."
    override val disconnectingVpn = "正在断开UIN连接..."
    override val uinUser = "UIN用户"
    
    // Device Management
    override val bindDevice = "绑定设备"
    override val bindDeviceDescription = "绑定设备说明"
    override val betaNotice = "🎉 欢迎参与 UIN Beta 测试！"
    /**
     * The 2-device and 30-day figures are literal text. No value in this object is tied to them,
     * so they match any real limit only if kept in step by hand.
     */
    override val maxDevicesPerAccount = "每个账号可绑定 2 台设备"
    override val deviceChangeFrequency = "每 30 天仅可更换一次设备"
    override val deviceUsageRights = "已绑定的设备将作为您账户使用权限的依据"
    override val deviceReplaceWarning = "若更换设备，将会覆盖旧设备的绑定记录"
    override val frequentChangeWarning = "请勿频繁更换设备，以免影响正常使用"
    override val securityNote = "为了您的账户安全，绑定操作需要进行授权确认。"
    override val canBindNewDevice = "可绑定新设备"
    override val deviceLimitReached = "设备已达上限"
    override val nextRebindTime = "下次可更换时间"
    override val device = "设备"
    override val unnamedDevice = "未命名设备"
    override val currentDevice = "当前设备"
    override val currentDeviceIdLabel = "当前设备ID"
    override val currentDeviceIdHint = "绑定到您的账户后，此ID用于识别本设备"
    override val clickBelowToBind = "点击下方按钮绑定当前设备"
    override val remove = "移除"
    override val noDevicesBound = "暂无绑定设备"
    override val bindDeviceConfirmTitle = "绑定设备确认"
    override val bindDeviceConfirmMessage = "您确定要绑定当前设备吗？"
    override val deviceName = "设备名称"
    override val deviceId = "设备ID"
    /**
     * This repeats the 30-day figure from deviceChangeFrequency, so both strings need the same
     * edit if the period changes.
     */
    override val bindWarning = "注意: 绑定后30天内无法更换设备"
    override val confirmBind = "确认绑定"
    override val deviceBindSuccess = "设备绑定成功"
    override val deviceBindFailed = "绑定失败"
    override val deviceAlreadyBound = "设备已绑定"
    override val removeDeviceConfirmTitle = "移除设备确认"
    override val removeDeviceConfirmMessage = "您确定要移除该设备吗？"
    override val removeWarning = "注意: 移除后该设备将无法使用UIN服务"
    override val confirmRemove = "确认移除"
    override val deviceRemoveSuccess = "设备移除成功"
    override val deviceRemoveFailed = "移除失败"
    override val missingInfoError = "无法移除设备：缺少必要信息"
    override val authenticationRequired = "需要身份验证"
    override val error = "错误"
    override val unknownError = "未知错误"
    override val pleaseLoginFirst = "请先登录"
    
    // VPN Errors
    override val vpnPermissionRequired = "需要UIN权限。请授予权限后重试。"
    /**
     * VLESS is a protocol name and is left untranslated.
     */
    override val invalidVlessConfig = "服务器返回的VLESS配置无效"
    override val failedToAssignNode = "分配节点失败"
    override val deviceNotFound = "未找到设备。请先绑定您的设备。"
    override val connectionError = "连接错误"
    override val failedToConnect = "连接失败"
    override val noInternetConnection = "无网络连接"
    override val checkInternetConnection = "请检查您的网络连接后重试"
    override val alreadyConnected = "您已连接到UIN节点"
    
    // Connection Status
    override val statusConfiguring = "正在配置..."
    override val statusConnectingToNetwork = "正在连接网络..."
    override val statusCheckingConnection = "正在检查连接..."
    override val statusRequestingServer = "正在请求安全服务器分配..."
    override val statusInitializingSecurity = "正在初始化安全协议..."
    override val statusCreatingTunnel = "正在创建加密隧道..."
    override val statusVerifyingConnection = "正在验证连接完整性..."
    override val statusFinalizingConnection = "正在完成安全连接..."
    override val statusEnsuringSecurity = "正在确保您的连接安全私密..."
    override val statusValidatingCredentials = "正在验证服务器凭据..."
    override val statusConnectingToServer = "正在连接到最快的可用服务器..."
    override val statusEstablishingEncryption = "正在建立端到端加密..."
    override val statusAlmostReady = "即将完成 - 正在完成安全协议..."
    override val statusOptimizingSpeed = "正在优化连接速度..."
    override val statusReconnecting = "正在重新连接以维护安全性..."
    override val statusSwitchingServers = "正在切换到新服务器以获得更好性能..."
    override val statusRecoveringConnection = "正在恢复连接 - 请稍候..."
    
    // Server Switch Dialog
    override val switchVpnServer = "切换服务器"
    /**
     * The text stops at "switch to" with no server name or question mark. It reads as a whole
     * question only when a server name and closing punctuation are put after it.
     */
    override val switchServerQuestion = "您要切换到"
    override val switchServerWarning = "这将断开当前的连接并重新连接到新服务器。"
    /**
     * This matches connect, and in the same way home below matches homeTitle. These are kept as
     * separate members, so they can differ without touching each other.
     */
    override val connectButton = "连接"
    
    // Bottom Navigation
    override val home = "首页"
    override val countries = "国家"
    
    // Login Screen Extended
    override val secureInternetTitle = "即时保护互联网安全"
    override val secureInternetSubtitle = "去中心化登录。加密浏览。使用钱包连接，保持在线隐私。"
    override val loginWithUIChat = "使用 UIChat 登录"
    override val dontHaveUIChat = "还没有 UIChat？"
    override val downloadNow = "立即下载"
    override val uichatNotFound = "未找到 UIChat。请先安装 UIChat。"
    /**
     * Unlike the other progress strings, which use three ASCII periods, this one ends with three
     * full-width full stops.
     */
    override val authenticating = "正在验证。。。"
    override val failedToAuthenticate = "验证失败"
    
    // Home Screen Features
    override val featureSpeedTitle = "网络加速优化"
    /**
     * The feature descriptions are single strings with no line breaks, so line wrapping is left
     * entirely to whatever displays them.
     */
    override val featureSpeedDesc = "依托智能网络优化与底层加速技术，实现高效传输与稳定运行，保障连接畅通顺滑，让体验更加快速、稳定与丝滑。"
    override val featureHideIpTitle = "保护上网隐私"
    override val featureHideIpDesc = "自动保护您的真实IP地址，并启用安全机制，避免数据与请求被泄露。"
    override val featureEncryptionTitle = "全程加密"
    override val featureEncryptionDesc = "所有数据传输均加密处理，确保您的信息安全无忧。"
    override val featureLeakProtectionTitle = "防止网络泄露"
    override val featureLeakProtectionDesc = "自动启用安全机制，防止 DNS 和流量泄露。"
    override val featureMultiRegionTitle = "支持多区域节点"
    override val featureMultiRegionDesc = "一键连接全球节点，畅享不同地区的网络资源。"
}

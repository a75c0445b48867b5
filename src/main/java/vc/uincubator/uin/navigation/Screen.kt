package vc.uincubator.uin.navigation

/**
 * Sealed class representing all possible screens in the app
 */
sealed class Screen(val route: String) {
    object Home : Screen("home")
    object Devices : Screen("devices")
    object Settings : Screen("settings")
    object Login : Screen("login")
    object Countries: Screen("countries")
    object AboutUs: Screen("about_us")
    object ContactUs: Screen("contact_us")
    /**
     * Callers must fill in the {url} and {title} query placeholders, with encoded values, before
     * navigating.
     */
    object WebView : Screen("webview?url={url}&title={title}")
}

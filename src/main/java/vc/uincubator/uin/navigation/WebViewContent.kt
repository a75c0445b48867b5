package vc.uincubator.uin.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import vc.uincubator.uin.ui.screens.WebViewScreen

class WebViewContent(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(backStackEntry: NavBackStackEntry) {
        // A missing argument bundle or key becomes an empty string rather than null.
        val url = backStackEntry.arguments?.getString("url") ?: ""
        val title = backStackEntry.arguments?.getString("title") ?: ""
        // Arguments arrive percent-encoded in the route (callers use Uri.encode) and navigation has
        // already decoded them, for example "a%2Fb" to "a/b"; decoding again would alter a "%" or "+".
        WebViewScreen(navController = navController, url = url, title = title)
    }
}

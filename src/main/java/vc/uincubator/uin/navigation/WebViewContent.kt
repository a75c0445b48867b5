package vc.uincubator.uin.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import java.net.URLDecoder
import vc.uincubator.uin.ui.screens.WebViewScreen

class WebViewContent(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(backStackEntry: NavBackStackEntry) {
        // A missing argument bundle or key becomes an empty string rather than null.
        val encodedUrl = backStackEntry.arguments?.getString("url") ?: ""
        val encodedTitle = backStackEntry.arguments?.getString("title") ?: ""
        // Arguments arrive URL-encoded in the route, for example "a%2Fb" becomes "a/b". A "+"
        // decodes to a space.
        val url = if (encodedUrl.isNotEmpty()) URLDecoder.decode(encodedUrl, "UTF-8") else ""
        val title = if (encodedTitle.isNotEmpty()) URLDecoder.decode(encodedTitle, "UTF-8") else ""
        WebViewScreen(navController = navController, url = url, title = title)
    }
}

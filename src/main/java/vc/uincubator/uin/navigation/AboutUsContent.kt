package vc.uincubator.uin.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import vc.uincubator.uin.ui.screens.AboutUsScreen

/**
 * Content composable for the About Us screen route
 */
class AboutUsContent(
    private val navController: NavHostController
) {
    /**
     * Build the About Us screen content
     */
    @Composable
    operator fun invoke(backStackEntry: NavBackStackEntry) {
        // The back stack entry is not read. The screen drives its own navigation through the
        // shared controller.
        AboutUsScreen(navController = navController)
    }
}

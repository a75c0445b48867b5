package vc.uincubator.uin.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import vc.uincubator.uin.ui.screens.DevicesScreen

/**
 * Content composable for the Devices screen route
 */
class DevicesContent(
    private val navController: NavHostController
) {
    /**
     * Build the Devices screen content
     */
    @Composable
    operator fun invoke(backStackEntry: NavBackStackEntry) {
        // The back stack entry is not read. The screen drives its own navigation through the
        // shared controller.
        DevicesScreen(navController = navController)
    }
}

/*
 * Builds the Settings route by handing the VPN view model and navigation controller to
 * SettingsScreen. Logout becomes a write to the shared login flag.
 */
package vc.uincubator.uin.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import vc.uincubator.uin.ui.screens.SettingsScreen
import vc.uincubator.uin.vpn.VpnViewModel

/**
 * Content composable for the Settings screen route
 */
class SettingsContent(
    private val vpnViewModel: VpnViewModel,
    private val navController: NavHostController,
    private val isLoggedIn: MutableState<Boolean>
) {
    /**
     * Build the Settings screen content
     */
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // Setting the shared MutableState to false recomposes every reader of isLoggedIn. This
        // class never sets it back to true.
        SettingsScreen(
            onLogout = { isLoggedIn.value = false },
            model = vpnViewModel,
            navController = navController
        )
    }
}

/*
 * Builds the Countries route. It observes VPN state from the view model and gives CountriesScreen
 * callbacks to go home, switch the VPN on, or ask for VPN permission. The permission path calls
 * the caller-supplied onRequestVpnPermission with the Intent and the toggle to run afterwards.
 */
package vc.uincubator.uin.navigation

import android.content.Intent
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import vc.uincubator.uin.ui.screens.CountriesScreen
import vc.uincubator.uin.vpn.VpnViewModel

/**
 * Content composable for the Countries screen route
 */
class CountriesContent(
    private val vpnViewModel: VpnViewModel,
    private val navController: NavHostController,
    private val onRequestVpnPermission: (Intent, () -> Unit) -> Unit
) {
    /**
     * Build the Countries screen content
     */
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // collectAsState recomposes this content whenever vpnState emits, so the screen always
        // sees the latest value.
        val vpnState by vpnViewModel.vpnState.collectAsState()
        
        val onNavigateHome: () -> Unit = {
            navController.navigate(Screen.Home.route) {
                // Pops up to and including the existing Home entry, then pushes a new one, so a
                // stack of Home, Countries ends as just Home.
                popUpTo(Screen.Home.route) {
                    inclusive = true
                }
                launchSingleTop = true
            }
        }
        
        val onToggleVpn: () -> Unit = {
            vpnViewModel.toggleVpn(true)
        }
        
        // Once the user allows the VPN, the switch goes on.
        val onRequestPermission: (Intent) -> Unit = { intent ->
            onRequestVpnPermission(intent, onToggleVpn)
        }
        
        CountriesScreen(
            onNavigateToHome = onNavigateHome,
            onToggleVpn = onToggleVpn,
            onRequestVpnPermission = onRequestPermission,
            vpnState = vpnState
        )
    }
}

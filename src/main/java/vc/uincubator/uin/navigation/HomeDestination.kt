/*
 * Builds the home route's content by wrapping navigation and VPN actions into handlers for
 * HomeScreen, each remembered against what it captures so HomeScreen gets the same lambda
 * instances across recompositions.
 */
package vc.uincubator.uin.navigation

import android.content.Intent

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController

import vc.uincubator.uin.ui.screens.HomeScreen
import vc.uincubator.uin.vpn.VpnViewModel

/**
 * The permission handler passed in receives a callback that starts the VPN service; whether and
 * when it runs is decided by onRequestVpnPermission.
 */
@Composable
fun AnimatedContentScope.HomeDestination(
    backStackEntry: NavBackStackEntry,
    onRequestVpnPermission: (Intent, () -> Unit) -> Unit,
    vpnViewModel: VpnViewModel,
    navController: NavHostController
) {
    // Стабильные обработчики для HomeScreen
    val onRequestPermission = remember(onRequestVpnPermission, vpnViewModel) {
        { intent: Intent ->
            onRequestVpnPermission(intent) { vpnViewModel.startVpnService() }
        }
    }

    val onNavigateToCountries = remember(navController) {
        {
            navController.navigate(Screen.Countries.route) {
                // Pops back to the graph's start destination while saving the popped screens'
                // state, so the stack holds start plus Countries; launchSingleTop avoids a
                // duplicate Countries entry and restoreState brings back its saved state.
                popUpTo(navController.graph.findStartDestination().id) {
                    saveState = true
                }
                launchSingleTop = true
                restoreState = true
            }
        }
    }

    val onDevicesClick = remember(navController) {
        {
            // Same options as the Countries handler, applied to the Devices route.
            navController.navigate(Screen.Devices.route) {
                popUpTo(navController.graph.findStartDestination().id) {
                    saveState = true
                }
                launchSingleTop = true
                restoreState = true
            }
        }
    }

    HomeScreen(
        onRequestVpnPermission = onRequestPermission,
        onConnectClick = onNavigateToCountries,
        onNavigateToDevices = onDevicesClick,
        model = vpnViewModel
    )
}

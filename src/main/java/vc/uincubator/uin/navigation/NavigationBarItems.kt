/*
 * Renders one bottom navigation item per entry in items, marking the one whose route matches the
 * current back stack destination and navigating to that route on click. Selection drives the icon
 * choice and the label weight.
 */
package vc.uincubator.uin.navigation

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight

import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavDestination.Companion.hierarchy
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController

@Composable
fun RowScope.NavigationBarItems(
    items: List<BottomNavItem>,
    navBackStackEntry: State<NavBackStackEntry?>,
    navController: NavHostController
) {
    // A null entry leaves every item unselected.
    val currentDestination = navBackStackEntry.value?.destination

    // An item is selected when the current destination or any graph enclosing it has the item's
    // route, so a tab stays highlighted while inside a nested graph.
    items.forEach { item ->
        val selected = currentDestination?.hierarchy?.any { it.route == item.screen.route } == true

        // Стабильные параметры для NavigationBarItem
        val navigationBarItemColors = NavigationBarItemDefaults.colors(
            selectedTextColor = Color.Black,
            indicatorColor = Color.Transparent
        )

        // Стабильный обработчик клика
        val onNavigate = remember(navController, item) {
            {
                navController.navigate(item.screen.route) {
                    // Pops to the start destination saving state, reuses an entry already on top,
                    // and restores saved state, so switching between tabs keeps a single stack
                    // rooted at the start destination.
                    popUpTo(navController.graph.findStartDestination().id) {
                        saveState = true
                    }
                    launchSingleTop = true
                    restoreState = true
                }
            }
        }

        // With a transparent indicator, selection shows only through the swapped icon, black label
        // text and SemiBold weight.
        NavigationBarItem(
            selected = selected,
            onClick = onNavigate,
            icon = {
                Image(
                    painter = painterResource(
                        if (selected) item.selectedIconRes else item.iconRes
                    ),
                    contentDescription = item.title
                )
            },
            label = {
                Text(
                    text = item.title,
                    fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium
                )
            },
            colors = navigationBarItemColors
        )
    }
}

package vc.uincubator.uin.navigation

/**
 * Data class representing a bottom navigation item
 * @param screen The screen this navigation item leads to
 * @param title The title to display in the navigation bar
 * @param iconRes Resource ID for the icon
 * @param selectedIconRes Resource ID for the selected icon
 */
data class BottomNavItem(
    val screen: Screen,
    val title: String,
    val iconRes: Int,
    val selectedIconRes: Int
)

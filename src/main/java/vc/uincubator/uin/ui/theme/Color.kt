/*
 * Named colors for the Compose UI, each given as an ARGB literal.
 */
package vc.uincubator.uin.ui.theme

import androidx.compose.ui.graphics.Color

val lightGrey = Color(0xFFE0E0E0)
val darkGrey = Color(0xFF616161)
val primaryOrange = Color(0xFFFF6D00)
val dangerRed = Color(0xFFD32F2F)

@file:JvmName("LocalizationManagerKt")

package vc.uincubator.uin.localization

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember

/**
 * There is no default manager: reading this outside ProvideLocalization throws
 * IllegalStateException.
 */
val LocalLocalization = compositionLocalOf<LocalizationManager> {
    error("LocalizationManager not provided")
}

@Composable
fun ProvideLocalization(
    localizationManager: LocalizationManager,
    content: @Composable () -> Unit
) {
    CompositionLocalProvider(
        LocalLocalization provides localizationManager,
        content = content
    )
}

@Composable
fun rememberStrings(): Strings {
    val localizationManager = LocalLocalization.current
    // Reading the state through the delegate makes this composable recompose when the language
    // changes.
    val currentLanguage by localizationManager.currentLanguage
    // Keyed on the language, so the Strings object is fetched again only after a switch.
    return remember(currentLanguage) {
        localizationManager.getStrings()
    }
}

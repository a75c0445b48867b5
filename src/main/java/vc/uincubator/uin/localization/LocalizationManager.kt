/*
 * Keeps the chosen language both in SharedPreferences and in Compose state, and hands out the
 * matching string table. setLanguage updates the state first, so composables reading it recompose,
 * then saves the code asynchronously with apply. A manager must be provided through
 * ProvideLocalization before rememberStrings or LocalLocalization.current is read; otherwise the
 * default factory throws.
 */
package vc.uincubator.uin.localization

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember

class LocalizationManager(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("language_prefs", Context.MODE_PRIVATE)
    private val languageKey = "selected_language"

    private val _currentLanguage = mutableStateOf(loadLanguage())
    /**
     * This is exposed as a MutableState, so a write through it changes the returned strings but
     * skips saveLanguage, unlike setLanguage.
     */
    val currentLanguage: MutableState<Language> = _currentLanguage

    fun setLanguage(language: Language) {
        _currentLanguage.value = language
        saveLanguage(language)
    }

    // The same as getStrings(); the JVM name keeps the two apart.
    @get:JvmName("strings") val strings: Strings get() = getStrings()

    fun getStrings(): Strings {
        return when (_currentLanguage.value) {
            Language.ENGLISH -> EnglishStrings
            Language.CHINESE -> ChineseStrings
        }
    }

    private fun loadLanguage(): Language {
        // A missing key yields English's code, and the elvis also covers a null return from
        // getString.
        val code = prefs.getString(languageKey, Language.ENGLISH.code) ?: Language.ENGLISH.code
        return Language.fromCode(code)
    }

    private fun saveLanguage(language: Language) {
        prefs.edit().putString(languageKey, language.code).apply()
    }
}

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
    val currentLanguage by localizationManager.currentLanguage
    // Keyed on the language read above, so the table is looked up again only when the language
    // changes.
    return remember(currentLanguage) {
        localizationManager.getStrings()
    }
}

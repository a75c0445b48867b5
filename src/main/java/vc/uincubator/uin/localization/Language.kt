/*
 * Lists the supported app languages with their stored codes; fromCode falls back to English for
 * any unknown code.
 */
package vc.uincubator.uin.localization

enum class Language(val code: String, val displayName: String) {
    ENGLISH("en", "English"),
    CHINESE("zh-CN", "中文");

    companion object {
        fun fromCode(code: String): Language {
            return values().find { it.code == code } ?: ENGLISH
        }
    }
}

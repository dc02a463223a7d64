/*
 * Maps each language choice to a stored string and a language tag, with SYSTEM having an empty
 * tag.
 */
package io.alsabex.fluxs

enum class FluxsLanguageMode(
    val storageValue: String,
    val languageTag: String,
) {
    SYSTEM("system", ""),
    RUSSIAN("ru", "ru"),
    ENGLISH("en", "en");

    companion object {
        /**
         * Null or unrecognized stored values resolve to SYSTEM.
         */
        fun fromStorageValue(value: String?): FluxsLanguageMode =
            entries.firstOrNull { it.storageValue == value } ?: SYSTEM
    }
}

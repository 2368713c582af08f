/*
 * Holds the app language, always "th" or "en", in Compose state mirrored to private shared
 * preferences; initialize loads the saved choice at startup, and choose saves it and then updates
 * the state.
 */
package com.welnelor.batterymonitoring.i18n

import android.content.Context
import androidx.compose.runtime.mutableStateOf

object AppLanguage {
    private const val PREFERENCES = "battery_language"
    private const val KEY = "language"
    private val codeState = mutableStateOf("en")

    val code: String get() = codeState.value

    fun initialize(context: Context) {
        codeState.value = normalize(
            context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .getString(KEY, "en")
        )
    }

    fun choose(context: Context, language: String) {
        val normalized = normalize(language)
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .edit().putString(KEY, normalized).apply()
        // Because this is Compose state, composables that read code recompose in the new language.
        codeState.value = normalized
    }

    // Anything other than Thai falls back to English
    private fun normalize(language: String?) = if (language == "th") "th" else "en"
}

/*
 * Holds the app's settings as one immutable Settings value in a StateFlow, read once from private
 * SharedPreferences when the object is built. Every setter goes through update, which builds the
 * next value from the current one, publishes it, and then writes all three keys together. Disabled
 * source IDs are stored as a single comma-joined string.
 */
package com.elmeza.core.storage

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Impostazioni locali dell'app:
 * - quali fonti sono disabilitate (default: tutte abilitate),
 * - il prefisso delle API e il token di sessione.
 */
class SettingsStore(context: Context) {
    private val prefs = context.getSharedPreferences("nextdays.settings", Context.MODE_PRIVATE)

    private val _state = MutableStateFlow(load())
    val state: StateFlow<Settings> = _state.asStateFlow()

    val current: Settings get() = _state.value

    fun setSourceEnabled(id: String, enabled: Boolean) = update {
        it.copy(
            disabledSources = if (enabled) it.disabledSources - id
            else it.disabledSources + id,
        )
    }

    fun resetSources() = update { it.copy(disabledSources = emptySet()) }

    fun setApiPrefix(prefix: String?) = update { it.copy(apiPrefix = prefix) }

    fun setToken(token: String?) = update { it.copy(token = token) }

    private fun update(transform: (Settings) -> Settings) {
        val next = transform(_state.value)
        _state.value = next
        // A null prefix or token is passed to putString as null, which SharedPreferences treats as
        // removing the key, so load reads it back as null.
        prefs.edit()
            .putString(KEY_SOURCES, next.disabledSources.joinToString(","))
            .putString(KEY_API, next.apiPrefix)
            .putString(KEY_TOKEN, next.token)
            .apply()
    }

    /**
     * Blank pieces are dropped, so the default empty string gives an empty set instead of a set
     * holding one empty ID.
     */
    private fun load() = Settings(
        disabledSources = prefs.getString(KEY_SOURCES, "")
            .orEmpty()
            .split(",")
            .filter { it.isNotBlank() }
            .toSet(),
        apiPrefix = prefs.getString(KEY_API, null),
        token = prefs.getString(KEY_TOKEN, null),
    )

    private companion object {
        const val KEY_SOURCES = "disabled_sources"
        const val KEY_API = "api_prefix"
        const val KEY_TOKEN = "token"
    }
}

/*
 * Keeps installed apps as a StateFlow list, loaded at construction from JSON in private
 * SharedPreferences and saved in full after each record call. Recording replaces any entry whose
 * repo matches ignoring case, and the new entry goes to the end.
 */
package com.elmeza.core.storage

import android.content.Context
import android.content.SharedPreferences
import com.elmeza.core.model.InstalledApp
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

/**
 * Local, SharedPreferences-backed registry of apps NextDays has installed. Keyed by repo so
 * recording an app replaces the prior entry for the same repo.
 */
class InstallRegistry(context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences("nextdays.installed", Context.MODE_PRIVATE)
    /**
     * Declared after prefs because load() reads it during construction.
     */
    private val _items = MutableStateFlow(load())
    val items: StateFlow<List<InstalledApp>> = _items.asStateFlow()

    fun record(app: InstalledApp) {
        // For example, recording repo "A/b" drops a stored "a/B" entry, then appends the new app.
        val updated = _items.value.filterNot { it.repo.equals(app.repo, true) } + app
        _items.value = updated
        save(updated)
    }

    fun byRepo(repo: String): InstalledApp? =
        _items.value.firstOrNull { it.repo.equals(repo, true) }

    private fun load(): List<InstalledApp> = runCatching {
        PrefsJson.json.decodeFromString<List<InstalledApp>>(prefs.getString(KEY, null) ?: "")
    }.getOrDefault(emptyList())

    private fun save(items: List<InstalledApp>) {
        // An encoding failure skips the write, leaving the stored list behind the in-memory one.
        runCatching { PrefsJson.json.encodeToString(items) }
            .onSuccess { prefs.edit().putString(KEY, it).apply() }
    }

    private companion object {
        const val KEY = "installed"
    }
}

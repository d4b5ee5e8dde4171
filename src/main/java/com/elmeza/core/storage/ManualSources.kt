/*
 * Keeps a user-added list of projects in memory as a StateFlow and saves it as JSON in private
 * SharedPreferences through PrefsJson. The list is read once when the object is built, and it
 * becomes empty if the stored value is missing or cannot be read. add publishes the new list first
 * and then writes the whole list back.
 */
package com.elmeza.core.storage

import android.content.Context
import com.elmeza.core.model.Project
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Source manuali aggiunte dall’utente, persistite in preferences
 * come lista di progetti.
 */
class ManualSources(context: Context) {
    private val prefs = context.getSharedPreferences("nextdays.manual", Context.MODE_PRIVATE)

    private val _items = MutableStateFlow(load())
    val items: StateFlow<List<Project>> = _items.asStateFlow()

    val current: List<Project> get() = _items.value

    fun add(project: Project) {
        // The check ignores case, so adding "Foo/Bar" after "foo/bar" does nothing.
        if (contains(project.repo)) return
        val updated = _items.value + project
        _items.value = updated
        save(updated)
    }

    fun contains(repo: String): Boolean =
        _items.value.any { it.repo.equals(repo, ignoreCase = true) }

    private fun load(): List<Project> =
        PrefsJson.read(prefs, KEY, emptyList())

    private fun save(items: List<Project>) =
        PrefsJson.write(prefs, KEY, items)

    private companion object { const val KEY = "sources" }
}

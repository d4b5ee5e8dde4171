/*
 * Holds the download log as a StateFlow list, loaded at construction from JSON in private
 * SharedPreferences and written back there in full after each change. If encoding fails, the flow
 * still changes but the stored copy stays as it was.
 */
package com.elmeza.core.storage

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

/** Local, SharedPreferences-backed log of files downloaded by the user. */
class DownloadHistory(context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences("nextdays.history", Context.MODE_PRIVATE)
    /**
     * Must stay below prefs: property initializers run in order, and load() reads prefs.
     */
    private val _items = MutableStateFlow(load())
    val items: StateFlow<List<DownloadRecord>> = _items.asStateFlow()

    fun record(record: DownloadRecord) {
        // Newest first and capped: with 200 entries already stored, a new record pushes out the
        // last one, so the size stays 200.
        val updated = (listOf(record) + _items.value).take(MAX_ENTRIES)
        _items.value = updated
        runCatching { PrefsJson.json.encodeToString(updated) }
            .onSuccess { prefs.edit().putString(KEY, it).apply() }
    }

    fun clear() {
        _items.value = emptyList()
        prefs.edit().remove(KEY).apply()
    }

    /** Remove only the given records. */
    fun removeSelected(records: Collection<DownloadRecord>) {
        if (records.isEmpty()) return
        val toRemove = records.toSet()
        // Matching uses data-class equality, so a record is removed only when every field agrees.
        val updated = _items.value.filterNot { it in toRemove }
        _items.value = updated
        runCatching { PrefsJson.json.encodeToString(updated) }
            .onSuccess { prefs.edit().putString(KEY, it).apply() }
    }

    private fun load(): List<DownloadRecord> =
        runCatching {
            // Any failure to read or decode falls back to an empty list.
            PrefsJson.json.decodeFromString<List<DownloadRecord>>(
                prefs.getString(KEY, null) ?: ""
            )
        }.getOrDefault(emptyList())

    private companion object {
        const val KEY = "records"
        const val MAX_ENTRIES = 200
    }
}

package com.elmeza.core.storage

import android.content.SharedPreferences
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer

/**
 * Persistenza condivisa in SharedPreferences con codifica JSON centralizzata.
 */
object PrefsJson {
    /**
     * The public inline functions are copied into callers, so the internal json they use must be
     * published.
     */
    @PublishedApi
    internal val json = Json { ignoreUnknownKeys = true }

    /** Legge un valore serializzato, o il [fallback] se assente/corrotto. */
    inline fun <reified T> read(prefs: SharedPreferences, key: String, fallback: T): T { return try {
        // A missing key returns fallback before decoding; any decode error also yields fallback.
        json.decodeFromString(
            json.serializersModule.serializer(),
            prefs.getString(key, null) ?: return fallback,
        )
    } catch (_: Throwable) { fallback } }

    /** Scrive [value] serializzato sotto [key]. */
    inline fun <reified T> write(prefs: SharedPreferences, key: String, value: T) {
        // If encoding fails nothing is written and the previously stored value stays.
        val encoded = try {
            json.encodeToString(json.serializersModule.serializer(), value)
        } catch (_: Throwable) {
            null
        } ?: return
        prefs.edit().putString(key, encoded).apply()
    }

    /** Lettura semplice di una stringa, col [fallback] se assente. */
    fun readString(prefs: SharedPreferences, key: String, fallback: String): String =
        prefs.getString(key, fallback) ?: fallback

    /** Scrittura semplice di una stringa. */
    fun writeString(prefs: SharedPreferences, key: String, value: String) {
        prefs.edit().putString(key, value).apply()
    }
}

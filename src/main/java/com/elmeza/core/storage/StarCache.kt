package com.elmeza.core.storage

import android.content.Context
import com.elmeza.core.model.DayKey
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Cache delle star per repo con due slot:
 * - [current]: le star dell'ultimo salvataggio (completo o parziale).
 * - [previous]: le star del giorno precedente, copiate da [current] al primo
 *   salvataggio di un nuovo giorno.
 * - [KEY_DAY]: epoch-day dell'ultimo salvataggio completo. Un salvataggio parziale
 *   scrive [current] ma non [KEY_DAY].
 */
class StarCache(context: Context) {
    private val prefs = context.getSharedPreferences("nextdays.stars", Context.MODE_PRIVATE)
    private val json = Json { ignoreUnknownKeys = true }

    fun current(): Map<String, Int> = read(KEY_CURRENT)
    fun previous(): Map<String, Int> = read(KEY_PREVIOUS)

    /** True se oggi non c'è ancora stato un salvataggio completo. */
    fun isStale(): Boolean = prefs.getLong(KEY_DAY, 0L) != today()

    /** Registra l'istante dell'ultimo tentativo di aggiornamento. */
    fun markAttempt() {
        prefs.edit().putLong(KEY_ATTEMPT, System.currentTimeMillis()).apply()
    }

    /** True se c'è già stato un tentativo negli ultimi [windowMs] (default 90s). */
    fun attemptedRecently(windowMs: Long = 90_000): Boolean =
        System.currentTimeMillis() - prefs.getLong(KEY_ATTEMPT, 0L) < windowMs

    /**
     * Salva uno snapshot (anche parziale). Al primo salvataggio di un nuovo giorno
     * [current] viene copiato in [previous]; [current] è sempre aggiornato, mentre
     * [KEY_DAY] avanza solo quando `complete`.
     */
    fun save(snapshot: Map<String, Int>, complete: Boolean) {
        val today = today()
        // At most one rotation per day, and none once today has a complete save. After a complete
        // save on day 100, the first partial save on day 101 moves day 100's stars to previous.
        // Later partial saves that day keep previous, though KEY_DAY is still 100.
        if (prefs.getLong(KEY_DAY, 0L) != today && prefs.getLong(KEY_ROTATED, 0L) != today) {
            // Primo salvataggio di oggi: lo snapshot corrente diventa quello precedente.
            write(KEY_PREVIOUS, current())
            prefs.edit().putLong(KEY_ROTATED, today).apply()
        }
        write(KEY_CURRENT, snapshot)
        // KEY_DAY advances only here, so isStale() stays true after partial saves.
        if (complete) prefs.edit().putLong(KEY_DAY, today).apply()
    }

    /**
     * An absent key decodes as "{}", giving an empty map; unreadable data also gives an empty map.
     */
    private fun read(key: String): Map<String, Int> = try {
        json.decodeFromString(
            MapSerializer(String.serializer(), Int.serializer()),
            prefs.getString(key, "{}") ?: "{}",
        )
    } catch (_: Throwable) { emptyMap() }

    private fun write(key: String, stars: Map<String, Int>) {
        // On encoding failure the write is skipped and the old value is kept.
        val encoded = try {
            json.encodeToString(MapSerializer(String.serializer(), Int.serializer()), stars)
        } catch (_: Throwable) { return }
        prefs.edit().putString(key, encoded).apply()
    }

    private fun today(): Long = DayKey.today()

    private companion object {
        const val KEY_CURRENT = "stars_current"
        const val KEY_PREVIOUS = "stars_previous"
        const val KEY_DAY = "day"
        const val KEY_ROTATED = "rotated_day"
        const val KEY_ATTEMPT = "last_attempt"
    }
}

package com.elmeza.core.storage

/** Stato settings immutabile (fonti disabilitate + identità del client API). */
data class Settings(
    /** ID delle fonti disabilitate dall'utente. Vuoto = tutte abilitate. */
    val disabledSources: Set<String> = emptySet(),
    /** Prefisso delle API, null se non impostato. */
    val apiPrefix: String? = null,
    /** Token di sessione, null se non impostato. */
    val token: String? = null,
)

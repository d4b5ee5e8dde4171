package com.elmeza.feature.downloads

import com.elmeza.core.model.Asset
import com.elmeza.core.model.InstalledApp

/**
 * Per-installed-app update state. [Available] carries the latest tag and the
 * matching [Asset].
 */
internal sealed interface UpdateRow {
    /**
     * Every state carries its InstalledApp, so a row can render while checking and after failure.
     */
    data class Checking(
        val app: InstalledApp,
    ) : UpdateRow

    data class UpToDate(
        val app: InstalledApp,
    ) : UpdateRow

    data class Available(
        val app: InstalledApp,
        val latestTag: String,
        val asset: Asset,
    ) : UpdateRow

    data class Failed(
        val app: InstalledApp,
        val message: String,
    ) : UpdateRow
}

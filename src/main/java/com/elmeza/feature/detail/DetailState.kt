package com.elmeza.feature.detail

import com.elmeza.core.model.Release

/**
 * UI state for the detail screen.
 *
 * Closed sealed hierarchy so the screen's `when` branches are exhaustive and adding a new state
 * forces every consumer to handle it at compile time.
 */
internal sealed interface DetailState {
    /** Initial loading / refreshing. */
    data object Loading : DetailState

    /** The release was loaded. */
    data class Ready(val release: Release) : DetailState

    /**
     * Loading failed — render an inline error.
     *
     * @property message user-facing error message.
     */
    data class Failed(val message: String) : DetailState
}

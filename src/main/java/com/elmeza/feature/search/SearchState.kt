/*
 * Closed set of search outcomes; only Results carries projects and only Error carries a message.
 */
package com.elmeza.feature.search

import com.elmeza.core.model.Project

sealed interface SearchState {
    data object Idle : SearchState
    data object Loading : SearchState
    data object Empty : SearchState
    data class Results(val items: List<Project>) : SearchState
    data class Error(val message: String) : SearchState
}

/*
 * Asks GitHub for the token status and stores it in Compose state.
 */
package com.elmeza.feature.settings

import androidx.compose.runtime.MutableState
import com.elmeza.core.github.GitHub
import com.elmeza.core.github.TokenStatus

internal suspend fun checkGitHubToken(
        github: GitHub,
        tokenStatus: MutableState<TokenStatus>,
        checking: MutableState<Boolean>
) {
    tokenStatus.value = github.checkToken()
    // Cleared only after checkToken returns; if it throws, checking stays true.
    checking.value = false
}

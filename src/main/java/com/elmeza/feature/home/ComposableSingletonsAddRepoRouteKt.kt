/*
 * Holds one top-level composable lambda that places the fixed "添加仓库" label in a top bar row.
 */
package com.elmeza.feature.home

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.elmeza.core.designsystem.TopBarLabel

val addRepoTopBarTitle: @Composable RowScope.() -> Unit = { TopBarLabel("添加仓库") }

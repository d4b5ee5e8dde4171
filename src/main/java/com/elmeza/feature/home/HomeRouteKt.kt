package com.elmeza.feature.home

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.elmeza.core.designsystem.FadeIn
import com.elmeza.core.designsystem.MenuButton
import com.elmeza.core.designsystem.SideDrawer
import com.elmeza.core.designsystem.TopBar
import com.elmeza.core.designsystem.TopBarLabel
import com.elmeza.core.navigation.Navigator

/** Staggered entrance delays for the top bar and the home actions. */
private const val FADE_HEADER_DELAY: Int = 0

/**
 * Actions fade in 70 ms after the header, which starts at 0. Both read the same fadeVisible flag,
 * so they always appear together, just staggered.
 */
private const val FADE_ACTIONS_DELAY: Int = 70

@Composable
internal fun homeRouteContent(
    listState: LazyListState,
    items: List<UrgentItem>,
    navigator: Navigator,
    fadeVisible: MutableState<Boolean>,
    queueCount: Int,
    kindFilter: MutableState<KindFilter>,
    drawerOpen: MutableState<Boolean>,
    listVisible: MutableState<Boolean>,
    expandedItem: MutableState<UrgentItem?>,
    showSearch: MutableState<Boolean>,
    showSort: MutableState<Boolean>,
) {
    // SideDrawer is the last child of this Box, so it draws above the Column.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Top bar, actions and list below the status bar.
        Column(
            modifier = Modifier.fillMaxSize().statusBarsPadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Top bar: queue count, kind filter and the drawer trigger.
            FadeIn(visible = fadeVisible.value, delayMs = FADE_HEADER_DELAY) {
                TopBar {
                    // The label and its spacer appear only when queueCount is above zero, so with
                    // an empty queue the filter button starts the bar with no gap.
                    if (queueCount > 0) {
                        TopBarLabel(text = "队列 $queueCount")
                        Spacer(modifier = Modifier.width(6.dp))
                    }
                    // The chosen filter is written straight into the shared state, so every reader
                    // of kindFilter recomposes.
                    KindFilterButton(kindFilter.value, { kindFilter.value = it })
                    Spacer(modifier = Modifier.width(4.dp))
                    // This only opens the drawer. Closing goes through the drawer's onDismiss.
                    MenuButton(onClick = { drawerOpen.value = true })
                }
            }
            Column(
                modifier = Modifier.padding(horizontal = 20.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                FadeIn(visible = fadeVisible.value, delayMs = FADE_ACTIONS_DELAY) {
                    homeActions(navigator)
                }
                // Expanding panel between the actions and the list.
                AnimatedVisibility(
                    visible = listVisible.value,
                    enter = expandVertically() + fadeIn(),
                    exit = shrinkVertically() + fadeOut(),
                ) {
                    // The AnimatedVisibility scope is passed on to animatedList.
                    animatedList(items, expandedItem, this)
                }
            }
            // Column measures children in order, so this list gets only the height left below the
            // top bar, actions and panel.
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(horizontal = 20.dp),
                state = listState,
            ) {
                listContent(
                    items,
                    expandedItem,
                    navigator,
                    fadeVisible,
                    showSearch,
                    showSort,
                    this,
                )
            }
        }
        // Side drawer over the whole screen.
        SideDrawer(
            open = drawerOpen.value,
            onDismiss = { drawerOpen.value = false },
        ) { sideDrawerContent(navigator, drawerOpen, this) }
    }
}

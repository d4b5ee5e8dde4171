/*
 * Compares each scroll position with the last one held in the shared Ref holders and sets the tabs
 * state to match.
 */
package com.elmeza.feature.home

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

// Hides the tabs while scrolling forward and shows them again near the top or when scrolling back.
private class TabsVisibilityCollector(
    private val lastIndex: Ref.IntRef,
    private val lastOffset: Ref.IntRef,
    private val tabsVisible: MutableState<Boolean>,
) : FlowCollector<Pair<Int, Int>> {
    override suspend fun emit(value: Pair<Int, Int>) {
        val (index, offset) = value
        // Checked before direction, so within the first two pixels of the list the tabs stay shown
        // even while moving forward.
        val nearTop = index == 0 && offset <= 2
        // From (3, 40) to (3, 60) counts as forward and hides the tabs; a move to (2, 500) is not
        // forward and shows them.
        val fwd = index > lastIndex.element || (index == lastIndex.element && offset > lastOffset.element)
        when {
            nearTop -> tabsVisible.value = true
            fwd -> tabsVisible.value = false
            else -> tabsVisible.value = true
        }
        // Stored only after the comparison so the next emission is measured against this one.
        lastIndex.element = index
        lastOffset.element = offset
    }
}

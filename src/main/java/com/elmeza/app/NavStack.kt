/*
 * Keeps navigation history in a Compose state list, so readers of current or entries recompose on
 * push or pop, and the start destination is never removed.
 */
package com.elmeza.app

import androidx.compose.runtime.mutableStateListOf
import com.elmeza.core.navigation.Destination
import com.elmeza.core.navigation.Navigator

/** State-backed stack navigator. */
class NavStack(start: Destination = Destination.Home) : Navigator {
    private val stack = mutableStateListOf<Destination>(start)
    val current: Destination get() = stack.last()
    val entries: List<Destination> get() = stack
    override val canGoBack: Boolean get() = stack.size > 1

    override fun push(destination: Destination) {
        // Pushing the destination already on top adds no second entry.
        if (stack.last() != destination) stack.add(destination)
    }

    override fun pop() {
        if (stack.size > 1) stack.removeAt(stack.lastIndex)
    }
}

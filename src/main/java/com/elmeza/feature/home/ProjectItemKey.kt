/*
 * Turns a key function over index and project into an index-only key lookup.
 */
package com.elmeza.feature.home

import com.elmeza.core.model.Project

private class ProjectItemKey(
    private val key: (Int, Project) -> Any,
    private val items: List<Project>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(i, items[i])
}

/*
 * Gives every item index a null content type.
 */
package com.elmeza.feature.home

import com.elmeza.core.model.Project

private class ProjectItemType(private val items: List<Project>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        items[i]
        return null
    }
}

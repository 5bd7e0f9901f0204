/*
 * Example: "alpha" sorts before "Beta", and names that differ only in case compare as 0.
 */
package com.nordara.onstation.ui.home

import com.nordara.onstation.data.Project

/**
 * Orders the projects of "My Projects" by their full name, ignoring case.
 */
object SortedProjectsComparator : Comparator<Project> {
    override fun compare(a: Project, b: Project): Int {
        return a.fullName.compareTo(b.fullName, ignoreCase = true)
    }
}

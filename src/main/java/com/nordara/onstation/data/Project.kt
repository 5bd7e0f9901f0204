/*
 * Describes a project by names and numeric code, with flags for added and current state; equality
 * and hashing depend only on code.
 */
package com.nordara.onstation.data

data class Project (val fullName: String,
                    val shortName: String,
                    val code: Int,
                    val flurryCode: String? = "",
                    var added: Boolean = false,
                    var currentProject: Boolean = false) {

    /**
     * Needs at least three columns, and the third must parse as an Int; flurryCode keeps its empty
     * default.
     */
    constructor(line: List<String>) : this(
        line[0],
        line[1],
        line[2].toInt(),
        added = false,
        currentProject = false)

    // Set when the user has uploaded files to this project on another device.
    var hasBeenUploadedByUser: Boolean = false

    /**
     * Projects with the same code are equal even when names or flags differ, matching hashCode so
     * set and map lookups agree.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != javaClass) return false

        other as Project

        if (code != other.code) return false

        return true
    }

    override fun hashCode(): Int {
        return code
    }
}

/*
 * One alignment point holding coordinates as text, a numeric station and two text fields, built
 * from a five-column row or left empty.
 */
package com.nordara.onstation.data

import com.nordara.onstation.fullTrim

data class AlignmentIndex (
    var latitude: String,
    var longitude: String,
    var station: Double,
    var stationAlignment: String,
    var type: String) {

    constructor(line: List<String>) : this(
        line[0],
        line[1],
        line[2].toDouble(),
        line[3],
        line[4])

    constructor() : this("", "",
        0.0,
        "", "")

    /**
     * Parsed on each read, so non-numeric text fails here rather than at construction.
     */
    val latitudeValue: Double get() { return latitude.fullTrim().toDouble() }
    val longitudeValue: Double get() { return longitude.fullTrim().toDouble() }
}

/*
 * use closes the stream after the first read, so read works once per instance.
 */
package com.nordara.onstation.data

import java.io.InputStream

/**
 * Reads comma-separated rows from a stream. Each row is a List<String> of its fields; blank lines
 * are skipped and no header row is assumed.
 */
class CSVFile(private val inputStream: InputStream) {

    fun read(): List<List<String>> {
        // split keeps empty fields: "a,,b" gives three fields with an empty middle one.
        return inputStream.bufferedReader().use { reader ->
            reader.readLines()
                .filter { it.isNotBlank() }
                .map { it.split(",") }
        }
    }
}

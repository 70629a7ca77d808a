package com.dorlarex.epdsettings

import java.io.File
import java.nio.file.Files
import java.nio.file.attribute.BasicFileAttributes

/** Parse a config file only when its identity, modification time or size change.
 *  IO errors and parser failures fall back to the empty value. */
class ChangedFile<T>(
    private val file: File,
    private val empty: T,
    private val parse: (List<String>) -> T,
) {
    /**
     * Null means nothing is cached; it never equals a real stamp, so the next read parses.
     */
    private var stamp: List<Any?>? = null
    private var last: T = empty

    fun read(): T {
        val now = try {
            val s = Files.readAttributes(file.toPath(), BasicFileAttributes::class.java)
            // Lists compare element by element, so any change in key, time or size forces a
            // reparse.
            listOf(s.fileKey(), s.lastModifiedTime(), s.size())
        } catch (_: Exception) { return forget() }

        if (now == stamp) return last
        return try {
            // The stamp is stored only after a successful parse.
            parse(file.readLines()).also { last = it; stamp = now }
        } catch (_: Exception) {
            // A failed parse clears the stamp, so every later read retries the parse.
            forget()
        }
    }

    private fun forget(): T {
        stamp = null
        last = empty
        return last
    }
}

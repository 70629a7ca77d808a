package com.dorlarex.epdsettings

import java.io.File

/**
 * Pure bridge-state/log parsing and the event-feed trim policy - no framework deps.
 */

fun parseBridgeState(lines: List<String>): Map<String, String> =
    lines.associate { it.substringBefore('=') to it.substringAfter('=', "") }

/**
 * The last 14 lines, newest first; fewer lines give a shorter list.
 */
fun parseBtnLog(lines: List<String>): List<String> =
    lines.takeLast(14).reversed()

/**
 * Clears the file once it passes [limit] bytes, but only after [idleMs] has reached
 * [quietMs]; returns whether it trimmed.
 */
fun trimEventFeed(file: File, limit: Long, idleMs: Long, quietMs: Long): Boolean {
    // Below the quiet time the file is never touched, however large.
    if (idleMs < quietMs) return false
    return try {
        if (file.length() > limit) {
            // Emptied whole rather than cut back to recent lines.
            file.writeText("")
            true
        } else false
    } catch (_: Exception) {
        false
    }
}

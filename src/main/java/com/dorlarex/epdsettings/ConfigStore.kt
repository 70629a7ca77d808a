/*
 * Loads, saves and versions the config file in the app's store directory. load seeds a missing
 * file from the system default, parses it, and overlays light levels from the state file. save
 * copies the current file into a timestamped history snapshot, then replaces the file through a
 * temp file. Snapshot names embed milliseconds, so sorting by name lists the newest first.
 */
package com.dorlarex.epdsettings

import android.content.Context
import android.os.Build
import android.os.PowerManager
import android.util.Log

import java.io.File

/** Edit-in-place config file with rolling history snapshots. */
object ConfigStore {
    const val SYSTEM_DEFAULT = "/system/etc/booxos/epd.conf.default"
    const val EXPORT_HEADER = "# epdsettings-export v1"
    private const val NAME = "epd.conf"

    fun file(ctx: Context) = Store.file(ctx, NAME)

    fun load(ctx: Context): Config {
        migrate(ctx)
        val f = file(ctx)
        return adoptLight(ctx, if (f.exists()) Config.parse(f.readText()) else Config())
    }

    // Seed a missing config from the system default when it is readable.
    private fun migrate(ctx: Context) {
        try {
            val f = file(ctx)
            // Copies only when no config exists; any failure is ignored, and load then falls back
            // to a default Config.
            if (!f.exists()) File(SYSTEM_DEFAULT).takeIf { it.canRead() }?.copyTo(f)
        } catch (_: Exception) {}
    }

    private fun adoptLight(ctx: Context, c: Config): Config {
        try {
            val pm = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
            // State levels are overlaid only while the screen is interactive.
            if (!pm.isInteractive) return c
            // A line without '=' maps to an empty value, and a repeated key keeps its last value.
            val st = Store.file(ctx, "state").readLines().associate {
                it.substringBefore('=') to it.substringAfter('=', "")
            }
            val cold = st["cold"]?.toIntOrNull()
            val warm = st["warm"]?.toIntOrNull()
            val own = st["light_own"] ?: ""
            // With a light owner, its cold/warm pair goes into that app's existing lightApps
            // entry, and only when both are within 0..32; otherwise c is returned unchanged.
            if (own.isNotEmpty()) {
                if (cold == null || warm == null || own !in c.lightApps || cold !in 0..32 || warm !in 0..32)
                    return c
                return c.copy(lightApps = c.lightApps + (own to (cold to warm)))
            }
            return c.copy(
                cold = cold?.takeIf { it in 0..32 } ?: c.cold,
                warm = warm?.takeIf { it in 0..32 } ?: c.warm)
        } catch (_: Exception) {
            return c
        }
    }

    /** False when the config file could not be written. */
    fun save(ctx: Context, c: Config): Boolean {
        snapshot(ctx)
        return try {
            val f = file(ctx)
            f.parentFile?.mkdirs()
            val tmp = File(f.parentFile, "$NAME.tmp")
            tmp.writeText(c.serialize())
            // The rename keeps readers from seeing a half-written file; if the rename fails, the
            // text is written in place.
            if (!tmp.renameTo(f)) {
                f.writeText(c.serialize())
                tmp.delete()
            }
            true
        } catch (e: Exception) {
            Log.w("EpdConfig", "config save failed", e)
            false
        }
    }

    fun saveWithTrial(ctx: Context, c: Config, spec: String) {
        try {
            val f = file(ctx)
            f.parentFile?.mkdirs()
            val tmp = File(f.parentFile, "$NAME.tmp")
            // Adds an enh_trial line holding the spec and Unix seconds; unlike save, this takes no
            // history snapshot.
            val text = c.serialize() + "enh_trial=$spec;${System.currentTimeMillis() / 1000}\n"
            tmp.writeText(text)
            if (!tmp.renameTo(f)) {
                f.writeText(text)
                tmp.delete()
            }
        } catch (e: Exception) {
            Log.w("EpdConfig", "trial save failed", e)
        }
    }

    fun history(ctx: Context): List<File> =
        Store.dir(ctx).listFiles { f -> f.name.startsWith("hist-") && f.name.endsWith(".conf") }
            ?.sortedByDescending { it.name } ?: emptyList()

    private fun snapshot(ctx: Context) {
        try {
            val f = file(ctx)
            if (!f.exists()) return
            val now = System.currentTimeMillis()
            val last = history(ctx).firstOrNull()
            // Skips when the newest snapshot equals the file or is under 3000 ms old, e.g. a
            // second save 2 s later adds none.
            if (last != null && last.readText() == f.readText()) return
            if (last != null && now - last.name.removePrefix("hist-").removeSuffix(".conf")
                    .toLong() < 3000) return
            f.copyTo(File(Store.dir(ctx), "hist-$now.conf"))
            // Keeps only the 12 newest snapshots.
            history(ctx).drop(12).forEach { it.delete() }
        } catch (_: Exception) {}
    }

    fun rollback(ctx: Context, snap: File): Boolean = try {
        // An unreadable snapshot yields false.
        save(ctx, Config.parse(snap.readText()))
    } catch (_: Exception) {
        false
    }

    fun exportText(ctx: Context): String {
        val ver = try {
            ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName
        } catch (_: Exception) {
            "?"
        }
        return "$EXPORT_HEADER device=${Build.MODEL} app=$ver at=${System.currentTimeMillis()}\n" +
            load(ctx).serialize()
    }

}

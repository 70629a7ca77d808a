package com.dorlarex.epdsettings

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * Hardware keys & automation bus. Hardware keys can only emit intents —
 * this table is their user-facing vocabulary. Commands may carry the
 * focused package in "pkg"; a missing or blank one means "*".
 *
 *   adb shell am broadcast -a com.dorlarex.epdsettings.CMD --es cmd <command> [--es pkg <p>]
 *
 *   -es cmd cover_renew
 *   -es cmd cover_sleep                      # armed when pkg is "armed"
 *   -es cmd scroll_down [-es pkg …]
 *   -es cmd scroll_up
 *   -es cmd ink_cycle                        # off → text → all
 *   -es cmd preset_next                      # next built-in preset for the scope
 *   -es cmd state_sync
 */
class CmdReceiver : BroadcastReceiver() {

    companion object { const val ACTION = "com.dorlarex.epdsettings.CMD" }

    override fun onReceive(ctx: Context, intent: Intent) {
        val cmd = intent.getStringExtra("cmd") ?: return
        val pkg = intent.getStringExtra("pkg")?.takeIf { it.isNotBlank() } ?: "*"
        Log.i("EinkCmd", "$cmd for $pkg")
        when (cmd) {
            "scroll_down" -> EinkEventService.scroll(true, pkg)
            "scroll_up" -> EinkEventService.scroll(false, pkg)

            "ink_cycle" -> {
                val c = ConfigStore.load(ctx)
                val nv = when (c.scope(pkg).enh) { "off"  -> "text"; "text" -> "all"; else -> "off" }
                ConfigStore.save(ctx, c.withScopeEnh(pkg, nv))
                EinkEventService.toast(ctx, "Ink boost: " + when (nv) { "text" -> "Text only"; "all" -> "Everything"; else -> "Off" })
            }
            "preset_next" -> {
                val c = ConfigStore.load(ctx)
                val names = Profile.presets.map { it.name }
                val i = names.indexOf(c.presetOf[pkg])
                val next = Profile.presets[(i + 1) % names.size]
                ConfigStore.save(ctx, c.applyProfile(pkg, next))
                EinkEventService.toast(ctx, "Preset: ${next.name}")
            }

            "cover_renew" -> EinkEventService.coverRenew()
            "cover_sleep" -> EinkEventService.coverSleep(pkg == "armed")
            "state_sync" -> EinkEventService.stateSync()

            else -> return
        }
    }
}

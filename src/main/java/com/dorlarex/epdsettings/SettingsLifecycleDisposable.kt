package com.dorlarex.epdsettings

import androidx.activity.ComponentActivity
import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver

/** DisposableEffect result: removes the settings screen's lifecycle observer from [activity]. */
class SettingsLifecycleDisposable(private val activity: ComponentActivity, private val observer: LifecycleEventObserver) : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition, so the observer does not outlive the screen.
     */
    override fun dispose() { activity.lifecycle.removeObserver(observer) }
}

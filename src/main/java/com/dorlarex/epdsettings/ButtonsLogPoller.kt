package com.dorlarex.epdsettings

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/** The Buttons page's 1 s log refresh: re-read `btnlog` into [logState], forever. */
suspend fun pollButtonsLog(btnLog: ChangedFile<List<String>>, logState: MutableState<List<String>>) {
    // Never returns on its own; only cancelling the calling coroutine stops the polling.
    while (true) {
        logState.value = btnLog.read()
        delay(1000L)
    }
}

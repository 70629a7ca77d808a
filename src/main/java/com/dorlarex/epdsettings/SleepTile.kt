package com.dorlarex.epdsettings

// One-shot QS action: asks for the device to go to sleep.
class SleepTile : OneShotTile("Sleep", R.drawable.ic_tile_sleep) {
    /**
     * The tile only emits the event and changes no state itself.
     */
    override fun act() = EinkEventService.emit(this, "SLEEP_REQUEST")
}

package com.dorlarex.epdsettings

/** Parse the bridge state file's lines into a key/value map. */
val BridgeStateParser: (List<String>) -> Map<String, String> = ::parseBridgeState

package com.dorlarex.epdsettings

/** Parse the raw `btnlog` lines into display lines. */
val BtnLogParser: (List<String>) -> List<String> = ::parseBtnLog

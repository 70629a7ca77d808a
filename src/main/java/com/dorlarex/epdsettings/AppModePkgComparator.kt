package com.dorlarex.epdsettings

import kotlin.comparisons.compareValues

class AppModePkgComparator<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?) = compareValues((a as AppMode).pkg, (b as AppMode).pkg)
}

package com.dorlarex.epdsettings

import kotlin.comparisons.compareValues

class EnhRuleKeyComparator<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?) = compareValues((a as EnhRule).key, (b as EnhRule).key)
}

/*
 * Orders EnhRule values ascending by key; compareValues sorts null first.
 */
package com.dorlarex.epdsettings

import kotlin.comparisons.compareValues

class EnhRuleKeyComparator : Comparator<EnhRule> {
    override fun compare(a: EnhRule, b: EnhRule) = compareValues(a.key, b.key)
}

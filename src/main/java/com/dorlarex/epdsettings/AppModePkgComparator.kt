/*
 * Orders AppMode values ascending by pkg; compareValues sorts null first.
 */
package com.dorlarex.epdsettings

import kotlin.comparisons.compareValues

class AppModePkgComparator : Comparator<AppMode> {
    override fun compare(a: AppMode, b: AppMode) = compareValues(a.pkg, b.pkg)
}

/*
 * Orders DirectContact items by name lowercased in the device's default locale, so case folding
 * follows the current locale, unlike Locale.ROOT.
 */
package io.alsabex.fluxs

import java.util.Comparator
import java.util.Locale

class ForwardTargetsNameComparator<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        return compareValues(
            (a as DirectContact).name.lowercase(Locale.getDefault()),
            (b as DirectContact).name.lowercase(Locale.getDefault())
        )
    }
}

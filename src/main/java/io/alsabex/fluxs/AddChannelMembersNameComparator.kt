/*
 * Orders DirectContact items by name, ignoring case through Locale.ROOT lowercasing; any other
 * item type throws ClassCastException.
 */
package io.alsabex.fluxs

import java.util.Comparator
import java.util.Locale

class AddChannelMembersNameComparator<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        return compareValues(
            (a as DirectContact).name.lowercase(Locale.ROOT),
            (b as DirectContact).name.lowercase(Locale.ROOT)
        )
    }
}

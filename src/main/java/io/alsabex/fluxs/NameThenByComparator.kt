/*
 * Applies the wrapped comparator first, breaking its ties by contact name.
 */
package io.alsabex.fluxs

class NameThenByComparator(private val thisThenBy: Comparator<DirectContact>) : Comparator<DirectContact> {
    override fun compare(first: DirectContact, second: DirectContact): Int {
            val primary = thisThenBy.compare(first, second)
            if (primary != 0) return primary
            // Names are lowercased first, so "bob" sorts after "Alice".
            return compareValues(first.name.lowercase(), second.name.lowercase())
        }
}

/*
 * Applies the wrapped comparator first, then breaks ties by unread count, highest first.
 */
package io.alsabex.fluxs

class UnreadCountThenByDescendingComparator(private val thisThenByDescending: Comparator<DirectContact>) : Comparator<DirectContact> {
    override fun compare(first: DirectContact, second: DirectContact): Int {
        val primary = thisThenByDescending.compare(first, second)
            if (primary != 0) return primary
            // Swapped arguments sort descending: counts 5 and 2 put 5 first.
            return compareValues(second.unreadCount, first.unreadCount)
        }
}

/*
 * Contacts with any unread messages sort before those with none; otherwise they compare equal.
 */
package io.alsabex.fluxs

class UnreadFirstComparator : Comparator<DirectContact> {
    override fun compare(first: DirectContact, second: DirectContact): Int {
        return compareValues(second.unreadCount > 0, first.unreadCount > 0)
    }
}

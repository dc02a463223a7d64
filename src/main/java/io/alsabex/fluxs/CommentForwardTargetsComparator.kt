/*
 * Orders contacts by name, lowercasing with the root locale so that case does not affect the
 * order.
 */
package io.alsabex.fluxs

import java.util.Locale

object CommentForwardTargetsComparator : Comparator<DirectContact> {
    override fun compare(a: DirectContact, b: DirectContact): Int {
        return compareValues(
            a.name.lowercase(Locale.ROOT),
            b.name.lowercase(Locale.ROOT),
        )
    }
}

/*
 * Breaks ties left by a previous comparator by comparing CompanyOffer titles after lowercasing
 * them.
 */
package io.alsabex.fluxs

import io.alsabex.fluxs.FluxsCompaniesApi.CompanyOffer

internal class CompanyOfferTitleComparator<T>(
    private val previous: Comparator<T>,
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val compared = previous.compare(a, b)
        // Only a tie falls through here, so the previous comparator's order always wins.
        if (compared != 0) return compared
        return compareValues(
            (a as CompanyOffer).title.lowercase(),
            (b as CompanyOffer).title.lowercase(),
        )
    }
}

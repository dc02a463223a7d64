/*
 * Orders items by their CompanyOffer sortOrder through compareValues; any other item type throws
 * ClassCastException.
 */
package io.alsabex.fluxs

import io.alsabex.fluxs.FluxsCompaniesApi.CompanyOffer

internal class CompanyOfferSortOrderComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues(
            (a as CompanyOffer).sortOrder,
            (b as CompanyOffer).sortOrder,
        )
}

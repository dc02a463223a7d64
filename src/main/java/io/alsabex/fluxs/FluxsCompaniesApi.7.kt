package io.alsabex.fluxs

// Nested tariff types: a catalog of plans with access info and a tariff period with checkout and action details.
object FluxsCompaniesApi {
    /**
     * Constructed without arguments, the catalog holds default access and no plans.
     */
    data class CompanyTariffCatalog(
        val access: CompanyAccess = CompanyAccess(),
        val plans: List<CompanyTariffPlan> = emptyList(),
    )

    /**
     * Only key is required; absent fields fall back to empty strings or zero months, never null.
     */
    data class CompanyTariffPeriod(
        val key: String,
        val label: String = "",
        val months: Int = 0,
        val price: String = "",
        val priceLabel: String = "",
        val checkoutUrl: String = "",
        val actionType: String = "",
        val actionLabel: String = "",
        val actionUrl: String = "",
        val paymentNote: String = "",
    )
}

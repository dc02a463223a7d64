package io.alsabex.fluxs

/**
 * Holds the company tariff types. Every plan field except id and name defaults to an empty string,
 * zero, false or an empty list, so a plan can be built from id and name alone.
 */
object FluxsCompaniesApi {

    /**
     * One tariff plan with its pricing, selected period, counts, checkout and action details.
     */
    data class CompanyTariffPlan(
        val id: String,
        val name: String,
        val description: String = "",
        val badge: String = "",
        val lineName: String = "",
        val priceMonthly: String = "",
        val priceMonthlyLabel: String = "",
        val selectedPeriod: String = "",
        val selectedPeriodLabel: String = "",
        val selectedPrice: String = "",
        val selectedPriceLabel: String = "",
        val companyCount: Int = 0,
        val botCount: Int = 0,
        val offerCount: Int = 0,
        val periods: List<CompanyTariffPeriod> = emptyList(),
        val canCheckout: Boolean = false,
        val isCurrent: Boolean = false,
        val checkoutUrl: String = "",
        val companyCreateUrl: String = "",
        val actionType: String = "",
        val actionLabel: String = "",
        val actionUrl: String = "",
        val paymentNote: String = "",
    )

}

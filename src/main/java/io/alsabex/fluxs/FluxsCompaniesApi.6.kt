package io.alsabex.fluxs

/**
 * As data classes, these records compare every field in equals, so two CompanyProfile values with
 * the same id but different members or counts are not equal.
 */
class FluxsCompaniesApi {

    // Data records that describe a company and the totals over the user's companies.
    data class CompanyProfile(
        val id: String,
        val name: String,
        val slug: String,
        val legalName: String,
        val inn: String = "",
        val description: String,
        val logoUrl: String? = null,
        val accentEmoji: String = "",
        val addressLine: String = "",
        val addressLatitude: Double? = null,
        val addressLongitude: Double? = null,
        val workingHours: String = "",
        val requisites: String = "",
        val isOwner: Boolean = false,
        val myPosition: CompanyPosition = CompanyPosition(),
        val owner: UserProfile? = null,
        val counts: CompanyCounts = CompanyCounts(),
        val members: List<CompanyMember> = emptyList(),
        val groups: List<CompanyGroup> = emptyList(),
        val channels: List<CompanyChannel> = emptyList(),
        val tasks: List<CompanyTask> = emptyList(),
        val offers: List<CompanyOffer> = emptyList(),
    )

    /**
     * The six counts have no defaults and must always be passed; only access falls back to a
     * default CompanyAccess.
     */
    data class CompanySummary(
        val totalCompanies: Int,
        val ownedCompanies: Int,
        val memberCompanies: Int,
        val totalGroups: Int,
        val totalChannels: Int,
        val totalOffers: Int,
        val access: CompanyAccess = CompanyAccess(),
    )
}

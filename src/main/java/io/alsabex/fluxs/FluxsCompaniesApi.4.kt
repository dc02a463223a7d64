package io.alsabex.fluxs

class FluxsCompaniesApi {
    data class CompanyCounts(
        val members: Int = 0,
        val groups: Int = 0,
        val channels: Int = 0,
        val tasks: Int = 0,
        val offers: Int = 0
    )

    /**
     * Every field defaults to false, zero or empty, so a no-argument instance grants nothing and
     * names no owned company.
     */
    data class CompanyAccess(
        val hasActiveCompanyTariff: Boolean = false,
        val companyModuleAvailable: Boolean = false,
        val companyLimit: Int = 0,
        val companyUsed: Int = 0,
        val canCreateCompany: Boolean = false,
        val createCompanyUrl: String = "",
        val tariffsUrl: String = "",
        val ownedCompanyId: String = "",
        val ownedCompanyName: String = ""
    )

    /**
     * Here canOpen defaults to true; a missing avatar is null, while missing text is an empty
     * string.
     */
    data class CompanyGroup(
        val id: String,
        val title: String,
        val avatarUrl: String? = null,
        val memberCount: Int = 0,
        val canOpen: Boolean = true,
        val lastMessagePreview: String = ""
    )

    data class CompanyChannel(
        val id: String,
        val title: String,
        val description: String = "",
        val avatarUrl: String? = null,
        val subscribersCount: Int = 0,
        val canOpen: Boolean = true,
        val lastPostPreview: String = ""
    )

    data class CompanyDashboard(
        val summary: CompanySummary,
        val companies: List<CompanyProfile>
    )

}

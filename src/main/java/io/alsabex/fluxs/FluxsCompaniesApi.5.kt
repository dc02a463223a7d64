package io.alsabex.fluxs

/**
 * Groups the data shapes for company invites, members, offers and positions; the object itself
 * holds no state.
 */
object FluxsCompaniesApi {

    /** Result of inviting a user to a company. */
    data class CompanyInviteResult(
        val message: String = "",
        val alreadyMember: Boolean = false,
        val userFound: Boolean = true,
        val installUrl: String = "",
        val installMessage: String = "",
        val member: CompanyMember? = null,
    )

    /**
     * Unlike the other classes here, no field has a default, so every value must be supplied when
     * building a member.
     */
    data class CompanyMember(
        val id: String,
        val userId: String,
        val role: String,
        val jobTitle: String,
        val departmentName: String,
        val isAdmin: Boolean,
        val user: UserProfile,
    )

    /**
     * One offer on the company page. `imageUrl == null` means the
     * offer has no image.
     */
    data class CompanyOffer(
        val id: String = "",
        val title: String,
        val description: String = "",
        val imageUrl: String? = null,
        val priceAmount: String = "",
        val priceCurrency: String = "",
        val ctaLabel: String = "",
        val ctaUrl: String = "",
        val sortOrder: Int = 0,
    )

    /** A job position held in a company: title, department and admin flag. */
    data class CompanyPosition(
        val jobTitle: String = "",
        val departmentName: String = "",
        val isAdmin: Boolean = false,
    )
}

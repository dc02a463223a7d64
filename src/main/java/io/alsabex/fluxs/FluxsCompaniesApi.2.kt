package io.alsabex.fluxs

import org.json.JSONArray
import org.json.JSONObject

// Turns JSON objects and arrays from the API into company models, such as access,
// summary, tariff plans, profiles, members, groups, channels, tasks and offers.
class FluxsCompaniesApi {

    /**
     * Every field falls back to false, 0 or an empty string, so an empty object gives an access
     * with no tariff and no create rights. owned_company_id is read with opt and toString, so a
     * numeric id becomes its text form and a missing id becomes "".
     */
    private fun toCompanyAccess(json: JSONObject): CompanyAccess = CompanyAccess(
        hasActiveTariff = json.optBoolean("has_active_company_tariff", false),
        companyModuleAvailable = json.optBoolean("company_module_available", false),
        companyLimit = json.optInt("company_limit", 0),
        companyUsed = json.optInt("company_used", 0),
        canCreateCompany = json.optBoolean("can_create_company", false),
        createCompanyUrl = json.optString("create_company_url").sanitizeApiText(),
        tariffsUrl = json.optString("tariffs_url").sanitizeApiText(),
        ownedCompanyId = json.opt("owned_company_id")?.toString()?.sanitizeApiText().orEmpty(),
        ownedCompanyName = json.optString("owned_company_name").sanitizeApiText(),
    )

    /**
     * When "access" is absent, an empty object is parsed instead, so access is never null and
     * holds all-default values.
     */
    private fun toCompanySummary(json: JSONObject): CompanySummary = CompanySummary(
        totalCompanies = json.optInt("total_companies", 0),
        ownedCompanies = json.optInt("owned_companies", 0),
        memberCompanies = json.optInt("member_companies", 0),
        totalGroups = json.optInt("total_groups", 0),
        totalChannels = json.optInt("total_channels", 0),
        totalOffers = json.optInt("total_offers", 0),
        access = toCompanyAccess(json.optJSONObject("access") ?: JSONObject()),
    )

    /**
     * Items that are not JSON objects are skipped silently, so the result can be shorter than the
     * array.
     */
    private fun toCompanyProfiles(array: JSONArray?): List<CompanyProfile> {
        if (array == null) return emptyList()
        return buildList {
            for (index in 0 until array.length()) {
                array.optJSONObject(index)?.let { add(toCompanyProfile(it)) }
            }
        }
    }

    /**
     * A null array gives an empty list, and non-object items are skipped. The price fields use opt
     * and toString, so a price sent as a number or as a string both end up as text; a missing
     * price becomes "".
     */
    private fun toCompanyTariffPlans(array: JSONArray?): List<CompanyTariffPlan> {
        if (array == null) return emptyList()
        return buildList {
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                add(
                    CompanyTariffPlan(
                        id = item.opt("id")?.toString().orEmpty(),
                        name = item.optString("name").sanitizeApiText().ifBlank { "Тариф" },
                        description = item.optString("description").sanitizeApiText(),
                        badge = item.optString("badge").sanitizeApiText(),
                        lineName = item.optString("line_name").sanitizeApiText(),
                        priceMonthly = item.opt("price_monthly")?.toString()?.sanitizeApiText().orEmpty(),
                        priceMonthlyLabel = item.optString("price_monthly_label").sanitizeApiText(),
                        selectedPeriod = item.optString("selected_period").sanitizeApiText(),
                        selectedPeriodLabel = item.optString("selected_period_label").sanitizeApiText(),
                        selectedPrice = item.opt("selected_price")?.toString()?.sanitizeApiText().orEmpty(),
                        selectedPriceLabel = item.optString("selected_price_label").sanitizeApiText(),
                        companyCount = item.optInt("company_count", 0),
                        botCount = item.optInt("bot_count", 0),
                        offerCount = item.optInt("offer_count", 0),
                        periods = toCompanyTariffPeriods(item.optJSONArray("periods")),
                        canCheckout = item.optBoolean("can_checkout", false),
                        isCurrent = item.optBoolean("is_current", false),
                        checkoutUrl = item.optString("checkout_url").sanitizeApiText(),
                        companyCreateUrl = item.optString("company_create_url").sanitizeApiText(),
                        actionType = item.optString("action_type").sanitizeApiText(),
                        actionLabel = item.optString("action_label").sanitizeApiText(),
                        actionUrl = item.optString("action_url").sanitizeApiText(),
                        paymentNote = item.optString("payment_note").sanitizeApiText(),
                    ),
                )
            }
        }
    }

    private fun toCompanyTariffPeriods(array: JSONArray?): List<CompanyTariffPeriod> {
        if (array == null) return emptyList()
        return buildList {
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                add(
                    CompanyTariffPeriod(
                        key = item.optString("key").sanitizeApiText(),
                        label = item.optString("label").sanitizeApiText(),
                        months = item.optInt("months", 0),
                        price = item.opt("price")?.toString()?.sanitizeApiText().orEmpty(),
                        priceLabel = item.optString("price_label").sanitizeApiText(),
                        checkoutUrl = item.optString("checkout_url").sanitizeApiText(),
                        actionType = item.optString("action_type").sanitizeApiText(),
                        actionLabel = item.optString("action_label").sanitizeApiText(),
                        actionUrl = item.optString("action_url").sanitizeApiText(),
                        paymentNote = item.optString("payment_note").sanitizeApiText(),
                    ),
                )
            }
        }
    }

    /**
     * logoUrl becomes null when blank, while other text fields stay as empty strings. When
     * my_position or counts is missing, an empty object is parsed instead, so both are always
     * present with defaults. owner is null only when no "owner" object is sent. Nested lists are
     * empty when their arrays are missing.
     */
    private fun toCompanyProfile(json: JSONObject): CompanyProfile = CompanyProfile(
        id = json.opt("id")?.toString().orEmpty(),
        name = json.optString("name").sanitizeApiText().ifBlank { "Компания" },
        slug = json.optString("slug").sanitizeApiText(),
        legalName = json.optString("legal_name").sanitizeApiText(),
        inn = json.optString("inn").sanitizeApiText(),
        description = json.optString("description").sanitizeApiText(),
        logoUrl = json.optString("logo_url").sanitizeApiText().ifBlank { null },
        accentEmoji = json.optString("accent_emoji").sanitizeApiText(),
        addressLine = json.optString("address_line").sanitizeApiText(),
        addressLatitude = json.optNullableDouble("address_latitude"),
        addressLongitude = json.optNullableDouble("address_longitude"),
        workingHours = json.optString("working_hours").sanitizeApiText(),
        requisites = json.optString("requisites").sanitizeApiText(),
        isOwner = json.optBoolean("is_owner", false),
        myPosition = toCompanyPosition(json.optJSONObject("my_position") ?: JSONObject()),
        owner = json.optJSONObject("owner")?.let { toUserProfile(it) },
        counts = toCompanyCounts(json.optJSONObject("counts") ?: JSONObject()),
        members = toCompanyMembers(json.optJSONArray("members")),
        groups = toCompanyGroups(json.optJSONArray("groups")),
        channels = toCompanyChannels(json.optJSONArray("channels")),
        tasks = toCompanyTasks(json.optJSONArray("tasks")),
        offers = toCompanyOffers(json.optJSONArray("offers")),
    )

    // Accepts numbers as well as numeric strings that use a comma as decimal separator.
    private fun JSONObject.optNullableDouble(name: String): Double? {
        // A missing key and an explicit JSON null both give null here rather than 0, so the caller
        // can tell "no coordinate" from a real 0.0. Text is trimmed and a comma becomes a dot, so
        // " 55,75 " gives 55.75. A value with both separators, such as "1,234.5", turns into
        // "1.234.5" and yields null, as does any other unparseable text.
        if (!has(name) || isNull(name)) return null
        return when (val value = opt(name)) {
            is Number -> value.toDouble()
            is String -> value.trim().replace(',', '.').toDoubleOrNull()
            else -> value.toString().trim().replace(',', '.').toDoubleOrNull()
        }
    }

    private fun toCompanyPosition(json: JSONObject): CompanyPosition = CompanyPosition(
        jobTitle = json.optString("job_title").sanitizeApiText(),
        departmentName = json.optString("department_name").sanitizeApiText(),
        isAdmin = json.optBoolean("is_admin", false),
    )

    private fun toCompanyCounts(json: JSONObject): CompanyCounts = CompanyCounts(
        members = json.optInt("members", 0),
        groups = json.optInt("groups", 0),
        channels = json.optInt("channels", 0),
        tasks = json.optInt("tasks", 0),
        offers = json.optInt("offers", 0),
    )

    /**
     * Array items that are not JSON objects are skipped, and so are members that fail the check
     * below.
     */
    private fun toCompanyMembers(array: JSONArray?): List<CompanyMember> {
        if (array == null) return emptyList()
        return buildList {
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                val member = item.toCompanyMemberOrNull() ?: continue
                add(member)
            }
        }
    }

    /**
     * A member without a "user" object yields null and is dropped from the list entirely. Other
     * list entries are kept with defaults when fields are missing, but a member always carries a
     * UserProfile.
     */
    private fun JSONObject.toCompanyMemberOrNull(): CompanyMember? {
        val userJson = optJSONObject("user") ?: return null
        return CompanyMember(
            id = opt("id")?.toString().orEmpty(),
            userId = opt("user_id")?.toString().orEmpty(),
            role = optString("role").sanitizeApiText(),
            jobTitle = optString("job_title").sanitizeApiText(),
            departmentName = optString("department_name").sanitizeApiText(),
            isAdmin = optBoolean("is_admin", false),
            user = toUserProfile(userJson),
        )
    }

    /**
     * canOpen defaults to true when the key is absent, unlike the other booleans in this class,
     * which default to false.
     */
    private fun toCompanyGroups(array: JSONArray?): List<CompanyGroup> {
        if (array == null) return emptyList()
        return buildList {
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                add(
                    CompanyGroup(
                        id = item.opt("id")?.toString().orEmpty(),
                        title = item.optString("title").sanitizeApiText().ifBlank { "Группа" },
                        avatarUrl = item.optString("avatar_url").sanitizeApiText().ifBlank { null },
                        memberCount = item.optInt("member_count", 0),
                        canOpen = item.optBoolean("can_open", true),
                        lastMessagePreview = item.optString("last_message_preview").sanitizeApiText(),
                    ),
                )
            }
        }
    }

    /**
     * As with groups, canOpen defaults to true, and a blank avatar URL becomes null.
     */
    private fun toCompanyChannels(array: JSONArray?): List<CompanyChannel> {
        if (array == null) return emptyList()
        return buildList {
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                add(
                    CompanyChannel(
                        id = item.opt("id")?.toString().orEmpty(),
                        title = item.optString("title").sanitizeApiText().ifBlank { "Канал" },
                        description = item.optString("description").sanitizeApiText(),
                        avatarUrl = item.optString("avatar_url").sanitizeApiText().ifBlank { null },
                        subscribersCount = item.optInt("subscribers_count", 0),
                        canOpen = item.optBoolean("can_open", true),
                        lastPostPreview = item.optString("last_post_preview").sanitizeApiText(),
                    ),
                )
            }
        }
    }

    /**
     * canOpen defaults to true, and the counts default to 0.
     */
    private fun toCompanyTasks(array: JSONArray?): List<CompanyTask> {
        if (array == null) return emptyList()
        return buildList {
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                // assignee may be absent; assigneeName is then an empty string rather than null.
                val assignee = item.optJSONObject("assignee")
                add(
                    CompanyTask(
                        id = item.opt("id")?.toString().orEmpty(),
                        title = item.optString("title").sanitizeApiText().ifBlank { "Task" },
                        subtitle = item.optString("subtitle").sanitizeApiText(),
                        description = item.optString("description").sanitizeApiText(),
                        status = item.optString("status").sanitizeApiText(),
                        statusLabel = item.optString("status_label").sanitizeApiText(),
                        priority = item.optString("priority").sanitizeApiText(),
                        priorityLabel = item.optString("priority_label").sanitizeApiText(),
                        taskTypeLabel = item.optString("task_type_label").sanitizeApiText(),
                        assigneeName = assignee?.optString("name")?.sanitizeApiText().orEmpty(),
                        lastMessagePreview = item.optString("last_message_preview").sanitizeApiText(),
                        lastMessageAt = item.optString("last_message_at").sanitizeApiText(),
                        messagesCount = item.optInt("messages_count", 0),
                        unreadCount = item.optInt("unread_count", 0),
                        canOpen = item.optBoolean("can_open", true),
                    ),
                )
            }
        }
    }

    /**
     * Offers come back sorted by sort_order ascending, then by title. A missing sort_order counts
     * as 0, so such offers sort alongside explicit 0 entries. Blank titles are replaced by the
     * placeholder before sorting, so the placeholder takes part in the title order. The sort is
     * stable, so equal keys keep their array order.
     */
    private fun toCompanyOffers(array: JSONArray?): List<CompanyOffer> {
        if (array == null) return emptyList()
        return buildList {
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                add(toCompanyOffer(item))
            }
        }.sortedWith(compareBy<CompanyOffer> { it.sortOrder }.thenBy { it.title })
    }

    /**
     * sort_order defaults to 0 and is used by toCompanyOffers for ordering. price_amount keeps
     * whatever text form the number or string had, and a missing price_amount becomes "".
     */
    private fun toCompanyOffer(json: JSONObject): CompanyOffer = CompanyOffer(
        id = json.opt("id")?.toString().orEmpty(),
        title = json.optString("title").sanitizeApiText().ifBlank { "Предложение" },
        description = json.optString("description").sanitizeApiText(),
        imageUrl = json.optString("image_url").sanitizeApiText().ifBlank { null },
        priceAmount = json.opt("price_amount")?.toString()?.sanitizeApiText().orEmpty(),
        priceCurrency = json.optString("price_currency").sanitizeApiText(),
        ctaLabel = json.optString("cta_label").sanitizeApiText(),
        ctaUrl = json.optString("cta_url").sanitizeApiText(),
        sortOrder = json.optInt("sort_order", 0),
    )

    /**
     * Unlike the company, group and channel image URLs, a blank avatarUrl here stays an empty
     * string and is not turned into null. The id is taken through opt and toString, so numeric and
     * string ids both become text.
     */
    private fun toUserProfile(json: JSONObject): UserProfile = UserProfile(
        id = json.opt("id")?.toString().orEmpty(),
        name = json.optString("name").sanitizeApiText(),
        email = json.optString("email").sanitizeApiText(),
        phone = json.optString("phone").sanitizeApiText(),
        avatarUrl = json.optString("avatar_url").sanitizeApiText(),
        username = json.optString("username").sanitizeApiText(),
        statusLabel = json.optString("status_label").sanitizeApiText(),
        statusMediaUrl = json.optString("status_media_url").sanitizeApiText(),
        statusMediaIsGif = json.optBoolean("status_media_is_gif", false),
    )

}

/*
 * Calls the mobile companies API over HttpURLConnection and turns its JSON replies into the
 * immutable data classes declared at the end of the object. Each public call checks
 * FluxsRepository for an active session, builds either a JSON body or a multipart body with one
 * file part, sends it through performRequest or performMultipartRequest, requires "status" to be
 * "ok", and maps the payload through the to* converters into FluxsResult.Success. Anything thrown
 * on the way, whether a network error, a parse error or an HTTP failure turned into an exception,
 * is caught and becomes FluxsResult.Error carrying its message. Both senders read the shared
 * access token, try the base URLs in the order FluxsApiEndpoint returns them, and move to the next
 * one only on IOExceptions, apparent network-block pages and retryable statuses. A 401 logs the
 * user out.
 */
package io.alsabex.fluxs

import java.io.BufferedReader
import java.io.DataOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.util.UUID

import kotlin.text.Charsets

import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no mutable state of its own, so the shared state is the token and session in
 * FluxsRepository and the URL order in FluxsApiEndpoint. HttpURLConnection is blocking, so every
 * public call holds its thread until the request succeeds, fails or times out.
 */
object FluxsCompaniesApi {
    private const val mobileBaseUrl = "https://mobile-api.example/api/mobile"
    private const val connectTimeoutMs: Int = 8_000
    private const val readTimeoutMs: Int = 20_000

    /**
     * Loads the company summary and the list of companies in one GET. A parsed reply without
     * status "ok" gets a fixed message here, and the server's own "message" is not read, unlike
     * the create and update calls.
     */
    fun getDashboard(): FluxsResult<CompanyDashboard> {
        // The session check runs before any network work, so without a session no token is read
        // and no connection is opened.
        if (!FluxsRepository.hasActiveSession()) {
            return FluxsResult.Error("Companies module requires an active session.")
        }
        return try {
            val response = performRequest("GET", "/companies", null)
            // Reaching this line means a 2xx reply, because the senders throw on every other
            // outcome. parseJsonObject still throws on an empty or non-JSON body, and the catch
            // below turns that into an Error.
            val payload = parseJsonObject(response.body)
            if (payload.optString("status") != "ok") {
                return FluxsResult.Error("Could not load companies module.")
            }
            // A missing "summary" object is parsed as an empty JSONObject, so every total is 0 and
            // access takes its all-false defaults. A missing "companies" array gives an empty
            // list.
            FluxsResult.Success(
                CompanyDashboard(
                    summary = toCompanySummary(payload.optJSONObject("summary") ?: JSONObject()),
                    companies = toCompanyProfiles(payload.optJSONArray("companies")),
                )
            )
        } catch (error: Throwable) {
            // Catching Throwable also catches the IllegalStateExceptions the senders throw for
            // session expiry and failed statuses, and JSON parse errors, so this call reports
            // failures as values rather than throwing. An exception with a null message falls back
            // to the fixed text.
            FluxsResult.Error(error.message ?: "Could not load companies module.")
        }
    }

    /**
     * Same flow as getDashboard against the tariff endpoint. A missing "access" object yields
     * CompanyAccess defaults, so canCreateCompany reads as false. Plans keep the server's order.
     */
    fun getCompanyTariffs(): FluxsResult<CompanyTariffCatalog> {
        if (!FluxsRepository.hasActiveSession()) {
            return FluxsResult.Error("Companies module requires an active session.")
        }
        return try {
            val response = performRequest("GET", "/company-tariffs", null)
            val payload = parseJsonObject(response.body)
            if (payload.optString("status") != "ok") {
                return FluxsResult.Error("Could not load company tariffs.")
            }
            FluxsResult.Success(
                CompanyTariffCatalog(
                    access = toCompanyAccess(payload.optJSONObject("access") ?: JSONObject()),
                    plans = toCompanyTariffPlans(payload.optJSONArray("plans")),
                )
            )
        } catch (error: Throwable) {
            FluxsResult.Error(error.message ?: "Could not load company tariffs.")
        }
    }

    /**
     * Sends a multipart body when a logo is given and a JSON body otherwise; both carry the same
     * keys. name and inn are always sent trimmed, even when blank. Each optional field is sent
     * only when it is non-blank after trimming. Example: legalName "   " is left out, and
     * description " Cafe " is sent as "Cafe".
     */
    fun createCompany(
        form: CompanyCreationDialogs.CompanyForm,
        logo: OutgoingAttachment? = null,
    ): FluxsResult<CompanyProfile> {
        if (!FluxsRepository.hasActiveSession()) {
            return FluxsResult.Error("Companies module requires an active session.")
        }
        return try {
            // Either branch yields an HttpResponse only for a 2xx status. Every other outcome
            // throws and lands in the catch at the end of the method.
            val response = if (logo != null) {
                performMultipartRequest(
                    method = "POST",
                    path = "/companies",
                    fields = linkedMapOf(
                        "name" to form.name.trim(),
                        "inn" to form.inn.trim(),
                    ).apply {
                        // Builds the same parts as companyTextParts, written out here. The linked
                        // map keeps insertion order, so the body lists name, then inn, then
                        // whichever optional fields are present.
                        form.legalName.trim().takeIf(String::isNotBlank)?.let { put("legal_name", it) }
                        form.description.trim().takeIf(String::isNotBlank)?.let { put("description", it) }
                        form.addressLine.trim().takeIf(String::isNotBlank)?.let { put("address_line", it) }
                        form.workingHours.trim().takeIf(String::isNotBlank)?.let { put("working_hours_text", it) }
                        form.requisites.trim().takeIf(String::isNotBlank)?.let { put("requisites_text", it) }
                    },
                    // Upload a copy so the caller's buffer is never shared with the request.
                    attachment = logo.copy(bytes = logo.bytes.copyOf()),
                    attachmentField = "logo",
                )
            } else {
                performRequest(
                    method = "POST",
                    path = "/companies",
                    jsonBody = JSONObject()
                        .put("name", form.name.trim())
                        .put("inn", form.inn.trim())
                        .putIfNotBlank("legal_name", form.legalName)
                        .putIfNotBlank("description", form.description)
                        .putIfNotBlank("address_line", form.addressLine)
                        .putIfNotBlank("working_hours_text", form.workingHours)
                        .putIfNotBlank("requisites_text", form.requisites),
                )
            }
            val payload = parseJsonObject(response.body)
            if (payload.optString("status") != "ok") {
                // The server's message is preferred. A blank message, or the literal text "null",
                // falls through ifBlank to the fixed text.
                return FluxsResult.Error(payload.optString("message").sanitizeApiText().ifBlank { "Could not create company." })
            }
            // The return inside the elvis exits createCompany itself. A reply with status "ok" but
            // no "company" object therefore becomes an Error, not a partial success.
            val company = payload.optJSONObject("company")?.let(::toCompanyProfile)
                ?: return FluxsResult.Error("Created company is missing in response.")
            FluxsResult.Success(company)
        } catch (error: Throwable) {
            FluxsResult.Error(error.message ?: "Could not create company.")
        }
    }

    /**
     * Follows the same shape as createCompany but posts to the company's own path and builds its
     * bodies with companyTextParts and companyJsonBody. Both branches use POST. The id is trimmed
     * before it goes into the path.
     */
    fun updateCompany(
        companyId: String,
        form: CompanyCreationDialogs.CompanyForm,
        logo: OutgoingAttachment? = null,
    ): FluxsResult<CompanyProfile> {
        if (!FluxsRepository.hasActiveSession()) {
            return FluxsResult.Error("Companies module requires an active session.")
        }
        return try {
            val response = if (logo != null) {
                performMultipartRequest(
                    method = "POST",
                    path = "/companies/${companyId.trim()}",
                    fields = companyTextParts(form),
                    attachment = logo.copy(bytes = logo.bytes.copyOf()),
                    attachmentField = "logo",
                )
            } else {
                performRequest(
                    method = "POST",
                    path = "/companies/${companyId.trim()}",
                    jsonBody = companyJsonBody(form),
                )
            }
            // As in the create call, the server's "message" is only consulted when status is not
            // "ok". A successful reply must contain the updated "company" object.
            val payload = parseJsonObject(response.body)
            if (payload.optString("status") != "ok") {
                return FluxsResult.Error(payload.optString("message").sanitizeApiText().ifBlank { "Could not update company." })
            }
            val company = payload.optJSONObject("company")?.let(::toCompanyProfile)
                ?: return FluxsResult.Error("Updated company is missing in response.")
            FluxsResult.Success(company)
        } catch (error: Throwable) {
            FluxsResult.Error(error.message ?: "Could not update company.")
        }
    }

    /**
     * Only the session check lives here. The request, the status check and the mapping are shared
     * with updateCompanyOffer through submitCompanyOffer, and the two differ only in path and
     * error texts.
     */
    fun createCompanyOffer(
        companyId: String,
        form: CompanyCreationDialogs.OfferForm,
        image: OutgoingAttachment? = null,
    ): FluxsResult<CompanyOffer> {
        if (!FluxsRepository.hasActiveSession()) {
            return FluxsResult.Error("Companies module requires an active session.")
        }
        // The offers collection path under the trimmed company id. The update call appends the
        // trimmed offer id to the same path.
        return submitCompanyOffer(
            path = "/companies/${companyId.trim()}/offers",
            form = form,
            imageAttachment = image,
            genericError = "Could not create company offer.",
            missingError = "Created offer is missing in response.",
        )
    }

    /**
     * Same as createCompanyOffer but targets one offer. Both ids are trimmed, so ids with stray
     * spaces still give a clean path.
     */
    fun updateCompanyOffer(
        companyId: String,
        offerId: String,
        form: CompanyCreationDialogs.OfferForm,
        image: OutgoingAttachment? = null,
    ): FluxsResult<CompanyOffer> {
        if (!FluxsRepository.hasActiveSession()) {
            return FluxsResult.Error("Companies module requires an active session.")
        }
        return submitCompanyOffer(
            path = "/companies/${companyId.trim()}/offers/${offerId.trim()}",
            form = form,
            imageAttachment = image,
            genericError = "Could not update company offer.",
            missingError = "Updated offer is missing in response.",
        )
    }

    /**
     * Does no session check of its own, so it must be reached only through the two public offer
     * calls, which check first. The image goes in the multipart part named "image". The result is
     * read from the "offer" object of the reply.
     */
    private fun submitCompanyOffer(
        path: String,
        form: CompanyCreationDialogs.OfferForm,
        imageAttachment: OutgoingAttachment?,
        genericError: String,
        missingError: String,
    ): FluxsResult<CompanyOffer> {
        return try {
            // Multipart is chosen only when an image is given. Otherwise the same fields go out as
            // JSON with the same keys and the same rule of omitting blank optional values.
            val response = if (imageAttachment != null) {
                performMultipartRequest(
                    method = "POST",
                    path = path,
                    fields = offerTextParts(form),
                    attachment = imageAttachment.copy(bytes = imageAttachment.bytes.copyOf()),
                    attachmentField = "image",
                )
            } else {
                performRequest(
                    method = "POST",
                    path = path,
                    jsonBody = offerJsonBody(form),
                )
            }
            val payload = parseJsonObject(response.body)
            if (payload.optString("status") != "ok") {
                // genericError covers a blank or "null" server message. missingError below covers
                // status "ok" without an "offer" object.
                return FluxsResult.Error(payload.optString("message").sanitizeApiText().ifBlank { genericError })
            }
            val offer = payload.optJSONObject("offer")?.let(::toCompanyOffer)
                ?: return FluxsResult.Error(missingError)
            FluxsResult.Success(offer)
        } catch (error: Throwable) {
            // Any thrown failure, including one raised by the sender with the server's message,
            // ends up here. genericError is used only when the exception has no message.
            FluxsResult.Error(error.message ?: genericError)
        }
    }

    /**
     * Asks the server to activate a promo for one plan and returns the access state from the
     * reply. The plan id is trimmed into the path.
     */
    fun activateCompanyPromo(planId: String, billingPeriod: String): FluxsResult<CompanyAccess> {
        if (!FluxsRepository.hasActiveSession()) {
            return FluxsResult.Error("Companies module requires an active session.")
        }
        return try {
            val response = performRequest(
                method = "POST",
                path = "/company-tariffs/${planId.trim()}/activate-promo",
                jsonBody = JSONObject().put("billing_period", billingPeriod.trim().ifBlank { "yearly" }),
            )
            val payload = parseJsonObject(response.body)
            if (payload.optString("status") != "ok") {
                return FluxsResult.Error(payload.optString("message").sanitizeApiText().ifBlank { "Could not activate company promo." })
            }
            // A status "ok" reply without "access" still succeeds, returning CompanyAccess
            // defaults with every flag false and both counts 0.
            FluxsResult.Success(toCompanyAccess(payload.optJSONObject("access") ?: JSONObject()))
        } catch (error: Throwable) {
            FluxsResult.Error(error.message ?: "Could not activate company promo.")
        }
    }

    /**
     * Sends the trimmed search text as "query" and reports what the server did with it: member
     * added, already a member, or user not found with install details.
     */
    fun inviteCompanyMember(companyId: String, query: String): FluxsResult<CompanyInviteResult> {
        if (!FluxsRepository.hasActiveSession()) {
            return FluxsResult.Error("Companies module requires an active session.")
        }
        return try {
            val response = performRequest(
                method = "POST",
                path = "/companies/${companyId.trim()}/invite",
                jsonBody = JSONObject().put("query", query.trim()),
            )
            val payload = parseJsonObject(response.body)
            if (payload.optString("status") != "ok") {
                return FluxsResult.Error(payload.optString("message").sanitizeApiText().ifBlank { "Could not invite company member." })
            }
            // The same "message" field serves as error text on failure and as informational text
            // on success. Sanitized, it may be empty.
            FluxsResult.Success(
                CompanyInviteResult(
                    message = payload.optString("message").sanitizeApiText(),
                    alreadyMember = payload.optBoolean("already_member", false),
                    userFound = payload.optBoolean("user_found", true),
                    installUrl = payload.optString("install_url").sanitizeApiText(),
                    installMessage = payload.optString("install_message").sanitizeApiText(),
                    member = payload.optJSONObject("member")?.toCompanyMemberOrNull(),
                )
            )
        } catch (error: Throwable) {
            FluxsResult.Error(error.message ?: "Could not invite company member.")
        }
    }

    /**
     * DELETE with no body, so performRequest leaves doOutput off. Success always carries true;
     * every failure comes back as an Error.
     */
    fun removeCompanyMember(companyId: String, memberId: String): FluxsResult<Boolean> {
        if (!FluxsRepository.hasActiveSession()) {
            return FluxsResult.Error("Companies module requires an active session.")
        }
        return try {
            val response = performRequest(
                method = "DELETE",
                path = "/companies/${companyId.trim()}/members/${memberId.trim()}",
                jsonBody = null,
            )
            val payload = parseJsonObject(response.body)
            if (payload.optString("status") != "ok") {
                return FluxsResult.Error(payload.optString("message").sanitizeApiText().ifBlank { "Could not remove company member." })
            }
            FluxsResult.Success(true)
        } catch (error: Throwable) {
            FluxsResult.Error(error.message ?: "Could not remove company member.")
        }
    }

    /**
     * Opens or fetches a direct conversation between the user and the company and returns only its
     * id.
     */
    fun openCompanyDirectConversation(userId: String, companyId: String): FluxsResult<String> {
        if (!FluxsRepository.hasActiveSession()) {
            return FluxsResult.Error("Companies module requires an active session.")
        }
        return try {
            val response = performRequest(
                method = "POST",
                path = "/direct-conversations",
                jsonBody = JSONObject()
                    .put("user_id", userId.trim())
                    .put("company_id", companyId.trim()),
            )
            val payload = parseJsonObject(response.body)
            if (payload.optString("status") != "ok") {
                return FluxsResult.Error(payload.optString("message").sanitizeApiText().ifBlank { "Could not open company direct conversation." })
            }
            val conversation = payload.optJSONObject("conversation")
            // The id is read with opt and toString, so numeric ids are accepted as well: 42
            // becomes "42". A missing "conversation" object or id gives an empty string, which the
            // check below turns into an Error.
            val conversationId = conversation?.opt("id")?.toString()?.trim().orEmpty()
            if (conversationId.isBlank()) {
                return FluxsResult.Error("Conversation id is missing in company direct response.")
            }
            FluxsResult.Success(conversationId)
        } catch (error: Throwable) {
            FluxsResult.Error(error.message ?: "Could not open company direct conversation.")
        }
    }

    // Turns JSON objects and arrays from the API into company models, such as access,
    // summary, tariff plans, profiles, members, groups, channels, tasks and offers.
    private fun toCompanyAccess(json: JSONObject): CompanyAccess = CompanyAccess(
        hasActiveCompanyTariff = json.optBoolean("has_active_company_tariff", false),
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
     * The nested "access" here is parsed from inside "summary", which is separate from the
     * top-level "access" in the tariff catalog reply. All counts default to 0 when absent.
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
     * A null array gives an empty list. Entries that are not JSON objects are skipped, and the
     * rest keep the server's order.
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
     * Builds plans in server order and skips non-object entries. Prices are read with opt and
     * toString, so a number 990 and a string "990" both become "990". A blank name falls back to a
     * fixed default text.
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

    /**
     * Periods keep server order. months defaults to 0 when absent, and price follows the same
     * number-or-string rule as the plan prices.
     */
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
     * Nested objects that are missing are parsed from an empty JSONObject, so myPosition and
     * counts take their defaults. owner stays null when absent. A blank logo_url becomes null so
     * that null alone marks a missing logo. A blank name falls back to a fixed default.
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
        // Missing keys and JSON null both give null before opt is read. Otherwise a number
        // converts directly, and a string is trimmed with its comma turned into a point. Example:
        // " 55,75 " gives 55.75, and "abc" gives null.
        if (!has(name) || isNull(name)) return null
        return when (val value = opt(name)) {
            is Number -> value.toDouble()
            is String -> value.trim().replace(',', '.').toDoubleOrNull()
            else -> value.toString().trim().replace(',', '.').toDoubleOrNull()
        }
    }

    /**
     * Missing fields give empty strings and false for isAdmin, matching the CompanyPosition
     * defaults.
     */
    private fun toCompanyPosition(json: JSONObject): CompanyPosition = CompanyPosition(
        jobTitle = json.optString("job_title").sanitizeApiText(),
        departmentName = json.optString("department_name").sanitizeApiText(),
        isAdmin = json.optBoolean("is_admin", false),
    )

    /**
     * These counts come from the server's "counts" object and are not computed from the member,
     * group, channel, task or offer lists, so they can differ from those list sizes.
     */
    private fun toCompanyCounts(json: JSONObject): CompanyCounts = CompanyCounts(
        members = json.optInt("members", 0),
        groups = json.optInt("groups", 0),
        channels = json.optInt("channels", 0),
        tasks = json.optInt("tasks", 0),
        offers = json.optInt("offers", 0),
    )

    /**
     * Drops non-object entries and members without a nested "user" object, so the list can be
     * shorter than the server array.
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
     * Returns null when "user" is missing, because CompanyMember requires a UserProfile. id and
     * userId fall back to empty strings. Example: {"id":5,"user":{...}} gives id "5".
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
     * canOpen defaults to true when the server omits it. A blank avatar_url becomes null, and a
     * blank title falls back to a fixed default.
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
     * Same rules as the groups: canOpen defaults to true, a blank avatar becomes null, and a blank
     * title gets a fixed default.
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
     * assigneeName is read from a nested "assignee" object and is "" when that object is absent. A
     * blank title falls back to "Task", and canOpen defaults to true.
     */
    private fun toCompanyTasks(array: JSONArray?): List<CompanyTask> {
        if (array == null) return emptyList()
        return buildList {
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                // The assignee object is read once per task so that its name can be looked up
                // without a second opt on the item.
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
     * After mapping, offers are sorted by sortOrder and then by title, using String comparison,
     * which is case-sensitive. Example: (2,"A"), (1,"Z"), (1,"B") becomes B, Z, A. A missing
     * sort_order counts as 0 and sorts first.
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
     * Used for both offer lists and single offers returned by the create and update calls. A blank
     * image_url becomes null. A price sent as a number is kept as its text form.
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
     * Unlike groups and channels, avatarUrl and statusMediaUrl stay "" rather than null when
     * blank.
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

    // Builds the request bodies for company and offer forms, sanitises API text, and runs
    // the multipart and JSON HTTP requests with retries across the mobile base URLs.
    private fun companyTextParts(form: CompanyCreationDialogs.CompanyForm): LinkedHashMap<String, String> {
        // name and inn are always present, trimmed even if blank. Optional fields are added only
        // when non-blank after trimming. Insertion order fixes the order of the multipart parts.
        return linkedMapOf<String, String>().apply {
            put("name", form.name.trim())
            put("inn", form.inn.trim())
            form.legalName.trim().takeIf { it.isNotBlank() }?.let { put("legal_name", it) }
            form.description.trim().takeIf { it.isNotBlank() }?.let { put("description", it) }
            form.addressLine.trim().takeIf { it.isNotBlank() }?.let { put("address_line", it) }
            form.workingHours.trim().takeIf { it.isNotBlank() }?.let { put("working_hours_text", it) }
            form.requisites.trim().takeIf { it.isNotBlank() }?.let { put("requisites_text", it) }
        }
    }

    /**
     * let returns the result of its last call, and putIfNotBlank returns its receiver, so the
     * method returns the same body object after the optional keys are added.
     */
    private fun companyJsonBody(form: CompanyCreationDialogs.CompanyForm): JSONObject {
        return JSONObject()
            .put("name", form.name.trim())
            .put("inn", form.inn.trim())
            .let { body ->
                body.putIfNotBlank("legal_name", form.legalName)
                body.putIfNotBlank("description", form.description)
                body.putIfNotBlank("address_line", form.addressLine)
                body.putIfNotBlank("working_hours_text", form.workingHours)
                body.putIfNotBlank("requisites_text", form.requisites)
            }
    }

    /**
     * title is always sent. The other fields are trimmed and omitted when blank. price_amount is
     * sent as text exactly as typed, after trimming.
     */
    private fun offerTextParts(form: CompanyCreationDialogs.OfferForm): LinkedHashMap<String, String> {
        return linkedMapOf<String, String>().apply {
            put("title", form.title.trim())
            form.description.trim().takeIf { it.isNotBlank() }?.let { put("description", it) }
            form.priceAmount.trim().takeIf { it.isNotBlank() }?.let { put("price_amount", it) }
            form.priceCurrency.trim().takeIf { it.isNotBlank() }?.let { put("price_currency", it) }
            form.ctaLabel.trim().takeIf { it.isNotBlank() }?.let { put("cta_label", it) }
            form.ctaUrl.trim().takeIf { it.isNotBlank() }?.let { put("cta_url", it) }
        }
    }

    /**
     * Mirrors offerTextParts as JSON. The let block returns the body through the last
     * putIfNotBlank call.
     */
    private fun offerJsonBody(form: CompanyCreationDialogs.OfferForm): JSONObject {
        return JSONObject()
            .put("title", form.title.trim())
            .let { body ->
                body.putIfNotBlank("description", form.description)
                body.putIfNotBlank("price_amount", form.priceAmount)
                body.putIfNotBlank("price_currency", form.priceCurrency)
                body.putIfNotBlank("cta_label", form.ctaLabel)
                body.putIfNotBlank("cta_url", form.ctaUrl)
            }
    }

    /**
     * Trims before both the blank check and storing, and returns this so calls can chain. Example:
     * ("cta_url", "  ") adds nothing.
     */
    private fun JSONObject.putIfNotBlank(key: String, value: String): JSONObject {
        value.trim().takeIf { it.isNotBlank() }?.let { put(key, it) }
        return this
    }

    /**
     * Accepts a null receiver. Trims, and maps the literal text "null" in any case to "", which
     * covers JSON null values that reach here as that text. Example: " NULL " gives "", and " Cafe
     * " gives "Cafe".
     */
    private fun String?.sanitizeApiText(): String {
        val trimmed = this?.trim().orEmpty()
        return if (trimmed.equals("null", ignoreCase = true)) "" else trimmed
    }

    /**
     * Checks for a blank body first, so an empty reply gives a clear message instead of a JSON
     * syntax error. A non-JSON body still throws from the JSONObject constructor.
     */
    private fun parseJsonObject(body: String): JSONObject {
        if (body.isBlank()) {
            throw IllegalStateException("Empty response body.")
        }
        return JSONObject(body)
    }

    /**
     * Sends one multipart/form-data request holding the text fields plus exactly one file part,
     * trying each base URL in turn. It returns only a 2xx reply and throws on every other outcome.
     */
    private fun performMultipartRequest(
        method: String,
        path: String,
        fields: Map<String, String>,
        attachment: OutgoingAttachment,
        attachmentField: String,
    ): HttpResponse {
        // The token is checked before any connection is opened, so a missing token never produces
        // network traffic.
        val token = FluxsRepository.accessToken.trim()
        if (token.isBlank()) {
            throw IllegalStateException("Missing mobile access token.")
        }

        // One random boundary serves every attempt of this call. It is unlikely to occur inside
        // the field values or the file bytes.
        val boundary = "----Fluxs${UUID.randomUUID()}"
        var lastError: IOException? = null
        // forEach is inline, so return@forEach moves on to the next base URL, while the return of
        // HttpResponse below leaves the whole function.
        FluxsApiEndpoint.orderedMobileBaseUrls().forEach { baseUrl ->
            FluxsApiEndpoint.logAttempt(baseUrl, path)
            // Each attempt opens and fully configures a fresh connection, because a used
            // HttpURLConnection cannot be resent.
            val connection = FluxsApiEndpoint.openMobileConnection(baseUrl, path)
            connection.requestMethod = method
            connection.connectTimeout = 8000
            connection.readTimeout = 20000
            connection.doOutput = true
            connection.setRequestProperty("Accept", "application/json")
            FluxsApiEndpoint.setAuthorizationHeaders(connection, token)
            // The boundary in this header must match the delimiters written into the body, or the
            // server cannot split the parts.
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")

            try {
                // Closing the DataOutputStream through use also closes the connection's output
                // stream, which ends the request body before the status is read.
                DataOutputStream(connection.outputStream).use { output ->
                    fields.forEach { (name, value) ->
                        output.writeBytes("--$boundary\r\n")
                        // writeBytes keeps only the low byte of each char, so these header lines
                        // must be ASCII. The field keys in this object meet that.
                        output.writeBytes("Content-Disposition: form-data; name=\"$name\"\r\n\r\n")
                        // Values go out as UTF-8 bytes, so non-ASCII text in the form survives
                        // intact.
                        output.write(value.toByteArray(Charsets.UTF_8))
                        output.writeBytes("\r\n")
                    }

                    output.writeBytes("--$boundary\r\n")
                    // The filename line is encoded as UTF-8 instead of going through writeBytes,
                    // so a non-ASCII file name is not cut down to low bytes.
                    output.write(
                        "Content-Disposition: form-data; name=\"$attachmentField\"; filename=\"${attachment.fileName}\"\r\n".toByteArray(Charsets.UTF_8),
                    )
                    // A blank MIME type falls back to application/octet-stream. This header still
                    // uses writeBytes, so the type must be ASCII.
                    output.writeBytes(
                        "Content-Type: ${attachment.mimeType.ifBlank { "application/octet-stream" }}\r\n\r\n",
                    )
                    output.write(attachment.bytes)
                    output.writeBytes("\r\n")
                    // The trailing "--" after the boundary marks the end of the multipart body.
                    output.writeBytes("--$boundary--\r\n")
                    output.flush()
                }

                // Reading responseCode waits for the server's reply and throws IOException on
                // connect, write or read timeouts, which the catch below handles.
                val statusCode = connection.responseCode
                // errorStream is null when an error response has no body, and the body is then
                // empty.
                val stream = if (statusCode in 200..299) connection.inputStream else connection.errorStream
                // The whole body is read as UTF-8 text before any status checks, since the block
                // detection and the error message both need it.
                val body = stream?.let { input -> BufferedReader(InputStreamReader(input, Charsets.UTF_8)).use { it.readText() } }.orEmpty()

                // A 401 clears the session and throws an IllegalStateException. It is not an
                // IOException, so it skips the catch and leaves the loop at once without trying
                // other URLs; finally still disconnects.
                if (statusCode == 401) {
                    FluxsRepository.logout()
                    throw IllegalStateException("Session expired.")
                }

                // An apparent interception page is retried on the next URL, but on the last URL it
                // ends the call with its own message.
                if (FluxsApiEndpoint.looksLikeNetworkBlock(statusCode, connection.contentType, body)) {
                    if (baseUrl == FluxsApiEndpoint.orderedMobileBaseUrls().last()) {
                        throw IllegalStateException("Server unavailable: connection appears intercepted.")
                    }
                    FluxsApiEndpoint.logRetry(baseUrl, "blocked-page HTTP $statusCode")
                    return@forEach
                }

                if (statusCode !in 200..299) {
                    // Example with two base URLs: a retryable status on the first logs and moves
                    // on, and the same status on the second throws. A non-retryable status throws
                    // at once, carrying the server's JSON "message" when the body has one.
                    if (!FluxsApiEndpoint.isRetryableStatus(statusCode) || baseUrl == FluxsApiEndpoint.orderedMobileBaseUrls().last()) {
                        // runCatching keeps an HTML or empty error body from hiding the status;
                        // the generic text with the status code is used then.
                        val message = runCatching { parseJsonObject(body).optString("message") }.getOrNull().orEmpty()
                        throw IllegalStateException(
                            message.ifBlank { "Companies API request failed with status $statusCode." },
                        )
                    }
                    FluxsApiEndpoint.logRetry(baseUrl, "HTTP $statusCode")
                    return@forEach
                }

                // Only a 2xx reply that does not look like a block page reaches this line, and it
                // is recorded before returning.
                FluxsApiEndpoint.rememberSuccess(baseUrl)
                FluxsApiEndpoint.logSuccess(baseUrl)
                return HttpResponse(statusCode, body)
            } catch (error: IOException) {
                lastError = error
                FluxsApiEndpoint.logRetry(baseUrl, "${error.javaClass.simpleName}: ${error.message.orEmpty()}")
                // On the last URL the original IOException is rethrown, so callers see the real
                // network error message.
                if (baseUrl == FluxsApiEndpoint.orderedMobileBaseUrls().last()) {
                    throw error
                }
            } finally {
                // Runs for every attempt, including the successful return and each throw, so no
                // connection is left open.
                connection.disconnect()
            }
        }

        // Reached only if the loop ends without returning or throwing, for example with an empty
        // URL list. Then lastError is null and the generic message is thrown.
        throw lastError ?: IllegalStateException("Companies API request failed.")
    }

    /**
     * Same retry and failure rules as performMultipartRequest, with a plain for loop and continue
     * in place of return@forEach. The JSON body is optional.
     */
    private fun performRequest(method: String, path: String, jsonBody: JSONObject?): HttpResponse {
        val token = FluxsRepository.accessToken.trim()
        if (token.isBlank()) {
            throw IllegalStateException("Missing mobile access token.")
        }

        // Only IOExceptions are ever stored here. The wider type lets the final throw use either
        // this value or the fallback.
        var lastError: Exception? = null
        for (baseUrl in FluxsApiEndpoint.orderedMobileBaseUrls()) {
            FluxsApiEndpoint.logAttempt(baseUrl, path)
            val connection = FluxsApiEndpoint.openMobileConnection(baseUrl, path)
            connection.requestMethod = method
            connection.connectTimeout = 8000
            connection.readTimeout = 20000
            connection.setRequestProperty("Accept", "application/json")
            FluxsApiEndpoint.setAuthorizationHeaders(connection, token)
            // Output is enabled only when there is a body, so GET and DELETE calls send no body
            // and no Content-Type header.
            if (jsonBody != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            }

            try {
                if (jsonBody != null) {
                    // The whole JSON text is written as UTF-8 in one go, and closing the stream
                    // ends the request body before responseCode is read.
                    connection.outputStream.use { output ->
                        output.write(jsonBody.toString().toByteArray(Charsets.UTF_8))
                    }
                }

                // As in the multipart sender, this waits for the reply, and its IOExceptions move
                // the loop on unless this is the last URL.
                val statusCode = connection.responseCode
                val stream = if (statusCode in 200..299) connection.inputStream else connection.errorStream
                val body = stream?.let { input -> BufferedReader(InputStreamReader(input, Charsets.UTF_8)).use { it.readText() } }.orEmpty()

                // Logs out and stops without trying other URLs, because an IllegalStateException
                // is not caught by the IOException handler.
                if (statusCode == 401) {
                    FluxsRepository.logout()
                    throw IllegalStateException("Session expired.")
                }

                // A block page on any URL but the last is skipped with continue, and on the last
                // URL it is reported as intercepted.
                if (FluxsApiEndpoint.looksLikeNetworkBlock(statusCode, connection.contentType, body)) {
                    if (baseUrl == FluxsApiEndpoint.orderedMobileBaseUrls().last()) {
                        throw IllegalStateException("Server unavailable: connection appears intercepted.")
                    }
                    FluxsApiEndpoint.logRetry(baseUrl, "blocked-page HTTP $statusCode")
                    continue
                }

                if (statusCode !in 200..299) {
                    // A non-retryable status, or any failure on the last URL, ends the call with
                    // the server's "message" when there is one, else with the status code.
                    if (!FluxsApiEndpoint.isRetryableStatus(statusCode) || baseUrl == FluxsApiEndpoint.orderedMobileBaseUrls().last()) {
                        val message = runCatching { parseJsonObject(body).optString("message") }.getOrNull().orEmpty()
                        throw IllegalStateException(message.ifBlank { "Companies API request failed with status $statusCode." })
                    }
                    FluxsApiEndpoint.logRetry(baseUrl, "HTTP $statusCode")
                    continue
                }

                // The working base URL is recorded for FluxsApiEndpoint before the reply is handed
                // back.
                FluxsApiEndpoint.rememberSuccess(baseUrl)
                FluxsApiEndpoint.logSuccess(baseUrl)
                return HttpResponse(statusCode, body)
            } catch (error: IOException) {
                lastError = error
                FluxsApiEndpoint.logRetry(baseUrl, "${error.javaClass.simpleName}: ${error.message.orEmpty()}")
                // The last URL rethrows the real IOException instead of wrapping it.
                if (baseUrl == FluxsApiEndpoint.orderedMobileBaseUrls().last()) {
                    throw error
                }
            } finally {
                // Every attempt's connection is released here, whether it returned, continued or
                // threw.
                connection.disconnect()
            }
        }

        // Reached only when the loop finishes without returning or throwing, such as with no base
        // URLs. The generic text is used when no IOException was stored.
        throw lastError ?: IllegalStateException("Companies API request failed.")
    }

    /**
     * All zeros is what toCompanyCounts yields when the profile has no "counts" object.
     */
    data class CompanyCounts(
        val members: Int = 0,
        val groups: Int = 0,
        val channels: Int = 0,
        val tasks: Int = 0,
        val offers: Int = 0
    )

    /**
     * Every value is taken as the server sent it. canCreateCompany is not worked out from
     * companyLimit and companyUsed in this code.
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
     * A null avatarUrl means the group has no avatar, since blank URLs are turned into null when
     * parsing.
     */
    data class CompanyGroup(
        val id: String,
        val title: String,
        val avatarUrl: String? = null,
        val memberCount: Int = 0,
        val canOpen: Boolean = true,
        val lastMessagePreview: String = ""
    )

    /**
     * subscribersCount and canOpen come straight from the reply, defaulting to 0 and true when
     * absent.
     */
    data class CompanyChannel(
        val id: String,
        val title: String,
        val description: String = "",
        val avatarUrl: String? = null,
        val subscribersCount: Int = 0,
        val canOpen: Boolean = true,
        val lastPostPreview: String = ""
    )

    /**
     * Returned by getDashboard. companies keeps the server's order, and summary is never null
     * because a missing object is parsed as empty.
     */
    data class CompanyDashboard(
        val summary: CompanySummary,
        val companies: List<CompanyProfile>
    )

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
     * Has no defaults, and it is built only when the reply includes a "user" object, so user is
     * always a parsed profile.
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

    /**
     * As data classes, these records compare every field in equals, so two CompanyProfile values with
     * the same id but different members or counts are not equal.
     */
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
     * The totals are the server's numbers and are not computed from the dashboard's company list.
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

    // Nested tariff types: a catalog of plans with access info and a tariff period with checkout and action details.
    data class CompanyTariffCatalog(
        val access: CompanyAccess = CompanyAccess(),
        val plans: List<CompanyTariffPlan> = emptyList(),
    )

    /**
     * price is text so that numeric and string prices from the server both fit. months is 0 when
     * absent.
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

    /**
     * Every field has a default, and parsing replaces a blank title with "Task".
     */
    data class CompanyTask(
        val id: String = "",
        val title: String = "",
        val subtitle: String = "",
        val description: String = "",
        val status: String = "",
        val statusLabel: String = "",
        val priority: String = "",
        val priorityLabel: String = "",
        val taskTypeLabel: String = "",
        val assigneeName: String = "",
        val lastMessagePreview: String = "",
        val lastMessageAt: String = "",
        val messagesCount: Int = 0,
        val unreadCount: Int = 0,
        val canOpen: Boolean = true
    )

    /**
     * statusCode is always in 200..299 when a sender returns this, and the calls in this object
     * read only body.
     */
    private data class HttpResponse(val statusCode: Int, val body: String)
}

package io.alsabex.fluxs

import org.json.JSONObject

object FluxsCompaniesApi {
    private const val mobileBaseUrl = "https://mobile-api.example/api/mobile"
    /**
     * Timeouts are in milliseconds: 8 s to connect and 20 s to read.
     */
    private const val connectTimeoutMs: Int = 8_000
    private const val readTimeoutMs: Int = 20_000

    fun getDashboard(): FluxsResult<CompanyDashboard> {
        // Returns before any request is built, so no network call is made without a session.
        if (!FluxsRepository.hasActiveSession()) {
            return FluxsResult.Error("Companies module requires an active session.")
        }
        return try {
            val response = performRequest("GET", "/companies", null)
            val payload = parseJsonObject(response.body)
            // optString returns "" when "status" is absent, so a body without it counts as a
            // failure just like an explicit non-"ok" value.
            if (payload.optString("status") != "ok") {
                return FluxsResult.Error("Could not load companies module.")
            }
            // A missing "summary" is read as an empty object rather than an error. A missing
            // "companies" array reaches toCompanyProfiles as null, because optJSONArray returns
            // null when the key is absent.
            FluxsResult.Success(
                CompanyDashboard(
                    summary = (payload.optJSONObject("summary") ?: JSONObject()).toCompanySummary(),
                    companies = payload.optJSONArray("companies").toCompanyProfiles(),
                )
            )
        } catch (error: Throwable) {
            // Catches Throwable, so parse and transport failures both come back as Error and never
            // escape to the caller. The fixed text is used only when the exception has no message.
            FluxsResult.Error(error.message ?: "Could not load companies module.")
        }
    }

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
                    access = (payload.optJSONObject("access") ?: JSONObject()).toCompanyAccess(),
                    plans = payload.optJSONArray("plans").toCompanyTariffPlans(),
                )
            )
        } catch (error: Throwable) {
            FluxsResult.Error(error.message ?: "Could not load company tariffs.")
        }
    }

    fun createCompany(
        form: CompanyCreationDialogs.CompanyForm,
        logo: OutgoingAttachment? = null,
    ): FluxsResult<CompanyProfile> {
        if (!FluxsRepository.hasActiveSession()) {
            return FluxsResult.Error("Companies module requires an active session.")
        }
        return try {
            // With a logo the form goes out as multipart with the file under "logo". Without one
            // the same fields go as a JSON body, and putIfNotBlank keeps the same omit-if-blank
            // rule.
            val response = if (logo != null) {
                performMultipartRequest(
                    method = "POST",
                    path = "/companies",
                    fields = linkedMapOf(
                        "name" to form.name.trim(),
                        "inn" to form.inn.trim(),
                    ).apply {
                        // Optional fields are trimmed and sent only when non-blank, so a blank
                        // value leaves the key out instead of sending "". Name and inn are always
                        // sent, even when blank.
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
                // The server's own message is shown when it is non-blank after sanitizing.
                // Otherwise the generic text is used.
                return FluxsResult.Error(payload.optString("message").sanitizeApiText().ifBlank { "Could not create company." })
            }
            // An "ok" status without a "company" object is still an error, so Success always
            // carries a parsed profile.
            val company = payload.optJSONObject("company")?.toCompanyProfile()
                ?: return FluxsResult.Error("Created company is missing in response.")
            FluxsResult.Success(company)
        } catch (error: Throwable) {
            FluxsResult.Error(error.message ?: "Could not create company.")
        }
    }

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
                // Update posts to the company's own path with the same field rules as create. The
                // logo bytes are copied for the same reason as in createCompany.
                performMultipartRequest(
                    method = "POST",
                    path = "/companies/${companyId.trim()}",
                    fields = companyTextParts(form),
                    attachment = logo.copy(bytes = logo.bytes.copyOf()),
                    attachmentField = "logo",
                )
            } else {
                // Updates use POST to the id path, not PUT or PATCH.
                performRequest(
                    method = "POST",
                    path = "/companies/${companyId.trim()}",
                    jsonBody = companyJsonBody(form),
                )
            }
            val payload = parseJsonObject(response.body)
            if (payload.optString("status") != "ok") {
                return FluxsResult.Error(payload.optString("message").sanitizeApiText().ifBlank { "Could not update company." })
            }
            val company = payload.optJSONObject("company")?.toCompanyProfile()
                ?: return FluxsResult.Error("Updated company is missing in response.")
            FluxsResult.Success(company)
        } catch (error: Throwable) {
            FluxsResult.Error(error.message ?: "Could not update company.")
        }
    }

    fun createCompanyOffer(
        companyId: String,
        form: CompanyCreationDialogs.OfferForm,
        image: OutgoingAttachment? = null,
    ): FluxsResult<CompanyOffer> {
        if (!FluxsRepository.hasActiveSession()) {
            return FluxsResult.Error("Companies module requires an active session.")
        }
        return submitCompanyOffer(
            path = "/companies/${companyId.trim()}/offers",
            form = form,
            imageAttachment = image,
            genericError = "Could not create company offer.",
            missingError = "Created offer is missing in response.",
        )
    }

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
     * Performs no session check of its own, so callers must check before calling; both public
     * offer methods do this first.
     */
    private fun submitCompanyOffer(
        path: String,
        form: CompanyCreationDialogs.OfferForm,
        imageAttachment: OutgoingAttachment?,
        genericError: String,
        missingError: String,
    ): FluxsResult<CompanyOffer> {
        return try {
            // An offer image is sent under the "image" part and the bytes are copied before
            // upload.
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
                return FluxsResult.Error(payload.optString("message").sanitizeApiText().ifBlank { genericError })
            }
            // An "ok" status without an "offer" object is reported using missingError.
            val offer = payload.optJSONObject("offer")?.toCompanyOffer()
                ?: return FluxsResult.Error(missingError)
            FluxsResult.Success(offer)
        } catch (error: Throwable) {
            FluxsResult.Error(error.message ?: genericError)
        }
    }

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
            // A missing "access" object is parsed from an empty object instead of failing.
            FluxsResult.Success((payload.optJSONObject("access") ?: JSONObject()).toCompanyAccess())
        } catch (error: Throwable) {
            FluxsResult.Error(error.message ?: "Could not activate company promo.")
        }
    }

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
            // When the flags are absent, already_member defaults to false and user_found to true.
            // On success, "message" is reused as the result text.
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
            // Success always carries true; any failure is returned as Error instead.
            FluxsResult.Success(true)
        } catch (error: Throwable) {
            FluxsResult.Error(error.message ?: "Could not remove company member.")
        }
    }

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
            // The id is read with opt and toString, so both numeric and string ids come back as
            // text. For example, 42 becomes "42".
            val conversationId = conversation?.opt("id")?.toString()?.trim().orEmpty()
            if (conversationId.isBlank()) {
                return FluxsResult.Error("Conversation id is missing in company direct response.")
            }
            FluxsResult.Success(conversationId)
        } catch (error: Throwable) {
            FluxsResult.Error(error.message ?: "Could not open company direct conversation.")
        }
    }
}

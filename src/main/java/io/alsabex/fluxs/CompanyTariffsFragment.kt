/*
 * Fetches the company tariff catalog from FluxsCompaniesApi and shows it as one card per plan,
 * with a period chip row and an action button whose behaviour depends on the plan and the user's
 * access. Network calls run on plain background threads and post their results back through
 * runOnUiThread, where they first check that the view still exists. Three busy flags guard against
 * re-entry and together decide which buttons setLoadingState enables. The last successful catalog
 * stays in currentCatalog for the top add-company button, and a picked logo stays in
 * selectedCompanyLogo until the company form is submitted.
 */
package io.alsabex.fluxs

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.google.android.material.chip.Chip
import io.alsabex.fluxs.databinding.FragmentCompanyTariffsBinding
import io.alsabex.fluxs.databinding.ItemCompanyTariffCardBinding
import kotlin.concurrent.thread

class CompanyTariffsFragment : Fragment() {
    private var _binding: FragmentCompanyTariffsBinding? = null
    /**
     * Throws between onDestroyView and the next onCreateView, which is why every background
     * callback checks _binding for null before touching views.
     */
    private val binding get() = _binding!!

    /**
     * Busy flags are set when an operation starts and reset only inside its runOnUiThread
     * callback, so they are read and written on the main thread.
     */
    private var loadingCatalog = false
    private var activatingPromo = false
    private var creatingCompany = false
    /**
     * Holds the last successful load; a failed load sets it back to null, which makes
     * openCreateCompanyFromCatalog refuse to open the dialog.
     */
    private var currentCatalog: FluxsCompaniesApi.CompanyTariffCatalog? = null

    /**
     * Reset to null each time the create dialog opens, then filled by the picker and read by
     * submitCompanyForm.
     */
    private var selectedCompanyLogo: OutgoingAttachment? = null
    /**
     * Callback supplied by the dialog so the picker result can show the chosen file name inside
     * the still-open dialog.
     */
    private var pendingLogoNameUpdater: ((String) -> Unit)? = null
    /**
     * Registered as a property initializer because activity-result launchers must be registered
     * before the fragment reaches STARTED.
     */
    private val companyLogoPicker = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (!isAdded || _binding == null || uri == null) {
            return@registerForActivityResult
        }

        // Reads the whole file into memory on the calling thread, which is the main thread here.
        val attachment = readLogoAttachment(uri)
        if (attachment == null) {
            showStatus(getString(R.string.companies_create_dialog_logo_read_error), true)
            return@registerForActivityResult
        }

        selectedCompanyLogo = attachment
        // The logo is kept even when no updater is set; only the name shown in the dialog is
        // skipped.
        pendingLogoNameUpdater?.invoke(attachment.fileName)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        // attachToParent is false because the fragment manager attaches the returned root itself.
        _binding = FragmentCompanyTariffsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.companyTariffsRefreshButton.setOnClickListener {
            loadCatalog(showLoading = true)
        }
        binding.companyTariffsAddCompanyButton.setOnClickListener {
            openCreateCompanyFromCatalog()
        }

        // Runs on every view creation, so returning to this screen always refetches the catalog.
        loadCatalog(showLoading = true)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Nulling the binding lets late background results detect the destroyed view and return.
        _binding = null
    }

    private fun loadCatalog(showLoading: Boolean) {
        // Extra refresh taps while a request is in flight are dropped, not queued.
        if (loadingCatalog) {
            return
        }
        loadingCatalog = true
        setLoadingState(true)
        if (showLoading) {
            showStatus(getString(R.string.companies_tariffs_loading), false)
        }

        thread(name = "fluxs-company-tariffs") {
            val result = FluxsCompaniesApi.getCompanyTariffs()
            activity?.runOnUiThread {
                // Cleared before the isAdded check so a result arriving after the view is gone
                // does not leave loading blocked for good.
                loadingCatalog = false
                if (!isAdded || _binding == null) {
                    return@runOnUiThread
                }
                setLoadingState(false)
                when (result) {
                    is FluxsResult.Success -> {
                        currentCatalog = result.value
                        renderCatalog(result.value)
                        hideStatus()
                    }
                    is FluxsResult.Error -> {
                        // Renders with null so the summary falls back to default access values and
                        // every card is removed.
                        currentCatalog = null
                        renderCatalog(null)
                        showStatus(result.message, true)
                    }
                }
            }
        }
    }

    private fun renderCatalog(catalog: FluxsCompaniesApi.CompanyTariffCatalog?) {
        // With no catalog, a default-constructed CompanyAccess is used, so the same branches below
        // run from its default values.
        val access = catalog?.access ?: FluxsCompaniesApi.CompanyAccess()
        // The slot count needs both creation rights and a positive limit, e.g. used 1 and limit 3
        // show the slots format with 1 and 3; a limit of 0 falls through to the active or missing
        // text.
        binding.companyTariffsSummaryText.text = if (access.canCreateCompany && access.companyLimit > 0) {
            getString(R.string.companies_tariffs_summary_slots_format, access.companyUsed, access.companyLimit)
        } else if (access.hasActiveCompanyTariff) {
            getString(R.string.companies_tariffs_summary_active)
        } else {
            getString(R.string.companies_tariffs_summary_missing)
        }

        // Visibility needs an active tariff, creation rights and a non-blank createCompanyUrl,
        // although the click itself opens the in-app dialog.
        val hasCompanyAddAction = access.hasActiveCompanyTariff && access.canCreateCompany && access.createCompanyUrl.isNotBlank()
        binding.companyTariffsAddCompanyButton.visibility = if (hasCompanyAddAction) View.VISIBLE else View.GONE

        val plans = catalog?.plans.orEmpty()
        binding.companyTariffsEmptyStateText.visibility = if (plans.isEmpty()) View.VISIBLE else View.GONE
        binding.companyTariffsEmptyStateText.text = getString(R.string.companies_tariffs_empty)

        // Cards are rebuilt from scratch on each render, so listeners and enabled states always
        // reflect the latest access and busy flags.
        binding.companyTariffsCardsContainer.removeAllViews()
        plans.forEach { plan ->
            val cardBinding = ItemCompanyTariffCardBinding.inflate(layoutInflater, binding.companyTariffsCardsContainer, false)
            bindTariffCard(cardBinding, plan, access)
            binding.companyTariffsCardsContainer.addView(cardBinding.root)
        }
    }

    private fun bindTariffCard(
        cardBinding: ItemCompanyTariffCardBinding,
        plan: FluxsCompaniesApi.CompanyTariffPlan,
        access: FluxsCompaniesApi.CompanyAccess,
    ) {
        // The current-plan badge wins over a server badge, and the generic label is used only when
        // both are absent.
        cardBinding.companyTariffBadgeText.text = when {
            plan.isCurrent -> getString(R.string.companies_tariffs_current_plan_badge)
            plan.badge.isNotBlank() -> plan.badge
            else -> getString(R.string.companies_badge_label)
        }
        cardBinding.companyTariffTitleText.text = plan.name
        cardBinding.companyTariffDescriptionText.text = plan.description.ifBlank {
            getString(R.string.companies_tariffs_description_fallback)
        }
        cardBinding.companyTariffCompaniesLimitText.text = getString(R.string.companies_tariffs_companies_limit_format, plan.companyCount)
        cardBinding.companyTariffBotsLimitText.text = getString(R.string.companies_tariffs_bots_limit_format, plan.botCount)
        cardBinding.companyTariffOffersLimitText.text = getString(R.string.companies_tariffs_offers_limit_format, plan.offerCount)

        // Prefers the period whose key matches plan.selectedPeriod, then the first period; with no
        // periods it is null and plan-level fields are used below.
        val selectedPeriod = plan.periods.firstOrNull { it.key == plan.selectedPeriod } ?: plan.periods.firstOrNull()
        renderPeriods(cardBinding, plan, access, selectedPeriod)
    }

    private fun renderPeriods(
        cardBinding: ItemCompanyTariffCardBinding,
        plan: FluxsCompaniesApi.CompanyTariffPlan,
        access: FluxsCompaniesApi.CompanyAccess,
        selectedPeriod: FluxsCompaniesApi.CompanyTariffPeriod?,
    ) {
        val hasPeriods = plan.periods.isNotEmpty()
        cardBinding.companyTariffPeriodsTitleText.visibility = if (hasPeriods) View.VISIBLE else View.GONE
        cardBinding.companyTariffPeriodsGroup.visibility = if (hasPeriods) View.VISIBLE else View.GONE
        // Clears chips from an earlier bind before adding new ones.
        cardBinding.companyTariffPeriodsGroup.removeAllViews()

        plan.periods.forEach { period ->
            val chip = Chip(requireContext()).apply {
                id = View.generateViewId()
                // This label rule must match the one in updateTariffSelection, because the chip to
                // check is found by its text.
                text = period.label.ifBlank { period.months.toString() }
                isCheckable = true
                isCheckedIconVisible = false
                // Each chip click re-runs the selection logic with the plan and access captured
                // when this card was bound.
                setOnClickListener {
                    updateTariffSelection(cardBinding, plan, access, period)
                }
            }
            cardBinding.companyTariffPeriodsGroup.addView(chip)
        }

        // Called after all chips are added so the matching chip can be found and checked.
        updateTariffSelection(cardBinding, plan, access, selectedPeriod)
    }

    private fun updateTariffSelection(
        cardBinding: ItemCompanyTariffCardBinding,
        plan: FluxsCompaniesApi.CompanyTariffPlan,
        access: FluxsCompaniesApi.CompanyAccess,
        selectedPeriod: FluxsCompaniesApi.CompanyTariffPeriod?,
    ) {
        // The chip to check is found by comparing its text with the period's chip text, so periods
        // with equal labels resolve to the first chip. With no match or no period, the whole group is
        // cleared.
        cardBinding.companyTariffPeriodsGroup.children().firstOrNull {
            it is Chip && it.text?.toString() == selectedPeriod?.let { period -> period.label.ifBlank { period.months.toString() } }
        }?.id?.takeIf { it != View.NO_ID }?.let { selectedId ->
            cardBinding.companyTariffPeriodsGroup.check(selectedId)
        } ?: cardBinding.companyTariffPeriodsGroup.clearCheck()

        // Each step treats blank as missing: the period's label, then the plan's selected label,
        // then its monthly label, and only when all are blank is plan.priceMonthly formatted.
        val priceLabel = selectedPeriod?.priceLabel?.ifBlank { null }
            ?: plan.selectedPriceLabel?.ifBlank { null }
            ?: plan.priceMonthlyLabel?.ifBlank { null }
            ?: getString(R.string.companies_tariffs_price_fallback, plan.priceMonthly)

        // When a period label exists it is combined with the price through the price-period
        // format; otherwise the price label appears alone.
        val periodLabel = selectedPeriod?.label?.ifBlank { null }
            ?: plan.selectedPeriodLabel?.ifBlank { null }
        cardBinding.companyTariffPriceText.text = if (periodLabel.isNullOrBlank()) {
            priceLabel
        } else {
            getString(R.string.companies_tariffs_price_period_format, priceLabel, periodLabel)
        }

        val actionType = selectedPeriod?.actionType?.ifBlank { null } ?: plan.actionType
        val actionLabel = selectedPeriod?.actionLabel?.ifBlank { null } ?: plan.actionLabel
        // Action URLs at either level win over checkout URLs: period action, plan action, period
        // checkout, then plan checkout.
        val actionUrl = selectedPeriod?.actionUrl?.ifBlank { null }
            ?: plan.actionUrl?.ifBlank { null }
            ?: selectedPeriod?.checkoutUrl?.ifBlank { null }
            ?: plan.checkoutUrl?.ifBlank { null }
        // With no period or plan note, the generic note is used, formatted with the period label
        // when there is one.
        cardBinding.companyTariffPaymentNoteText.text = selectedPeriod?.paymentNote?.ifBlank { null }
            ?: plan.paymentNote?.ifBlank { null }
            ?: if (periodLabel.isNullOrBlank()) getString(R.string.companies_tariffs_payment_note)
            else getString(R.string.companies_tariffs_payment_note_format, periodLabel)

        // The user already owns a company on this plan and cannot create more, so the button leads
        // to that company.
        val hasCompanyAtCurrentTariff = access.hasActiveCompanyTariff &&
            !access.canCreateCompany &&
            plan.isCurrent &&
            !access.ownedCompanyId.isNullOrBlank()
        // Requires a non-blank companyCreateUrl on the plan, although the click opens the in-app
        // dialog rather than the URL.
        val canAddCompanyAtCurrentTariff = access.hasActiveCompanyTariff &&
            access.canCreateCompany &&
            plan.isCurrent &&
            !plan.companyCreateUrl.isNullOrBlank()
        // Prices are normalised so a comma decimal works, e.g. "0,00" becomes "0.00" and parses to
        // 0.0. The result only picks the default button label; the click below checks actionType
        // alone.
        val isPromoAction = actionType == "promo_create_company" ||
            (selectedPeriod?.price?.replace(',', '.')?.toDoubleOrNull() == 0.0 ||
                plan.selectedPrice.replace(',', '.').toDoubleOrNull() == 0.0)
        // A checkout button needs the plan's canCheckout flag and some resolved URL, even when the
        // click will activate a promo instead.
        val hasPaidCheckout = plan.canCheckout && !actionUrl.isNullOrBlank()

        // Branches are tried in order and the first true one wins, e.g. a current plan that allows
        // adding a company shows the add action even if checkout is also possible.
        when {
            hasCompanyAtCurrentTariff -> {
                cardBinding.companyTariffActionButton.text = getString(R.string.companies_go_to_company_button)
                cardBinding.companyTariffActionButton.isEnabled = true
                cardBinding.companyTariffActionButton.setOnClickListener {
                    findNavController().navigate(
                        R.id.companyDetailFragment,
                        bundleOf("companyId" to access.ownedCompanyId),
                    )
                }
            }
            canAddCompanyAtCurrentTariff -> {
                cardBinding.companyTariffActionButton.text = getString(R.string.companies_tariffs_action_add_company)
                cardBinding.companyTariffActionButton.isEnabled = true
                cardBinding.companyTariffActionButton.setOnClickListener {
                    showCompanyCreateDialog()
                }
            }
            hasPaidCheckout -> {
                cardBinding.companyTariffActionButton.text = actionLabel.ifBlank {
                    getString(
                        if (isPromoAction) R.string.companies_tariffs_action_activate_promo
                        else R.string.companies_tariffs_action_checkout,
                    )
                }
                // Reflects the busy flags at bind time and is recomputed only when this card is
                // bound again, by a chip click or a catalog render.
                cardBinding.companyTariffActionButton.isEnabled = !activatingPromo && !creatingCompany
                cardBinding.companyTariffActionButton.setOnClickListener {
                    if (actionType == "promo_create_company") {
                        activatePromoThenCreate(plan, selectedPeriod)
                    } else {
                        // A blank URL reaches openExternalUrl as an empty string, which reports
                        // the checkout error there.
                        openExternalUrl(actionUrl.orEmpty(), getString(R.string.companies_tariffs_checkout_error))
                    }
                }
            }
            plan.isCurrent -> {
                cardBinding.companyTariffActionButton.text = getString(R.string.companies_tariffs_action_current)
                cardBinding.companyTariffActionButton.isEnabled = false
                // The listener is cleared because a chip click rebinds the same button, which may
                // still hold a listener from another period.
                cardBinding.companyTariffActionButton.setOnClickListener(null)
            }
            else -> {
                cardBinding.companyTariffActionButton.text = getString(R.string.companies_tariffs_action_unavailable)
                cardBinding.companyTariffActionButton.isEnabled = false
                cardBinding.companyTariffActionButton.setOnClickListener(null)
            }
        }
    }

    private fun openCreateCompanyFromCatalog() {
        val access = currentCatalog?.access
        // Relies on the last loaded catalog, so it refuses while a first load is pending or after
        // a failed load.
        if (access == null || !access.hasActiveCompanyTariff || !access.canCreateCompany) {
            showStatus(getString(R.string.companies_create_company_error), true)
            return
        }
        showCompanyCreateDialog()
    }

    private fun activatePromoThenCreate(
        plan: FluxsCompaniesApi.CompanyTariffPlan,
        selectedPeriod: FluxsCompaniesApi.CompanyTariffPeriod?,
    ) {
        if (activatingPromo) {
            return
        }
        activatingPromo = true
        // Passing loadingCatalog keeps the indicator tied to the catalog load while the add button
        // picks up the new activatingPromo value.
        setLoadingState(loadingCatalog)
        showStatus(getString(R.string.companies_tariffs_promo_activating), false)

        thread(name = "fluxs-company-promo-activate") {
            // Falls back to the plan's selected period key when the card has no period.
            val result = FluxsCompaniesApi.activateCompanyPromo(plan.id, selectedPeriod?.key ?: plan.selectedPeriod)
            activity?.runOnUiThread {
                activatingPromo = false
                if (!isAdded || _binding == null) {
                    return@runOnUiThread
                }
                setLoadingState(loadingCatalog)
                when (result) {
                    is FluxsResult.Success -> {
                        showStatus(getString(R.string.companies_tariffs_promo_activated), false)
                        // The quiet reload and the dialog start together; the dialog does not wait
                        // for the refreshed catalog.
                        loadCatalog(showLoading = false)
                        showCompanyCreateDialog()
                    }
                    is FluxsResult.Error -> showStatus(
                        getString(R.string.companies_tariffs_promo_error_prefix, result.message),
                        true,
                    )
                }
            }
        }
    }

    private fun showCompanyCreateDialog() {
        // Clears the logo and updater from any earlier dialog so each new form starts without a
        // logo.
        selectedCompanyLogo = null
        pendingLogoNameUpdater = null
        CompanyCreationDialogs.showCompanyDialog(
            fragment = this,
            logoName = "",
            onPickLogo = { updateName ->
                pendingLogoNameUpdater = updateName
                companyLogoPicker.launch("image/*")
            },
            onSubmit = { form ->
                submitCompanyForm(form)
            },
        )
    }

    private fun submitCompanyForm(form: CompanyCreationDialogs.CompanyForm) {
        if (creatingCompany) {
            return
        }
        creatingCompany = true
        setLoadingState(loadingCatalog)
        showStatus(getString(R.string.companies_create_loading), false)

        thread(name = "fluxs-company-create-from-tariff") {
            // selectedCompanyLogo is read when this background thread runs; null submits the form
            // without a logo.
            val result = FluxsCompaniesApi.createCompany(form, selectedCompanyLogo)
            activity?.runOnUiThread {
                creatingCompany = false
                if (!isAdded || _binding == null) {
                    return@runOnUiThread
                }
                setLoadingState(loadingCatalog)
                when (result) {
                    is FluxsResult.Success -> {
                        showStatus(getString(R.string.companies_create_success), false)
                        // Reloading updates used slots and the per-card actions after a new
                        // company exists.
                        loadCatalog(showLoading = false)
                    }
                    is FluxsResult.Error -> showStatus(
                        getString(R.string.companies_create_error_prefix, result.message),
                        true,
                    )
                }
            }
        }
    }

    private fun readLogoAttachment(uri: Uri): OutgoingAttachment? {
        val resolver = requireContext().contentResolver
        // Falls back to a fixed file name when the query returns no cursor, no row, no name column
        // or a blank name.
        val fileName = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
            val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            if (cursor.moveToFirst() && nameIndex >= 0) {
                cursor.getString(nameIndex)?.takeIf { it.isNotBlank() } ?: "company-logo.jpg"
            } else {
                "company-logo.jpg"
            }
        } ?: "company-logo.jpg"

        // A null stream makes the whole read fail, and the picker callback then shows the read
        // error.
        val bytes = resolver.openInputStream(uri)?.use { it.readBytes() } ?: return null
        // An unknown or blank type is sent as image/jpeg.
        val mimeType = resolver.getType(uri).orEmpty().ifBlank { "image/jpeg" }
        return OutgoingAttachment(
            fileName = fileName,
            mimeType = mimeType,
            sizeBytes = bytes.size.toLong(),
            bytes = bytes,
        )
    }

    private fun openExternalUrl(url: String, fallbackError: String) {
        val normalizedUrl = url.trim()
        if (normalizedUrl.isBlank()) {
            showStatus(fallbackError, true)
            return
        }

        // Any failure to start the activity becomes a status message: a missing handler app shows
        // the fallback, other errors their own message when present.
        runCatching {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(normalizedUrl)))
        }.onFailure { error ->
            val message = when (error) {
                is ActivityNotFoundException -> fallbackError
                else -> error.message ?: fallbackError
            }
            showStatus(message, true)
        }
    }

    /**
     * The refresh button depends only on the catalog load, while the top add button stays disabled
     * during any of the three operations.
     */
    private fun setLoadingState(isLoading: Boolean) {
        binding.companyTariffsLoadingIndicator.visibility = if (isLoading) View.VISIBLE else View.GONE
        binding.companyTariffsRefreshButton.isEnabled = !isLoading
        binding.companyTariffsAddCompanyButton.isEnabled = !isLoading && !activatingPromo && !creatingCompany
    }

    private fun showStatus(message: String?, isError: Boolean) {
        // A null or blank message hides the status line instead of showing an empty one.
        binding.companyTariffsStatusText.visibility = if (message.isNullOrBlank()) View.GONE else View.VISIBLE
        binding.companyTariffsStatusText.text = message
        binding.companyTariffsStatusText.setTextColor(
            ContextCompat.getColor(
                requireContext(),
                if (isError) R.color.fluxs_danger else R.color.fluxs_muted,
            ),
        )
    }

    private fun hideStatus() {
        binding.companyTariffsStatusText.visibility = View.GONE
        binding.companyTariffsStatusText.text = ""
    }

    /**
     * Yields children lazily in index order; the range is fixed when iteration starts.
     */
    private fun ViewGroup.children(): Sequence<View> {
        return sequence {
            for (index in 0 until childCount) {
                yield(getChildAt(index))
            }
        }
    }
}

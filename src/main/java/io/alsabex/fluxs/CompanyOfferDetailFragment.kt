/*
 * Shows one offer of one company, picked by the companyId and offerId arguments, and lets the
 * company's owner edit it. When the view is created, the screen is cleared. Then loadOffer fetches
 * the dashboard on a background thread and passes the matching company and offer to render on the
 * UI thread. render stores them in currentCompany and currentOffer, which the call-to-action
 * button, the settings button and the edit dialog read later. An edit goes through saveOffer on
 * another thread and redraws the screen with the offer the server returns, while the loadingOffer
 * and savingOffer flags stop a second load or save from starting during one in progress.
 */
package io.alsabex.fluxs

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import io.alsabex.fluxs.CompanyCreationDialogs.OfferForm
import io.alsabex.fluxs.databinding.FragmentCompanyOfferDetailBinding
import kotlin.concurrent.thread

class CompanyOfferDetailFragment : Fragment() {
    private var _binding: FragmentCompanyOfferDetailBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView, because _binding is null outside that
     * span and reading it then throws.
     */
    private val binding get() = _binding!!

    /**
     * Missing arguments become empty strings, and loadOffer then returns without loading anything.
     */
    private val companyId: String by lazy { arguments?.getString("companyId").orEmpty() }
    private val offerId: String by lazy { arguments?.getString("offerId").orEmpty() }

    private var loadingOffer = false
    private var savingOffer = false
    private var currentCompany: FluxsCompaniesApi.CompanyProfile? = null
    private var currentOffer: FluxsCompaniesApi.CompanyOffer? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        _binding = FragmentCompanyOfferDetailBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.companyOfferDetailCtaButton.setOnClickListener {
            currentOffer?.let(::openOfferLink)
        }
        binding.companyOfferDetailSettingsButton.setOnClickListener {
            showOfferEditDialog()
        }
        // Clears the stored company and offer and hides the content and empty text, so nothing
        // shows until the load finishes.
        render(null, null)
        loadOffer()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    /**
     * The offer is read from the companies dashboard, which lists each company with its offers.
     */
    private fun loadOffer() {
        // A blank id or a load already in progress ends the call here, leaving the screen as it
        // is.
        if (companyId.isBlank() || offerId.isBlank() || loadingOffer) {
            return
        }
        loadingOffer = true
        binding.companyOfferDetailLoadingIndicator.visibility = View.VISIBLE
        thread(name = "fluxs-company-offer-$offerId") {
            val result = FluxsCompaniesApi.getDashboard()
            // The result goes back to the UI thread only while the fragment still has an activity.
            activity?.runOnUiThread {
                loadingOffer = false
                // The flag is reset before this check, so a later load can still start even if the
                // view was destroyed while the request ran.
                if (!isAdded || _binding == null) {
                    return@runOnUiThread
                }
                binding.companyOfferDetailLoadingIndicator.visibility = View.GONE
                when (result) {
                    is FluxsResult.Success -> {
                        // The company is matched by id first, and then the offer is searched only
                        // inside that company's offers. A miss at either step gives a null offer
                        // and the open-error status.
                        val company = result.value.companies.firstOrNull { it.id == companyId }
                        val offer = company?.offers?.firstOrNull { it.id == offerId }
                        render(company, offer)
                        if (offer == null) {
                            showStatus(getString(R.string.companies_offer_open_error), isError = true)
                        } else {
                            hideStatus()
                        }
                    }
                    is FluxsResult.Error -> {
                        render(null, null)
                        showStatus(result.message, isError = true)
                    }
                }
            }
        }
    }

    private fun render(
        company: FluxsCompaniesApi.CompanyProfile?,
        offer: FluxsCompaniesApi.CompanyOffer?,
    ) {
        currentCompany = company
        currentOffer = offer
        // An incomplete pair hides the content. This path returns before updateSettingsButton, so
        // the settings button keeps its earlier state.
        if (company == null || offer == null) {
            binding.companyOfferDetailContentGroup.visibility = View.GONE
            binding.companyOfferDetailEmptyText.visibility = View.GONE
            return
        }
        binding.companyOfferDetailContentGroup.visibility = View.VISIBLE
        binding.companyOfferDetailTitleText.text = offer.title
        binding.companyOfferDetailCompanyText.text = company.name.ifBlank { getString(R.string.companies_company_fallback_name) }
        // Amount and currency are joined by a space, as on the company's offer cards.
        val priceLabel = listOf(offer.priceAmount, offer.priceCurrency).filter { it.isNotBlank() }.joinToString(" ")
        // For example, amount "25" with a blank currency gives "25", and two blank values give an
        // empty label, which hides the price text.
        binding.companyOfferDetailPriceText.text = priceLabel
        binding.companyOfferDetailPriceText.visibility = if (priceLabel.isBlank()) View.GONE else View.VISIBLE
        binding.companyOfferDetailDescriptionText.text = offer.description
        binding.companyOfferDetailDescriptionText.visibility = if (offer.description.isBlank()) View.GONE else View.VISIBLE
        // This is the reverse of the line above, so exactly one of the description and the empty
        // text is visible.
        binding.companyOfferDetailEmptyText.visibility = if (offer.description.isBlank()) View.VISIBLE else View.GONE
        binding.companyOfferDetailImageCard.visibility = if (offer.imageUrl.isNullOrBlank()) View.GONE else View.VISIBLE
        // bind is called even for a null or blank URL, and in that case the card holding the image
        // is hidden.
        FluxsMediaPreviewLoader.bind(binding.companyOfferDetailImage, offer.imageUrl)
        // A blank ctaUrl hides the button, so a click reaches openOfferLink only when there is a
        // link to open.
        binding.companyOfferDetailCtaButton.visibility = if (offer.ctaUrl.isBlank()) View.GONE else View.VISIBLE
        binding.companyOfferDetailCtaButton.text = offer.ctaLabel.ifBlank { getString(R.string.companies_offer_detail_open_cta) }
        updateSettingsButton()
    }

    /**
     * Only the company's owner edits its offers, as on the company screen.
     */
    private fun updateSettingsButton() {
        val visible = currentCompany?.isOwner == true && currentOffer != null
        binding.companyOfferDetailSettingsButton.visibility = if (visible) View.VISIBLE else View.GONE
        // The button stays disabled while a save runs, so a second edit dialog cannot start
        // another save.
        binding.companyOfferDetailSettingsButton.isEnabled = visible && !savingOffer
    }

    private fun openOfferLink(offer: FluxsCompaniesApi.CompanyOffer) {
        try {
            // Any failure, such as no app to handle the parsed URI, shows the open-error status
            // instead of ending the screen.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(offer.ctaUrl.trim())))
        } catch (_: Throwable) {
            showStatus(getString(R.string.companies_offer_open_error), isError = true)
        }
    }

    private fun showOfferEditDialog() {
        val company = currentCompany ?: return
        val offer = currentOffer ?: return
        // This repeats the owner check behind the button's visibility, so a call to this method
        // alone cannot open the editor for someone who isn't the owner.
        if (!company.isOwner) {
            return
        }
        // The dialog is filled with the offer's current values. Its callback receives the edited
        // form and saves it against the company and offer captured when the dialog opened.
        CompanyCreationDialogs.showOfferDialog(
            fragment = this,
            companyName = company.name.ifBlank { getString(R.string.companies_company_fallback_name) },
            initial = OfferForm(
                title = offer.title,
                description = offer.description,
                priceAmount = offer.priceAmount,
                priceCurrency = offer.priceCurrency,
                ctaLabel = offer.ctaLabel,
                ctaUrl = offer.ctaUrl,
            ),
            titleRes = R.string.companies_offer_edit_dialog_title,
            actionRes = R.string.companies_offer_edit_dialog_action,
        ) { form ->
            saveOffer(company, offer, form)
        }
    }

    private fun saveOffer(
        company: FluxsCompaniesApi.CompanyProfile,
        offer: FluxsCompaniesApi.CompanyOffer,
        form: OfferForm,
    ) {
        // Any save after the first returns here until the running one finishes.
        if (savingOffer) {
            return
        }
        savingOffer = true
        updateSettingsButton()
        showStatus(getString(R.string.companies_offer_edit_loading), isError = false)
        thread(name = "fluxs-company-offer-save-$offerId") {
            // The ids come from the captured company and offer, not from the fragment arguments.
            val result = FluxsCompaniesApi.updateCompanyOffer(companyId = company.id, offerId = offer.id, form = form)
            activity?.runOnUiThread {
                savingOffer = false
                if (!isAdded || _binding == null) {
                    return@runOnUiThread
                }
                when (result) {
                    is FluxsResult.Success -> {
                        // The offer returned by the server replaces the shown one, and render
                        // re-enables the settings button now that savingOffer is false.
                        render(company, result.value)
                        showStatus(getString(R.string.companies_offer_edit_success), isError = false)
                    }
                    is FluxsResult.Error -> {
                        // On failure the old offer stays on screen, and only the button is
                        // re-enabled.
                        updateSettingsButton()
                        showStatus(getString(R.string.companies_offer_edit_error_prefix, result.message), isError = true)
                    }
                }
            }
        }
    }

    private fun showStatus(message: String, isError: Boolean) {
        // A blank message hides the status line but still sets its text and color.
        binding.companyOfferDetailStatusText.visibility = if (message.isBlank()) View.GONE else View.VISIBLE
        binding.companyOfferDetailStatusText.text = message
        binding.companyOfferDetailStatusText.setTextColor(
            ContextCompat.getColor(requireContext(), if (isError) R.color.fluxs_danger else R.color.fluxs_muted),
        )
    }

    private fun hideStatus() {
        binding.companyOfferDetailStatusText.visibility = View.GONE
        binding.companyOfferDetailStatusText.text = ""
    }
}

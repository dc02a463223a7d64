/*
 * Builds two input dialogs in code, one for company details and one for an offer, without layout
 * files. Each public method adds text fields to a vertical LinearLayout inside a ScrollView
 * through addField and fills them from an optional form. It then wraps the scroll area with its
 * own cancel and submit row from createDialogRoot and shows a Material alert dialog. The dialog's
 * built-in buttons are not used, so a failed check can keep it open. On success the submit handler
 * dismisses it and passes trimmed values to onSubmit as a CompanyForm or OfferForm.
 */
package io.alsabex.fluxs

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

/**
 * Holds no state between calls; each dialog keeps its views only in the local variables captured
 * by its click listeners.
 */
object CompanyCreationDialogs {
    /**
     * Shows the company form; a null initial leaves every field empty, and a blank logoName shows
     * the default logo button label.
     */
    fun showCompanyDialog(
        fragment: Fragment,
        logoName: String,
        onPickLogo: ((String) -> Unit) -> Unit,
        initial: CompanyForm? = null,
        titleRes: Int = R.string.companies_create_dialog_title,
        actionRes: Int = R.string.companies_create_dialog_action,
        onSubmit: (CompanyForm) -> Unit,
    ) {
        val context = fragment.requireContext()

        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            // The bottom padding is zero because the button row in createDialogRoot adds its own
            // top padding.
            setPadding(fragment.dp(8), fragment.dp(8), fragment.dp(8), 0)
        }

        // The content wraps its height while the scroll view gets a fixed height in
        // createDialogRoot, so a form taller than that scrolls instead of growing the dialog.
        val scrollView = ScrollView(context).apply {
            isFillViewport = true
            addView(content, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }

        // The order of the addField calls sets the on-screen order: the three single-line fields,
        // then the logo button, then the multi-line fields.
        val nameField = fragment.addField(content, R.string.companies_create_dialog_name_hint, singleLine = true)
        val legalNameField = fragment.addField(content, R.string.companies_create_dialog_legal_hint, singleLine = true)
        val innField = fragment.addField(content, R.string.companies_create_dialog_inn_hint, singleLine = true)

        // orEmpty turns both a null initial and its missing values into empty text.
        nameField.editText.setText(initial?.name.orEmpty())
        legalNameField.editText.setText(initial?.legalName.orEmpty())
        innField.editText.setText(initial?.inn.orEmpty())

        val logoButton = MaterialButton(context).apply {
            // ifBlank also treats whitespace-only names as missing; a non-blank logoName is shown
            // raw, not through the "selected" format string.
            text = logoName.ifBlank { fragment.getString(R.string.companies_create_dialog_logo_button) }
            setOnClickListener {
                // The caller opens its picker and invokes the passed callback with the chosen
                // name, possibly later or not at all; the name only relabels this button, since
                // CompanyForm has no logo field, so the caller must track the selection itself.
                onPickLogo { pickedName ->
                    text = fragment.getString(R.string.companies_create_dialog_logo_selected, pickedName)
                }
            }
        }
        content.addView(logoButton, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        val descriptionField = fragment.addField(content, R.string.companies_create_dialog_description_hint, singleLine = false)
        val addressField = fragment.addField(content, R.string.companies_create_dialog_address_hint, singleLine = false)
        val hoursField = fragment.addField(content, R.string.companies_create_dialog_hours_hint, singleLine = false)
        val requisitesField = fragment.addField(content, R.string.companies_create_dialog_requisites_hint, singleLine = false)

        descriptionField.editText.setText(initial?.description.orEmpty())
        addressField.editText.setText(initial?.addressLine.orEmpty())
        hoursField.editText.setText(initial?.workingHours.orEmpty())
        requisitesField.editText.setText(initial?.requisites.orEmpty())

        val dialogRoot = createDialogRoot(fragment, scrollView)

        // show() returns the AlertDialog that the button listeners below capture for dismiss();
        // setCancelable(true) lets back or an outside tap close it without calling onSubmit.
        val dialog = MaterialAlertDialogBuilder(context)
            .setTitle(titleRes)
            .setMessage(R.string.companies_create_dialog_message)
            .setView(dialogRoot.root)
            .setCancelable(true)
            .show()

        // Cancel only dismisses, so onSubmit never runs.
        dialogRoot.cancelButton.setOnClickListener { dialog.dismiss() }
        dialogRoot.submitButton.apply {
            text = fragment.getString(actionRes)
            setOnClickListener {
                // The name is trimmed first, so a name of only spaces fails the blank check.
                val name = nameField.editText.text?.toString()?.trim().orEmpty()
                if (name.isBlank()) {
                    nameField.layout.error = fragment.getString(R.string.companies_create_dialog_name_required)
                    // Returning early keeps the dialog open with the error shown under the field.
                    return@setOnClickListener
                }

                // All non-digits are dropped before the length check; for example "12 34-567 890"
                // becomes "1234567890" (10 digits) and passes, while "123" fails. Kotlin's isDigit
                // also accepts non-ASCII Unicode digits.
                val innDigits = innField.editText.text?.toString()?.filter { it.isDigit() }.orEmpty()
                if (innDigits.length != 10 && innDigits.length != 12) {
                    innField.layout.error = fragment.getString(R.string.companies_create_dialog_inn_required)
                    return@setOnClickListener
                }

                // Both errors are cleared only once both checks pass.
                nameField.layout.error = null
                innField.layout.error = null

                // The dialog closes before onSubmit runs, so onSubmit executes after the form is
                // gone.
                dialog.dismiss()

                // Only name and inn are checked; the other fields may be empty, and inn holds the
                // filtered digits rather than the raw text.
                onSubmit(
                    CompanyForm(
                        name = name,
                        legalName = legalNameField.editText.text?.toString()?.trim().orEmpty(),
                        inn = innDigits,
                        description = descriptionField.editText.text?.toString()?.trim().orEmpty(),
                        addressLine = addressField.editText.text?.toString()?.trim().orEmpty(),
                        workingHours = hoursField.editText.text?.toString()?.trim().orEmpty(),
                        requisites = requisitesField.editText.text?.toString()?.trim().orEmpty(),
                    ),
                )
            }
        }
    }

    /**
     * Диалог оффера.
     *
     * @param imageName              текущее имя изображения (пустое = текст кнопки по умолчанию).
     * @param onPickImage            лямбда для открытия пикера; null = кнопка прикрепления не показывается.
     * @param initial                предзаполнение полей; null = пустая форма (валюта "RUB").
     * @param titleRes               строковый ресурс заголовка; null → используется default create-заголовок.
     * @param actionRes              строковый ресурс текста кнопки подтверждения.
     */
    fun showOfferDialog(
        fragment: Fragment,
        companyName: String,
        imageName: String = "",
        onPickImage: (((String) -> Unit) -> Unit)? = null,
        initial: OfferForm? = null,
        titleRes: Int? = null,
        actionRes: Int = R.string.companies_offer_create_dialog_action,
        onSubmit: (OfferForm) -> Unit,
    ) {
        val context = fragment.requireContext()

        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(fragment.dp(8), fragment.dp(8), fragment.dp(8), 0)
        }

        val scrollView = ScrollView(context).apply {
            isFillViewport = true
            addView(content, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }

        val titleField = fragment.addField(content, R.string.companies_offer_create_title_hint, singleLine = true)
        val descriptionField = fragment.addField(content, R.string.companies_offer_create_description_hint, singleLine = false)
        val priceAmountField = fragment.addField(content, R.string.companies_offer_create_price_hint, singleLine = true)
        val priceCurrencyField = fragment.addField(content, R.string.companies_offer_create_currency_hint, singleLine = true)
        val ctaLabelField = fragment.addField(content, R.string.companies_offer_create_cta_label_hint, singleLine = true)
        val ctaUrlField = fragment.addField(content, R.string.companies_offer_create_cta_url_hint, singleLine = true)

        // Предзаполнение полей.
        titleField.editText.setText(initial?.title.orEmpty())
        descriptionField.editText.setText(initial?.description.orEmpty())
        priceAmountField.editText.setText(initial?.priceAmount.orEmpty())
        // A null initial or a blank stored currency prefills the literal "RUB".
        priceCurrencyField.editText.setText(initial?.priceCurrency?.takeIf { it.isNotBlank() } ?: "RUB")
        ctaLabelField.editText.setText(initial?.ctaLabel.orEmpty())
        ctaUrlField.editText.setText(initial?.ctaUrl.orEmpty())

        // Кнопка прикрепления изображения (только если передан колбэк-пикер).
        if (onPickImage != null) {
            // Without a picker callback no button is added, and imageName is ignored.
            val attachButton = MaterialButton(context).apply {
                text = imageName.ifBlank { fragment.getString(R.string.companies_offer_create_image_button) }
                setOnClickListener {
                    onPickImage { pickedName ->
                        text = fragment.getString(R.string.companies_offer_create_image_selected, pickedName)
                    }
                }
            }
            content.addView(attachButton, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }

        val dialogRoot = createDialogRoot(fragment, scrollView)

        // An explicit titleRes is used unformatted; otherwise the default title resource is
        // formatted with companyName.
        val dialogTitle = titleRes?.let { fragment.getString(it) }
            ?: fragment.getString(R.string.companies_offer_create_dialog_title, companyName)

        val dialog = MaterialAlertDialogBuilder(context)
            .setTitle(dialogTitle)
            .setMessage(R.string.companies_offer_create_dialog_message)
            .setView(dialogRoot.root)
            .setCancelable(true)
            .show()

        dialogRoot.cancelButton.setOnClickListener { dialog.dismiss() }
        dialogRoot.submitButton.apply {
            text = fragment.getString(actionRes)
            // Only the title is required; price amount and link are passed on as free text without
            // any format check.
            setOnClickListener {
                val title = titleField.editText.text?.toString()?.trim().orEmpty()
                if (title.isBlank()) {
                    titleField.layout.error = fragment.getString(R.string.companies_offer_create_title_required)
                    return@setOnClickListener
                }
                titleField.layout.error = null
                dialog.dismiss()
                // Currency falls back to "RUB" again, so clearing the field still yields a
                // non-blank currency.
                onSubmit(
                    OfferForm(
                        title = title,
                        description = descriptionField.editText.text?.toString()?.trim().orEmpty(),
                        priceAmount = priceAmountField.editText.text?.toString()?.trim().orEmpty(),
                        priceCurrency = priceCurrencyField.editText.text?.toString()?.trim()?.ifBlank { "RUB" } ?: "RUB",
                        ctaLabel = ctaLabelField.editText.text?.toString()?.trim().orEmpty(),
                        ctaUrl = ctaUrlField.editText.text?.toString()?.trim().orEmpty(),
                    ),
                )
            }
        }
    }

    // ── Вспомогательные методы ────────────────────────────────────────────────

    private fun createDialogRoot(fragment: Fragment, scrollView: ScrollView): DialogRoot {
        // Stacks the scroll view above a row of two equal-width buttons. The submit button is
        // returned without text because each caller sets its own label from actionRes.
        val context = fragment.requireContext()
        val cancelButton = MaterialButton(context).apply {
            text = fragment.getString(android.R.string.cancel)
        }
        val submitButton = MaterialButton(context)
        val buttons = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.END
            setPadding(0, fragment.dp(12), 0, 0)
            // A zero width with weight 1 on both buttons splits the row equally, minus the 8dp gap
            // after cancel.
            addView(
                cancelButton,
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
                    marginEnd = fragment.dp(8)
                },
            )
            addView(submitButton, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        }
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, 0, 0, fragment.dp(4))
            // The form area always takes 360dp in height, however few fields it holds.
            addView(scrollView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, fragment.dp(360)))
            addView(buttons, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        return DialogRoot(root = root, cancelButton = cancelButton, submitButton = submitButton)
    }

    /**
     * Creates one hinted TextInputLayout with its edit text, appends it to parent in call order
     * and returns both. Single-line fields show one line; multi-line fields start at two lines and
     * grow to at most four.
     */
    private fun Fragment.addField(
        parent: LinearLayout,
        hintRes: Int,
        singleLine: Boolean,
    ): FieldBinding {
        val context = requireContext()
        val layout = TextInputLayout(context).apply {
            hint = getString(hintRes)
            setPadding(0, dp(6), 0, 0)
        }
        val editText = TextInputEditText(context).apply {
            hint = getString(hintRes)
            // maxLines is set before isSingleLine, so for single-line fields the final setter
            // decides the behaviour.
            maxLines = if (singleLine) 1 else 4
            minLines = if (singleLine) 1 else 2
            isSingleLine = singleLine
        }
        layout.addView(editText, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        parent.addView(layout, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        return FieldBinding(layout = layout, editText = editText)
    }

    /**
     * Converts dp to pixels and truncates, e.g. 6 at density 2.625 gives 15.75, so 15 px.
     */
    private fun Fragment.dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    /**
     * Keeps the layout for showing errors and the edit text for reading input.
     */
    private data class FieldBinding(
        val layout: TextInputLayout,
        val editText: TextInputEditText,
    )

    /**
     * Gives callers the root to pass to setView and the two buttons to wire after show().
     */
    private data class DialogRoot(
        val root: LinearLayout,
        val cancelButton: MaterialButton,
        val submitButton: MaterialButton,
    )

    /**
     * Built only after validation: name is non-blank and inn is 10 or 12 digits; every other value
     * is trimmed and may be empty.
     */
    data class CompanyForm(
        val name: String,
        val legalName: String,
        val inn: String,
        val description: String,
        val addressLine: String,
        val workingHours: String,
        val requisites: String,
    )

    /**
     * Built only with a non-blank title and a non-blank currency; all other values are trimmed
     * strings that may be empty.
     */
    data class OfferForm(
        val title: String,
        val description: String,
        val priceAmount: String,
        val priceCurrency: String,
        val ctaLabel: String,
        val ctaUrl: String,
    )
}

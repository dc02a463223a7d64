/*
 * Binds the item_company_tariff_card layout by inflating it or taking an already-inflated view,
 * then looking up eleven child views by ID and holding them in final fields beside the
 * MaterialCardView root. Both inflate overloads end in bind, and the constructor is private, so
 * every instance comes out of bind after all lookups have succeeded. Lookups run in a fixed
 * sequence, and the first ID not found stops binding with a NullPointerException naming that
 * resource, so a caller never receives a partly filled binding.
 */
package io.alsabex.fluxs.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.chip.ChipGroup;

import io.alsabex.fluxs.R;

/**
 * Implementing ViewBinding lets generic code reach the root through getRoot; the public fields are
 * final and set once, so a binding stays tied to the single view tree it was built from.
 */
public final class ItemCompanyTariffCardBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot, whose return type is narrowed to MaterialCardView so
   * callers need no cast.
   */
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final MaterialButton companyTariffActionButton;

  @NonNull
  public final TextView companyTariffBadgeText;

  @NonNull
  public final TextView companyTariffBotsLimitText;

  @NonNull
  public final TextView companyTariffCompaniesLimitText;

  @NonNull
  public final TextView companyTariffDescriptionText;

  @NonNull
  public final TextView companyTariffOffersLimitText;

  @NonNull
  public final TextView companyTariffPaymentNoteText;

  /**
   * A Material ChipGroup rather than a text view; its chips are not bound here and have to be
   * reached through the group itself.
   */
  @NonNull
  public final ChipGroup companyTariffPeriodsGroup;

  @NonNull
  public final TextView companyTariffPeriodsTitleText;

  @NonNull
  public final TextView companyTariffPriceText;

  @NonNull
  public final TextView companyTariffTitleText;

  /**
   * Stores references without checking them, relying on bind to have rejected any null before
   * calling it.
   */
  private ItemCompanyTariffCardBinding(@NonNull MaterialCardView rootView,
      @NonNull MaterialButton companyTariffActionButton,
      @NonNull TextView companyTariffBadgeText, @NonNull TextView companyTariffBotsLimitText,
      @NonNull TextView companyTariffCompaniesLimitText,
      @NonNull TextView companyTariffDescriptionText,
      @NonNull TextView companyTariffOffersLimitText,
      @NonNull TextView companyTariffPaymentNoteText, @NonNull ChipGroup companyTariffPeriodsGroup,
      @NonNull TextView companyTariffPeriodsTitleText, @NonNull TextView companyTariffPriceText,
      @NonNull TextView companyTariffTitleText) {
    this.rootView = rootView;
    this.companyTariffActionButton = companyTariffActionButton;
    this.companyTariffBadgeText = companyTariffBadgeText;
    this.companyTariffBotsLimitText = companyTariffBotsLimitText;
    this.companyTariffCompaniesLimitText = companyTariffCompaniesLimitText;
    this.companyTariffDescriptionText = companyTariffDescriptionText;
    this.companyTariffOffersLimitText = companyTariffOffersLimitText;
    this.companyTariffPaymentNoteText = companyTariffPaymentNoteText;
    this.companyTariffPeriodsGroup = companyTariffPeriodsGroup;
    this.companyTariffPeriodsTitleText = companyTariffPeriodsTitleText;
    this.companyTariffPriceText = companyTariffPriceText;
    this.companyTariffTitleText = companyTariffTitleText;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemCompanyTariffCardBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflater has no container to build layout params for the root, and
    // nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCompanyTariffCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed so the inflater can build the root's layout params from its XML
    // attributes, but attachToRoot stays false because attaching would make inflate return the
    // parent; attaching is done below so bind receives the card itself.
    View root = inflater.inflate(R.layout.item_company_tariff_card, parent, false);
    // When attachToParent is true the parent must be non-null, since addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCompanyTariffCardBinding bind(@NonNull View rootView) {
    // Assigned before every search, so that after a break it still holds the ID of the view that
    // was not found.
    int id;
    // A failed lookup breaks out of this labeled block to the error path below; the block ends in
    // a return, so execution reaches that path only through a break.
    missingId: {
      id = R.id.companyTariffActionButton;
      // findChildViewById searches the root's children and their descendants but not the root
      // itself, and returns null when nothing matches or the root is not a ViewGroup.
      MaterialButton companyTariffActionButton = ViewBindings.findChildViewById(rootView, id);
      if (companyTariffActionButton == null) {
        break missingId;
      }

      id = R.id.companyTariffBadgeText;
      TextView companyTariffBadgeText = ViewBindings.findChildViewById(rootView, id);
      if (companyTariffBadgeText == null) {
        break missingId;
      }

      id = R.id.companyTariffBotsLimitText;
      TextView companyTariffBotsLimitText = ViewBindings.findChildViewById(rootView, id);
      if (companyTariffBotsLimitText == null) {
        break missingId;
      }

      id = R.id.companyTariffCompaniesLimitText;
      TextView companyTariffCompaniesLimitText = ViewBindings.findChildViewById(rootView, id);
      if (companyTariffCompaniesLimitText == null) {
        break missingId;
      }

      id = R.id.companyTariffDescriptionText;
      TextView companyTariffDescriptionText = ViewBindings.findChildViewById(rootView, id);
      if (companyTariffDescriptionText == null) {
        break missingId;
      }

      id = R.id.companyTariffOffersLimitText;
      TextView companyTariffOffersLimitText = ViewBindings.findChildViewById(rootView, id);
      if (companyTariffOffersLimitText == null) {
        break missingId;
      }

      id = R.id.companyTariffPaymentNoteText;
      TextView companyTariffPaymentNoteText = ViewBindings.findChildViewById(rootView, id);
      if (companyTariffPaymentNoteText == null) {
        break missingId;
      }

      id = R.id.companyTariffPeriodsGroup;
      ChipGroup companyTariffPeriodsGroup = ViewBindings.findChildViewById(rootView, id);
      if (companyTariffPeriodsGroup == null) {
        break missingId;
      }

      id = R.id.companyTariffPeriodsTitleText;
      TextView companyTariffPeriodsTitleText = ViewBindings.findChildViewById(rootView, id);
      if (companyTariffPeriodsTitleText == null) {
        break missingId;
      }

      id = R.id.companyTariffPriceText;
      TextView companyTariffPriceText = ViewBindings.findChildViewById(rootView, id);
      if (companyTariffPriceText == null) {
        break missingId;
      }

      id = R.id.companyTariffTitleText;
      TextView companyTariffTitleText = ViewBindings.findChildViewById(rootView, id);
      if (companyTariffTitleText == null) {
        break missingId;
      }

      // Reached only when all eleven lookups returned non-null; the cast throws ClassCastException
      // if the layout's root is not a MaterialCardView.
      return new ItemCompanyTariffCardBinding((MaterialCardView) rootView, companyTariffActionButton,
          companyTariffBadgeText, companyTariffBotsLimitText, companyTariffCompaniesLimitText,
          companyTariffDescriptionText, companyTariffOffersLimitText, companyTariffPaymentNoteText,
          companyTariffPeriodsGroup, companyTariffPeriodsTitleText, companyTariffPriceText,
          companyTariffTitleText);
    }
    // Reached only via a break. For example, if the action button is found but
    // companyTariffBadgeText is absent, id still holds R.id.companyTariffBadgeText, so that name
    // is reported even if later views are missing too.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Wraps the inflated company tariffs layout and exposes its root scroll view and eight named child
 * views as fields, so callers reach them without their own lookups. Either inflate method builds
 * the view tree and hands its root to bind, which looks up every child by id and only then calls
 * the private constructor. A binding therefore never exists with a missing view. All fields are
 * final and set once, so they refer to the views found at bind time.
 */
package io.alsabex.fluxs.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import io.alsabex.fluxs.R;

public final class FragmentCompanyTariffsBinding implements ViewBinding {
  /**
   * Returned by getRoot; bind casts the view it receives to this type, so the layout's top element
   * must be a NestedScrollView.
   */
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final MaterialButton companyTariffsAddCompanyButton;

  @NonNull
  public final LinearLayout companyTariffsCardsContainer;

  @NonNull
  public final TextView companyTariffsEmptyStateText;

  @NonNull
  public final ProgressBar companyTariffsLoadingIndicator;

  @NonNull
  public final MaterialButton companyTariffsRefreshButton;

  @NonNull
  public final HorizontalScrollView companyTariffsScrollView;

  @NonNull
  public final TextView companyTariffsStatusText;

  @NonNull
  public final TextView companyTariffsSummaryText;

  /**
   * Private, so instances come only from bind, after every view has been found non-null.
   */
  private FragmentCompanyTariffsBinding(@NonNull NestedScrollView rootView,
      @NonNull MaterialButton companyTariffsAddCompanyButton,
      @NonNull LinearLayout companyTariffsCardsContainer,
      @NonNull TextView companyTariffsEmptyStateText,
      @NonNull ProgressBar companyTariffsLoadingIndicator,
      @NonNull MaterialButton companyTariffsRefreshButton,
      @NonNull HorizontalScrollView companyTariffsScrollView,
      @NonNull TextView companyTariffsStatusText, @NonNull TextView companyTariffsSummaryText) {
    this.rootView = rootView;
    this.companyTariffsAddCompanyButton = companyTariffsAddCompanyButton;
    this.companyTariffsCardsContainer = companyTariffsCardsContainer;
    this.companyTariffsEmptyStateText = companyTariffsEmptyStateText;
    this.companyTariffsLoadingIndicator = companyTariffsLoadingIndicator;
    this.companyTariffsRefreshButton = companyTariffsRefreshButton;
    this.companyTariffsScrollView = companyTariffsScrollView;
    this.companyTariffsStatusText = companyTariffsStatusText;
    this.companyTariffsSummaryText = companyTariffsSummaryText;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentCompanyTariffsBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout params from a parent and stays detached until the
    // caller adds it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentCompanyTariffsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToRoot false, inflate returns the layout's own root rather than the parent, while
    // a non-null parent still supplies layout params; attaching is done by hand below.
    View root = inflater.inflate(R.layout.fragment_company_tariffs, parent, false);
    // parent must be non-null whenever attachToParent is true, since addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentCompanyTariffsBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is not found.
    int id;
    // The lookups run in a fixed order and id is set before each one, so on a break it names
    // exactly the view that failed; if the add-company button is found but the cards container is
    // not, id holds R.id.companyTariffsCardsContainer when control leaves the block.
    missingId: {
      id = R.id.companyTariffsAddCompanyButton;
      MaterialButton companyTariffsAddCompanyButton = ViewBindings.findChildViewById(rootView, id);
      if (companyTariffsAddCompanyButton == null) {
        break missingId;
      }

      id = R.id.companyTariffsCardsContainer;
      LinearLayout companyTariffsCardsContainer = ViewBindings.findChildViewById(rootView, id);
      if (companyTariffsCardsContainer == null) {
        break missingId;
      }

      id = R.id.companyTariffsEmptyStateText;
      TextView companyTariffsEmptyStateText = ViewBindings.findChildViewById(rootView, id);
      if (companyTariffsEmptyStateText == null) {
        break missingId;
      }

      id = R.id.companyTariffsLoadingIndicator;
      ProgressBar companyTariffsLoadingIndicator = ViewBindings.findChildViewById(rootView, id);
      if (companyTariffsLoadingIndicator == null) {
        break missingId;
      }

      id = R.id.companyTariffsRefreshButton;
      MaterialButton companyTariffsRefreshButton = ViewBindings.findChildViewById(rootView, id);
      if (companyTariffsRefreshButton == null) {
        break missingId;
      }

      id = R.id.companyTariffsScrollView;
      HorizontalScrollView companyTariffsScrollView = ViewBindings.findChildViewById(rootView, id);
      if (companyTariffsScrollView == null) {
        break missingId;
      }

      id = R.id.companyTariffsStatusText;
      TextView companyTariffsStatusText = ViewBindings.findChildViewById(rootView, id);
      if (companyTariffsStatusText == null) {
        break missingId;
      }

      id = R.id.companyTariffsSummaryText;
      TextView companyTariffsSummaryText = ViewBindings.findChildViewById(rootView, id);
      if (companyTariffsSummaryText == null) {
        break missingId;
      }

      // Reached only when all eight lookups succeed; the cast throws ClassCastException if
      // rootView is not a NestedScrollView.
      return new FragmentCompanyTariffsBinding((NestedScrollView) rootView,
          companyTariffsAddCompanyButton, companyTariffsCardsContainer,
          companyTariffsEmptyStateText, companyTariffsLoadingIndicator,
          companyTariffsRefreshButton, companyTariffsScrollView, companyTariffsStatusText,
          companyTariffsSummaryText);
    }
    // getResourceName turns the numeric id into its package:type/name form, so the exception
    // message shows a resource name rather than a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

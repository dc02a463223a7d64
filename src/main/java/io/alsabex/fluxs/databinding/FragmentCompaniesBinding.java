/*
 * Holds typed references to the views of the R.layout.fragment_companies layout, whose root is a
 * NestedScrollView. Like the other binding, inflate builds the tree, then bind finds each required
 * view by id beneath the root, in a fixed order. bind throws on the first missing one and
 * otherwise hands all of them to the private constructor, so every field of an instance is set.
 */
package io.alsabex.fluxs.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.tabs.TabLayout;

import io.alsabex.fluxs.R;

public final class FragmentCompaniesBinding implements ViewBinding {
  /**
   * The view given to bind, cast to NestedScrollView; getRoot returns this same object.
   */
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final MaterialButton companiesAddButton;

  @NonNull
  public final TextView companiesEmptyStateText;

  @NonNull
  public final LinearLayout companiesListContainer;

  @NonNull
  public final ProgressBar companiesLoadingIndicator;

  @NonNull
  public final TabLayout companiesSectionTabs;

  @NonNull
  public final TextView companiesStatusText;

  @NonNull
  public final MaterialButton companiesTariffsButton;

  /**
   * Only bind calls this, after checking each view; the constructor itself only assigns.
   */
  private FragmentCompaniesBinding(@NonNull NestedScrollView rootView,
      @NonNull MaterialButton companiesAddButton, @NonNull TextView companiesEmptyStateText,
      @NonNull LinearLayout companiesListContainer,
      @NonNull ProgressBar companiesLoadingIndicator, @NonNull TabLayout companiesSectionTabs,
      @NonNull TextView companiesStatusText, @NonNull MaterialButton companiesTariffsButton) {
    this.rootView = rootView;
    this.companiesAddButton = companiesAddButton;
    this.companiesEmptyStateText = companiesEmptyStateText;
    this.companiesListContainer = companiesListContainer;
    this.companiesLoadingIndicator = companiesLoadingIndicator;
    this.companiesSectionTabs = companiesSectionTabs;
    this.companiesStatusText = companiesStatusText;
    this.companiesTariffsButton = companiesTariffsButton;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentCompaniesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentCompaniesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching, so bind always gets the layout's own root; a true attachToParent
    // then needs a non-null parent for addView.
    View root = inflater.inflate(R.layout.fragment_companies, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentCompaniesBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing view can be reported by name.
    int id;
    // A break skips the return inside this block and reaches the throw; id then holds the id of
    // the lookup that failed, so the message names that view.
    missingId: {
      id = R.id.companiesAddButton;
      MaterialButton companiesAddButton = ViewBindings.findChildViewById(rootView, id);
      if (companiesAddButton == null) {
        break missingId;
      }

      id = R.id.companiesEmptyStateText;
      TextView companiesEmptyStateText = ViewBindings.findChildViewById(rootView, id);
      if (companiesEmptyStateText == null) {
        break missingId;
      }

      id = R.id.companiesListContainer;
      LinearLayout companiesListContainer = ViewBindings.findChildViewById(rootView, id);
      if (companiesListContainer == null) {
        break missingId;
      }

      id = R.id.companiesLoadingIndicator;
      ProgressBar companiesLoadingIndicator = ViewBindings.findChildViewById(rootView, id);
      if (companiesLoadingIndicator == null) {
        break missingId;
      }

      id = R.id.companiesSectionTabs;
      TabLayout companiesSectionTabs = ViewBindings.findChildViewById(rootView, id);
      if (companiesSectionTabs == null) {
        break missingId;
      }

      id = R.id.companiesStatusText;
      TextView companiesStatusText = ViewBindings.findChildViewById(rootView, id);
      if (companiesStatusText == null) {
        break missingId;
      }

      id = R.id.companiesTariffsButton;
      MaterialButton companiesTariffsButton = ViewBindings.findChildViewById(rootView, id);
      if (companiesTariffsButton == null) {
        break missingId;
      }

      // Binding a view tree whose root is not a NestedScrollView fails this cast with
      // ClassCastException, even if all seven child lookups succeeded.
      return new FragmentCompaniesBinding((NestedScrollView) rootView, companiesAddButton,
          companiesEmptyStateText, companiesListContainer, companiesLoadingIndicator,
          companiesSectionTabs, companiesStatusText, companiesTariffsButton);
    }
    // Reached only after a break; getResourceName maps the recorded id to a name such as
    // package:id/companiesTariffsButton when that lookup was the one that failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

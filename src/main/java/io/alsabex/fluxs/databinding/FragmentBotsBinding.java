/*
 * Holds typed references to the views of the fragment_bots layout, whose root is a
 * NestedScrollView. Both inflate methods inflate that layout and go through bind. bind looks up
 * nine views by id in a fixed order, then either builds the binding through the private
 * constructor or throws, naming the first id it could not find. A returned binding therefore never
 * has a null field.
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

import io.alsabex.fluxs.R;

public final class FragmentBotsBinding implements ViewBinding {
  /**
   * Private and reached through getRoot; typed as NestedScrollView to match the cast in bind.
   */
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final TextView botsAvailabilityText;

  @NonNull
  public final MaterialButton botsCreateButton;

  @NonNull
  public final TextView botsEmptyStateText;

  @NonNull
  public final LinearLayout botsListContainer;

  @NonNull
  public final ProgressBar botsLoadingIndicator;

  @NonNull
  public final TextView botsPlanText;

  @NonNull
  public final MaterialButton botsRefreshButton;

  @NonNull
  public final TextView botsStatusText;

  @NonNull
  public final TextView botsUsageText;

  /**
   * Private, so instances come only from bind, with every view already checked for null.
   */
  private FragmentBotsBinding(@NonNull NestedScrollView rootView,
      @NonNull TextView botsAvailabilityText, @NonNull MaterialButton botsCreateButton,
      @NonNull TextView botsEmptyStateText, @NonNull LinearLayout botsListContainer,
      @NonNull ProgressBar botsLoadingIndicator, @NonNull TextView botsPlanText,
      @NonNull MaterialButton botsRefreshButton, @NonNull TextView botsStatusText,
      @NonNull TextView botsUsageText) {
    this.rootView = rootView;
    this.botsAvailabilityText = botsAvailabilityText;
    this.botsCreateButton = botsCreateButton;
    this.botsEmptyStateText = botsEmptyStateText;
    this.botsListContainer = botsListContainer;
    this.botsLoadingIndicator = botsLoadingIndicator;
    this.botsPlanText = botsPlanText;
    this.botsRefreshButton = botsRefreshButton;
    this.botsStatusText = botsStatusText;
    this.botsUsageText = botsUsageText;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentBotsBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent with false gives a detached root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentBotsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false here so the inflater returns the layout root that bind casts; parent
    // only shapes the root's layout params.
    View root = inflater.inflate(R.layout.fragment_bots, parent, false);
    // parent must be non-null when attachToParent is true, since addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentBotsBinding bind(@NonNull View rootView) {
    // The first missing view breaks out with its id, which is reported below.
    int id;
    // Lookups run top to bottom and stop at the first null. For example, if botsListContainer is
    // absent, the three lookups before it succeed, id stays R.id.botsListContainer, and the five
    // after it are never tried.
    missingId: {
      id = R.id.botsAvailabilityText;
      TextView botsAvailabilityText = ViewBindings.findChildViewById(rootView, id);
      if (botsAvailabilityText == null) {
        break missingId;
      }

      id = R.id.botsCreateButton;
      MaterialButton botsCreateButton = ViewBindings.findChildViewById(rootView, id);
      if (botsCreateButton == null) {
        break missingId;
      }

      id = R.id.botsEmptyStateText;
      TextView botsEmptyStateText = ViewBindings.findChildViewById(rootView, id);
      if (botsEmptyStateText == null) {
        break missingId;
      }

      id = R.id.botsListContainer;
      LinearLayout botsListContainer = ViewBindings.findChildViewById(rootView, id);
      if (botsListContainer == null) {
        break missingId;
      }

      id = R.id.botsLoadingIndicator;
      ProgressBar botsLoadingIndicator = ViewBindings.findChildViewById(rootView, id);
      if (botsLoadingIndicator == null) {
        break missingId;
      }

      id = R.id.botsPlanText;
      TextView botsPlanText = ViewBindings.findChildViewById(rootView, id);
      if (botsPlanText == null) {
        break missingId;
      }

      id = R.id.botsRefreshButton;
      MaterialButton botsRefreshButton = ViewBindings.findChildViewById(rootView, id);
      if (botsRefreshButton == null) {
        break missingId;
      }

      id = R.id.botsStatusText;
      TextView botsStatusText = ViewBindings.findChildViewById(rootView, id);
      if (botsStatusText == null) {
        break missingId;
      }

      id = R.id.botsUsageText;
      TextView botsUsageText = ViewBindings.findChildViewById(rootView, id);
      if (botsUsageText == null) {
        break missingId;
      }

      // All nine views were found. The cast throws ClassCastException if rootView is not a
      // NestedScrollView.
      return new FragmentBotsBinding((NestedScrollView) rootView, botsAvailabilityText,
          botsCreateButton, botsEmptyStateText, botsListContainer, botsLoadingIndicator,
          botsPlanText, botsRefreshButton, botsStatusText, botsUsageText);
    }
    // Turns the numeric id left by the break into its full resource name, so the message names the
    // missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds the item_family_history layout, a MaterialCardView root with three required text views.
 * The root is stored as rootView and again as the public familyHistoryCard. inflate passes the new
 * view to bind, which casts the root and then looks up the text views in order, throwing a
 * NullPointerException naming the first ID that is absent.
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

import com.google.android.material.card.MaterialCardView;

import io.alsabex.fluxs.R;

public final class ItemFamilyHistoryBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  /**
   * The same object as the root, since bind takes it by casting rootView instead of searching for
   * it.
   */
  @NonNull
  public final MaterialCardView familyHistoryCard;

  @NonNull
  public final TextView familyHistoryStatusText;

  @NonNull
  public final TextView familyHistorySubtitleText;

  @NonNull
  public final TextView familyHistoryTitleText;

  private ItemFamilyHistoryBinding(@NonNull MaterialCardView rootView,
      @NonNull MaterialCardView familyHistoryCard,
      @NonNull TextView familyHistoryStatusText,
      @NonNull TextView familyHistorySubtitleText, @NonNull TextView familyHistoryTitleText) {
    this.rootView = rootView;
    this.familyHistoryCard = familyHistoryCard;
    this.familyHistoryStatusText = familyHistoryStatusText;
    this.familyHistorySubtitleText = familyHistorySubtitleText;
    this.familyHistoryTitleText = familyHistoryTitleText;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemFamilyHistoryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemFamilyHistoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so bind gets the card rather than the parent, which still supplies
    // layout params and must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.item_family_history, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemFamilyHistoryBinding bind(@NonNull View rootView) {
    // Not initialised, yet every break follows an assignment, so it holds the failing ID when the
    // error code runs.
    int id;
    missingId: {
      // The cast comes first and throws ClassCastException for a non-card root before any lookup,
      // so that failure never reaches the resource-name error path.
      MaterialCardView familyHistoryCard = (MaterialCardView) rootView;

      id = R.id.familyHistoryStatusText;
      // The search covers the root's descendants only; null here breaks with id set to the status
      // text ID.
      TextView familyHistoryStatusText = ViewBindings.findChildViewById(rootView, id);
      if (familyHistoryStatusText == null) {
        break missingId;
      }

      id = R.id.familyHistorySubtitleText;
      TextView familyHistorySubtitleText = ViewBindings.findChildViewById(rootView, id);
      if (familyHistorySubtitleText == null) {
        break missingId;
      }

      id = R.id.familyHistoryTitleText;
      TextView familyHistoryTitleText = ViewBindings.findChildViewById(rootView, id);
      if (familyHistoryTitleText == null) {
        break missingId;
      }

      // Both the root and familyHistoryCard arguments are the same view, so getRoot() and
      // familyHistoryCard are one object.
      return new ItemFamilyHistoryBinding((MaterialCardView) rootView, familyHistoryCard,
          familyHistoryStatusText, familyHistorySubtitleText, familyHistoryTitleText);
    }
    // For example, if the status text is found but familyHistorySubtitleText is missing, its
    // resource name is reported even if the title is missing too.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

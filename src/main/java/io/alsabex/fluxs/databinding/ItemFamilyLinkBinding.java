/*
 * Holds typed references to the views of the item_family_link layout. Either inflate builds the
 * tree and hands its root to bind, or a caller passes an existing tree straight to bind. bind
 * looks up six required children by id and passes them, with the root cast to MaterialCardView, to
 * the private constructor. Each field is set once there, so an instance exists only when all six
 * children were found and the root has the right type.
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

import io.alsabex.fluxs.R;

public final class ItemFamilyLinkBinding implements ViewBinding {
  /**
   * Backs getRoot. bind casts the passed view to MaterialCardView, so a root of any other type
   * fails with ClassCastException there.
   */
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final TextView familyLinkDetailsText;

  @NonNull
  public final MaterialButton familyLinkPrimaryButton;

  @NonNull
  public final MaterialButton familyLinkSecondaryButton;

  @NonNull
  public final TextView familyLinkStatusText;

  @NonNull
  public final TextView familyLinkSubtitleText;

  @NonNull
  public final TextView familyLinkTitleText;

  private ItemFamilyLinkBinding(@NonNull MaterialCardView rootView,
      @NonNull TextView familyLinkDetailsText, @NonNull MaterialButton familyLinkPrimaryButton,
      @NonNull MaterialButton familyLinkSecondaryButton, @NonNull TextView familyLinkStatusText,
      @NonNull TextView familyLinkSubtitleText, @NonNull TextView familyLinkTitleText) {
    this.rootView = rootView;
    this.familyLinkDetailsText = familyLinkDetailsText;
    this.familyLinkPrimaryButton = familyLinkPrimaryButton;
    this.familyLinkSecondaryButton = familyLinkSecondaryButton;
    this.familyLinkStatusText = familyLinkStatusText;
    this.familyLinkSubtitleText = familyLinkSubtitleText;
    this.familyLinkTitleText = familyLinkTitleText;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemFamilyLinkBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Always inflates detached and adds the root afterwards, so a non-null parent supplies layout
   * params in both cases. Passing true needs a non-null parent, because addView is called on it.
   */
  @NonNull
  public static ItemFamilyLinkBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_family_link, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Checks children in field order and stops at the first absent one. For example, if both the
   * status and title texts are absent, the exception names familyLinkStatusText because it is
   * looked up earlier.
   */
  @NonNull
  public static ItemFamilyLinkBinding bind(@NonNull View rootView) {
    // On a missing child view, id holds the id of that view when leaving the block.
    int id;
    missingId: {
      id = R.id.familyLinkDetailsText;
      TextView familyLinkDetailsText = ViewBindings.findChildViewById(rootView, id);
      if (familyLinkDetailsText == null) {
        break missingId;
      }

      id = R.id.familyLinkPrimaryButton;
      MaterialButton familyLinkPrimaryButton = ViewBindings.findChildViewById(rootView, id);
      if (familyLinkPrimaryButton == null) {
        break missingId;
      }

      id = R.id.familyLinkSecondaryButton;
      MaterialButton familyLinkSecondaryButton = ViewBindings.findChildViewById(rootView, id);
      if (familyLinkSecondaryButton == null) {
        break missingId;
      }

      id = R.id.familyLinkStatusText;
      TextView familyLinkStatusText = ViewBindings.findChildViewById(rootView, id);
      if (familyLinkStatusText == null) {
        break missingId;
      }

      id = R.id.familyLinkSubtitleText;
      TextView familyLinkSubtitleText = ViewBindings.findChildViewById(rootView, id);
      if (familyLinkSubtitleText == null) {
        break missingId;
      }

      id = R.id.familyLinkTitleText;
      TextView familyLinkTitleText = ViewBindings.findChildViewById(rootView, id);
      if (familyLinkTitleText == null) {
        break missingId;
      }

      // The cast runs only after all six lookups succeed, so an absent child is reported before a
      // wrong root type could raise ClassCastException.
      return new ItemFamilyLinkBinding((MaterialCardView) rootView, familyLinkDetailsText,
          familyLinkPrimaryButton, familyLinkSecondaryButton, familyLinkStatusText,
          familyLinkSubtitleText, familyLinkTitleText);
    }
    // Turns the int id into its resource name so the message names the view rather than a bare
    // number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

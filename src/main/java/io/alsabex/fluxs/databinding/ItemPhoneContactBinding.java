/*
 * Holds typed references to the views of the item_phone_contact layout: a MaterialCardView root
 * with four TextViews and three MaterialButtons. inflate builds the tree from that layout and
 * passes its root to bind. bind finds the seven children by id, casts the root and hands
 * everything to the private constructor. An instance exists only when every child was found, so
 * callers can set texts and button listeners through the public final fields without null checks.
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

public final class ItemPhoneContactBinding implements ViewBinding {
  /**
   * Backs getRoot. The cast in bind fixes its type, so a root that is not a MaterialCardView fails
   * with ClassCastException.
   */
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final TextView phoneContactAppBadgeText;

  @NonNull
  public final MaterialButton phoneContactEmailButton;

  @NonNull
  public final MaterialButton phoneContactFluxsButton;

  @NonNull
  public final TextView phoneContactInitialsText;

  @NonNull
  public final TextView phoneContactNameText;

  @NonNull
  public final MaterialButton phoneContactSmsButton;

  @NonNull
  public final TextView phoneContactSubtitleText;

  /**
   * Parameter order matches the alphabetical field order and the call in bind. Three
   * MaterialButtons and four TextViews sit side by side, so swapping two of the same type still
   * compiles but wires the wrong view to the field.
   */
  private ItemPhoneContactBinding(@NonNull MaterialCardView rootView,
      @NonNull TextView phoneContactAppBadgeText, @NonNull MaterialButton phoneContactEmailButton,
      @NonNull MaterialButton phoneContactFluxsButton,
      @NonNull TextView phoneContactInitialsText, @NonNull TextView phoneContactNameText,
      @NonNull MaterialButton phoneContactSmsButton,
      @NonNull TextView phoneContactSubtitleText) {
    this.rootView = rootView;
    this.phoneContactAppBadgeText = phoneContactAppBadgeText;
    this.phoneContactEmailButton = phoneContactEmailButton;
    this.phoneContactFluxsButton = phoneContactFluxsButton;
    this.phoneContactInitialsText = phoneContactInitialsText;
    this.phoneContactNameText = phoneContactNameText;
    this.phoneContactSmsButton = phoneContactSmsButton;
    this.phoneContactSubtitleText = phoneContactSubtitleText;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPhoneContactBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Always inflates detached, letting a non-null parent supply layout params, then adds the root
   * only when asked. attachToParent true needs a non-null parent for addView.
   */
  @NonNull
  public static ItemPhoneContactBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_phone_contact, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Looks up the seven children in field order and stops at the first absent one. If both the
   * email and SMS buttons are absent, the exception names phoneContactEmailButton because it is
   * checked earlier.
   */
  @NonNull
  public static ItemPhoneContactBinding bind(@NonNull View rootView) {
    // On a missing child view, id holds the id of that view when leaving the block.
    int id;
    missingId: {
      id = R.id.phoneContactAppBadgeText;
      TextView phoneContactAppBadgeText = ViewBindings.findChildViewById(rootView, id);
      if (phoneContactAppBadgeText == null) {
        break missingId;
      }

      id = R.id.phoneContactEmailButton;
      MaterialButton phoneContactEmailButton = ViewBindings.findChildViewById(rootView, id);
      if (phoneContactEmailButton == null) {
        break missingId;
      }

      id = R.id.phoneContactFluxsButton;
      MaterialButton phoneContactFluxsButton = ViewBindings.findChildViewById(rootView, id);
      if (phoneContactFluxsButton == null) {
        break missingId;
      }

      id = R.id.phoneContactInitialsText;
      TextView phoneContactInitialsText = ViewBindings.findChildViewById(rootView, id);
      if (phoneContactInitialsText == null) {
        break missingId;
      }

      id = R.id.phoneContactNameText;
      TextView phoneContactNameText = ViewBindings.findChildViewById(rootView, id);
      if (phoneContactNameText == null) {
        break missingId;
      }

      id = R.id.phoneContactSmsButton;
      MaterialButton phoneContactSmsButton = ViewBindings.findChildViewById(rootView, id);
      if (phoneContactSmsButton == null) {
        break missingId;
      }

      id = R.id.phoneContactSubtitleText;
      TextView phoneContactSubtitleText = ViewBindings.findChildViewById(rootView, id);
      if (phoneContactSubtitleText == null) {
        break missingId;
      }

      // Reached only after all seven lookups succeed, so the root cast is the last thing that can
      // fail.
      return new ItemPhoneContactBinding((MaterialCardView) rootView, phoneContactAppBadgeText,
          phoneContactEmailButton, phoneContactFluxsButton, phoneContactInitialsText,
          phoneContactNameText, phoneContactSmsButton, phoneContactSubtitleText);
    }
    // getResourceName turns the int id left by the failed lookup into its resource name, so the
    // exception message identifies the view by name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

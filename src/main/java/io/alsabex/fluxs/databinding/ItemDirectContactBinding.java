/*
 * Binds the item_direct_contact layout, holding seven views found by ID plus the MaterialCardView
 * root, which appears both as rootView and as the public contactCard. inflate feeds its result to
 * bind, the one caller of the private constructor, so an instance exists only after every lookup
 * has succeeded. A missing child stops binding with a NullPointerException naming the first absent
 * ID in lookup order.
 */
package io.alsabex.fluxs.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;

import io.alsabex.fluxs.R;

public final class ItemDirectContactBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final ImageView contactAvatarImage;

  @NonNull
  public final TextView contactAvatarInitialsText;

  /**
   * The root card itself, assigned by a cast in bind, so it is the same object getRoot returns.
   */
  @NonNull
  public final MaterialCardView contactCard;

  @NonNull
  public final LinearLayout contactMetaRow;

  @NonNull
  public final TextView contactNameText;

  @NonNull
  public final TextView contactPresenceText;

  @NonNull
  public final TextView contactRoleText;

  @NonNull
  public final ImageView contactStatusMediaImage;

  @NonNull
  public final TextView contactUnreadText;

  /**
   * Stores the references as passed; null checks happen in bind before this is called.
   */
  private ItemDirectContactBinding(@NonNull MaterialCardView rootView,
      @NonNull ImageView contactAvatarImage, @NonNull TextView contactAvatarInitialsText,
      @NonNull MaterialCardView contactCard, @NonNull LinearLayout contactMetaRow,
      @NonNull TextView contactNameText, @NonNull TextView contactPresenceText,
      @NonNull TextView contactRoleText, @NonNull ImageView contactStatusMediaImage,
      @NonNull TextView contactUnreadText) {
    this.rootView = rootView;
    this.contactAvatarImage = contactAvatarImage;
    this.contactAvatarInitialsText = contactAvatarInitialsText;
    this.contactCard = contactCard;
    this.contactMetaRow = contactMetaRow;
    this.contactNameText = contactNameText;
    this.contactPresenceText = contactPresenceText;
    this.contactRoleText = contactRoleText;
    this.contactStatusMediaImage = contactStatusMediaImage;
    this.contactUnreadText = contactUnreadText;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemDirectContactBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemDirectContactBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent gives the root its layout params without attaching it, so inflate returns the
    // card and bind sees it; the parent must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.item_direct_contact, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemDirectContactBinding bind(@NonNull View rootView) {
    // Every path to the error code passes an assignment to id first, so it names the lookup that
    // failed.
    int id;
    missingId: {
      // findChildViewById searches below the root only, returning null when nothing matches.
      id = R.id.contactAvatarImage;
      ImageView contactAvatarImage = ViewBindings.findChildViewById(rootView, id);
      if (contactAvatarImage == null) {
        break missingId;
      }

      id = R.id.contactAvatarInitialsText;
      TextView contactAvatarInitialsText = ViewBindings.findChildViewById(rootView, id);
      if (contactAvatarInitialsText == null) {
        break missingId;
      }

      // Cast rather than looked up because the child search never matches the root; a non-card
      // root throws ClassCastException here, after the two avatar lookups have passed.
      MaterialCardView contactCard = (MaterialCardView) rootView;

      id = R.id.contactMetaRow;
      LinearLayout contactMetaRow = ViewBindings.findChildViewById(rootView, id);
      if (contactMetaRow == null) {
        break missingId;
      }

      id = R.id.contactNameText;
      TextView contactNameText = ViewBindings.findChildViewById(rootView, id);
      if (contactNameText == null) {
        break missingId;
      }

      id = R.id.contactPresenceText;
      TextView contactPresenceText = ViewBindings.findChildViewById(rootView, id);
      if (contactPresenceText == null) {
        break missingId;
      }

      id = R.id.contactRoleText;
      TextView contactRoleText = ViewBindings.findChildViewById(rootView, id);
      if (contactRoleText == null) {
        break missingId;
      }

      id = R.id.contactStatusMediaImage;
      ImageView contactStatusMediaImage = ViewBindings.findChildViewById(rootView, id);
      if (contactStatusMediaImage == null) {
        break missingId;
      }

      id = R.id.contactUnreadText;
      TextView contactUnreadText = ViewBindings.findChildViewById(rootView, id);
      if (contactUnreadText == null) {
        break missingId;
      }

      // rootView and contactCard come from the same view, so both fields refer to one card.
      return new ItemDirectContactBinding((MaterialCardView) rootView, contactAvatarImage,
          contactAvatarInitialsText, contactCard, contactMetaRow, contactNameText,
          contactPresenceText, contactRoleText, contactStatusMediaImage, contactUnreadText);
    }
    // For example, if contactRoleText is missing, the avatar, meta row, name and presence checks
    // have passed and id holds R.id.contactRoleText, which is reported even if contactUnreadText
    // is missing too.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

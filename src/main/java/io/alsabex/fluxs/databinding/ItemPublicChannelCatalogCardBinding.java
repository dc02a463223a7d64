/*
 * Binds the views of a public channel catalog card layout to typed fields so callers can reach
 * each child without looking it up. The inflate overloads expand the layout and then hand its root
 * to bind. bind finds each required child by id and either builds the binding or throws, naming
 * the first id it could not find. The root is itself a MaterialCardView, which is exposed both
 * through getRoot and as publicChannelCard.
 */
package io.alsabex.fluxs.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

import io.alsabex.fluxs.R;

public final class ItemPublicChannelCatalogCardBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final View accentBar;

  @NonNull
  public final ImageView avatarImage;

  @NonNull
  public final TextView avatarInitialsText;

  @NonNull
  public final TextView descriptionText;

  @NonNull
  public final ImageView memberStateIcon;

  @NonNull
  public final MaterialButton membershipButton;

  @NonNull
  public final TextView metaText;

  @NonNull
  public final MaterialButton openButton;

  @NonNull
  public final TextView previewText;

  /**
   * Holds the same object as rootView, because the card id belongs to the layout's root rather
   * than to a child.
   */
  @NonNull
  public final MaterialCardView publicChannelCard;

  @NonNull
  public final TextView titleText;

  /**
   * Private, so instances come only from bind, which passes every view only after its null check
   * has passed.
   */
  private ItemPublicChannelCatalogCardBinding(@NonNull MaterialCardView rootView,
      @NonNull View accentBar, @NonNull ImageView avatarImage,
      @NonNull TextView avatarInitialsText, @NonNull TextView descriptionText,
      @NonNull ImageView memberStateIcon, @NonNull MaterialButton membershipButton,
      @NonNull TextView metaText, @NonNull MaterialButton openButton,
      @NonNull TextView previewText, @NonNull MaterialCardView publicChannelCard,
      @NonNull TextView titleText) {
    this.rootView = rootView;
    this.accentBar = accentBar;
    this.avatarImage = avatarImage;
    this.avatarInitialsText = avatarInitialsText;
    this.descriptionText = descriptionText;
    this.memberStateIcon = memberStateIcon;
    this.membershipButton = membershipButton;
    this.metaText = metaText;
    this.openButton = openButton;
    this.previewText = previewText;
    this.publicChannelCard = publicChannelCard;
    this.titleText = titleText;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPublicChannelCatalogCardBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflater has no container to build layout params from, and the returned
    // root is left detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemPublicChannelCatalogCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is always refused here and done by addView below instead. A non-null parent still
    // lets the inflater derive the root's layout params from it.
    View root = inflater.inflate(R.layout.item_public_channel_catalog_card, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemPublicChannelCatalogCardBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one is reported by its
    // resource name.
    int id;
    // Each failed lookup breaks out of this labeled block and skips the return. At that point id
    // still holds the id that was being tried. For example, if metaText is absent, id equals
    // R.id.metaText when control reaches the error path.
    missingId: {
      id = R.id.accentBar;
      View accentBar = ViewBindings.findChildViewById(rootView, id);
      if (accentBar == null) {
        break missingId;
      }

      id = R.id.avatarImage;
      ImageView avatarImage = ViewBindings.findChildViewById(rootView, id);
      if (avatarImage == null) {
        break missingId;
      }

      id = R.id.avatarInitialsText;
      TextView avatarInitialsText = ViewBindings.findChildViewById(rootView, id);
      if (avatarInitialsText == null) {
        break missingId;
      }

      id = R.id.descriptionText;
      TextView descriptionText = ViewBindings.findChildViewById(rootView, id);
      if (descriptionText == null) {
        break missingId;
      }

      id = R.id.memberStateIcon;
      ImageView memberStateIcon = ViewBindings.findChildViewById(rootView, id);
      if (memberStateIcon == null) {
        break missingId;
      }

      id = R.id.membershipButton;
      MaterialButton membershipButton = ViewBindings.findChildViewById(rootView, id);
      if (membershipButton == null) {
        break missingId;
      }

      id = R.id.metaText;
      TextView metaText = ViewBindings.findChildViewById(rootView, id);
      if (metaText == null) {
        break missingId;
      }

      id = R.id.openButton;
      MaterialButton openButton = ViewBindings.findChildViewById(rootView, id);
      if (openButton == null) {
        break missingId;
      }

      id = R.id.previewText;
      TextView previewText = ViewBindings.findChildViewById(rootView, id);
      if (previewText == null) {
        break missingId;
      }

      // The card is the root view itself, so it is cast rather than searched for among the
      // children. A root of any other type throws ClassCastException here.
      MaterialCardView publicChannelCard = (MaterialCardView) rootView;

      id = R.id.titleText;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      // Every lookup has succeeded by now, so every argument is non-null.
      return new ItemPublicChannelCatalogCardBinding((MaterialCardView) rootView, accentBar,
          avatarImage, avatarInitialsText, descriptionText, memberStateIcon, membershipButton,
          metaText, openButton, previewText, publicChannelCard, titleText);
    }
    // getResourceName returns the full package:type/entry name, so the message identifies exactly
    // which view the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

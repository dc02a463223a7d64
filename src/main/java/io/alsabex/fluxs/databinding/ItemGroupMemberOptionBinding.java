/*
 * Holds typed references to the views of the item_group_member_option layout. inflate builds the
 * tree and passes it to bind, which resolves five children by id. groupMemberCard is not looked
 * up: it is the root itself, cast to MaterialCardView. An instance exists only when every lookup
 * succeeded and that cast held.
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

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.checkbox.MaterialCheckBox;

import io.alsabex.fluxs.R;

public final class ItemGroupMemberOptionBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final ImageView groupMemberAvatarImage;

  @NonNull
  public final TextView groupMemberAvatarInitialsText;

  /**
   * The same object as rootView, so this field and getRoot return the identical card, and state
   * set through one shows through the other.
   */
  @NonNull
  public final MaterialCardView groupMemberCard;

  @NonNull
  public final MaterialCheckBox groupMemberCheckBox;

  @NonNull
  public final TextView groupMemberNameText;

  @NonNull
  public final TextView groupMemberSubtitleText;

  private ItemGroupMemberOptionBinding(@NonNull MaterialCardView rootView,
      @NonNull ImageView groupMemberAvatarImage,
      @NonNull TextView groupMemberAvatarInitialsText, @NonNull MaterialCardView groupMemberCard,
      @NonNull MaterialCheckBox groupMemberCheckBox, @NonNull TextView groupMemberNameText,
      @NonNull TextView groupMemberSubtitleText) {
    this.rootView = rootView;
    this.groupMemberAvatarImage = groupMemberAvatarImage;
    this.groupMemberAvatarInitialsText = groupMemberAvatarInitialsText;
    this.groupMemberCard = groupMemberCard;
    this.groupMemberCheckBox = groupMemberCheckBox;
    this.groupMemberNameText = groupMemberNameText;
    this.groupMemberSubtitleText = groupMemberSubtitleText;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemGroupMemberOptionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates detached and then adds the view itself. With attachToParent true, parent must be
   * non-null for addView. With false, a non-null parent only supplies layout params.
   */
  @NonNull
  public static ItemGroupMemberOptionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_group_member_option, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemGroupMemberOptionBinding bind(@NonNull View rootView) {
    // On a missing child view, id holds the id of that view when leaving the block.
    int id;
    missingId: {
      id = R.id.groupMemberAvatarImage;
      ImageView groupMemberAvatarImage = ViewBindings.findChildViewById(rootView, id);
      if (groupMemberAvatarImage == null) {
        break missingId;
      }

      id = R.id.groupMemberAvatarInitialsText;
      TextView groupMemberAvatarInitialsText = ViewBindings.findChildViewById(rootView, id);
      if (groupMemberAvatarInitialsText == null) {
        break missingId;
      }

      // This cast runs before the checkbox, name and subtitle lookups. So a wrong root type raises
      // ClassCastException even if one of those later children is also absent, while an absent
      // avatar image or initials text still yields the NullPointerException first.
      MaterialCardView groupMemberCard = (MaterialCardView) rootView;

      id = R.id.groupMemberCheckBox;
      MaterialCheckBox groupMemberCheckBox = ViewBindings.findChildViewById(rootView, id);
      if (groupMemberCheckBox == null) {
        break missingId;
      }

      id = R.id.groupMemberNameText;
      TextView groupMemberNameText = ViewBindings.findChildViewById(rootView, id);
      if (groupMemberNameText == null) {
        break missingId;
      }

      id = R.id.groupMemberSubtitleText;
      TextView groupMemberSubtitleText = ViewBindings.findChildViewById(rootView, id);
      if (groupMemberSubtitleText == null) {
        break missingId;
      }

      return new ItemGroupMemberOptionBinding((MaterialCardView) rootView, groupMemberAvatarImage,
          groupMemberAvatarInitialsText, groupMemberCard, groupMemberCheckBox, groupMemberNameText,
          groupMemberSubtitleText);
    }
    // For example, if only the name text is absent, id still holds R.id.groupMemberNameText here,
    // and the message ends with that view's resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

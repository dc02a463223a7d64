/*
 * Binds the item_conversation_picker_emoji layout, whose MaterialCardView root holds one required
 * TextView; inflate passes the new view to bind, which throws a NullPointerException naming the ID
 * if that text view is absent.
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

public final class ItemConversationPickerEmojiBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final TextView composerEmojiText;

  /**
   * Private, so bind is the single way to obtain an instance, and it stores both references
   * unchecked.
   */
  private ItemConversationPickerEmojiBinding(@NonNull MaterialCardView rootView,
      @NonNull TextView composerEmojiText) {
    this.rootView = rootView;
    this.composerEmojiText = composerEmojiText;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemConversationPickerEmojiBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemConversationPickerEmojiBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params while attachToRoot stays false, so bind gets the card
    // rather than the parent; addView below requires a non-null parent when attaching.
    View root = inflater.inflate(R.layout.item_conversation_picker_emoji, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemConversationPickerEmojiBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.composerEmojiText;
      // The search covers the root's descendants, not the root, so this ID must belong to a child.
      TextView composerEmojiText = ViewBindings.findChildViewById(rootView, id);
      if (composerEmojiText == null) {
        break missingId;
      }

      return new ItemConversationPickerEmojiBinding((MaterialCardView) rootView, composerEmojiText);
    }
    // Only the emoji text lookup can break here, so id always names it.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds the item_conversation_picker_sticker layout, which has a FrameLayout root rather than a
 * card, and four required children: two text views, an image view and a video view. inflate
 * delegates to bind, which finds the children in order and builds the binding only if every one
 * exists. The first missing ID produces a NullPointerException naming that resource.
 */
package io.alsabex.fluxs.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.alsabex.fluxs.R;

public final class ItemConversationPickerStickerBinding implements ViewBinding {
  /**
   * Typed as FrameLayout, and getRoot returns that type, so callers can use FrameLayout methods on
   * the root without a cast.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView composerStickerBadgeText;

  @NonNull
  public final ImageView composerStickerPreviewImage;

  /**
   * Held as a VideoView; this binding only stores the reference and does nothing else with it.
   */
  @NonNull
  public final VideoView composerStickerPreviewVideo;

  @NonNull
  public final TextView composerStickerTitleText;

  private ItemConversationPickerStickerBinding(@NonNull FrameLayout rootView,
      @NonNull TextView composerStickerBadgeText,
      @NonNull ImageView composerStickerPreviewImage,
      @NonNull VideoView composerStickerPreviewVideo,
      @NonNull TextView composerStickerTitleText) {
    this.rootView = rootView;
    this.composerStickerBadgeText = composerStickerBadgeText;
    this.composerStickerPreviewImage = composerStickerPreviewImage;
    this.composerStickerPreviewVideo = composerStickerPreviewVideo;
    this.composerStickerTitleText = composerStickerTitleText;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemConversationPickerStickerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemConversationPickerStickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the FrameLayout itself, not the parent, reaches bind; the parent
    // still provides its layout params, and must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.item_conversation_picker_sticker, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemConversationPickerStickerBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Set before the search so that, on a break, it still holds the ID that failed; the search
      // covers descendants only, not the root.
      id = R.id.composerStickerBadgeText;
      TextView composerStickerBadgeText = ViewBindings.findChildViewById(rootView, id);
      if (composerStickerBadgeText == null) {
        break missingId;
      }

      id = R.id.composerStickerPreviewImage;
      ImageView composerStickerPreviewImage = ViewBindings.findChildViewById(rootView, id);
      if (composerStickerPreviewImage == null) {
        break missingId;
      }

      id = R.id.composerStickerPreviewVideo;
      VideoView composerStickerPreviewVideo = ViewBindings.findChildViewById(rootView, id);
      if (composerStickerPreviewVideo == null) {
        break missingId;
      }

      id = R.id.composerStickerTitleText;
      TextView composerStickerTitleText = ViewBindings.findChildViewById(rootView, id);
      if (composerStickerTitleText == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the layout root is not a FrameLayout; it is reached
      // only when all four lookups succeeded.
      return new ItemConversationPickerStickerBinding((FrameLayout) rootView,
          composerStickerBadgeText, composerStickerPreviewImage, composerStickerPreviewVideo,
          composerStickerTitleText);
    }
    // If, say, the badge and preview image are found but the video view is missing, id holds
    // R.id.composerStickerPreviewVideo and that name is reported.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds the item_conversation_card layout: it inflates or receives the view, finds fifteen child
 * views by ID, and stores them together with the MaterialCardView root in final fields. The root
 * is stored twice, as rootView behind getRoot and as the public conversationCard, because the
 * child search cannot match the root's own ID. The inflate overloads hand their result to bind,
 * which is the single place the private constructor is called. The first ID not found ends binding
 * with a NullPointerException that names the resource.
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

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

import io.alsabex.fluxs.R;

/**
 * Fields are public final and assigned once in the constructor, so a binding keeps pointing at the
 * same views for its whole life.
 */
public final class ItemConversationCardBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  /**
   * Typed as plain View, so only the base View API is available on it without a cast.
   */
  @NonNull
  public final View accentBar;

  @NonNull
  public final MaterialButton cardMenuButton;

  @NonNull
  public final TextView channelBadgeText;

  @NonNull
  public final ImageView conversationAvatarImage;

  @NonNull
  public final TextView conversationAvatarInitialsText;

  /**
   * The same object as the root card, not a separate child, so changes made through either
   * reference affect one view.
   */
  @NonNull
  public final MaterialCardView conversationCard;

  @NonNull
  public final ImageView conversationStatusMediaImage;

  @NonNull
  public final MaterialButton pinnedChatButton;

  @NonNull
  public final ImageView previewImage;

  /**
   * A nested MaterialCardView inside the root card, found by ID like the other children; it is a
   * different object from conversationCard.
   */
  @NonNull
  public final MaterialCardView previewImageCard;

  @NonNull
  public final LinearLayout previewRow;

  @NonNull
  public final TextView previewText;

  @NonNull
  public final TextView subtitleText;

  @NonNull
  public final TextView timeText;

  @NonNull
  public final TextView titleText;

  @NonNull
  public final TextView unreadBadgeText;

  /**
   * Assigns references as given; bind guarantees none is null before this runs.
   */
  private ItemConversationCardBinding(@NonNull MaterialCardView rootView,
      @NonNull View accentBar, @NonNull MaterialButton cardMenuButton,
      @NonNull TextView channelBadgeText, @NonNull ImageView conversationAvatarImage,
      @NonNull TextView conversationAvatarInitialsText,
      @NonNull MaterialCardView conversationCard,
      @NonNull ImageView conversationStatusMediaImage,
      @NonNull MaterialButton pinnedChatButton, @NonNull ImageView previewImage,
      @NonNull MaterialCardView previewImageCard, @NonNull LinearLayout previewRow,
      @NonNull TextView previewText, @NonNull TextView subtitleText, @NonNull TextView timeText,
      @NonNull TextView titleText, @NonNull TextView unreadBadgeText) {
    this.rootView = rootView;
    this.accentBar = accentBar;
    this.cardMenuButton = cardMenuButton;
    this.channelBadgeText = channelBadgeText;
    this.conversationAvatarImage = conversationAvatarImage;
    this.conversationAvatarInitialsText = conversationAvatarInitialsText;
    this.conversationCard = conversationCard;
    this.conversationStatusMediaImage = conversationStatusMediaImage;
    this.pinnedChatButton = pinnedChatButton;
    this.previewImage = previewImage;
    this.previewImageCard = previewImageCard;
    this.previewRow = previewRow;
    this.previewText = previewText;
    this.subtitleText = subtitleText;
    this.timeText = timeText;
    this.titleText = titleText;
    this.unreadBadgeText = unreadBadgeText;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemConversationCardBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root gets no layout params from a container and is left
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemConversationCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so inflate returns the card itself rather than the parent; the parent
    // still supplies layout params for the root.
    View root = inflater.inflate(R.layout.item_conversation_card, parent, false);
    // Requires a non-null parent when true, because addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemConversationCardBinding bind(@NonNull View rootView) {
    // Assigned before each lookup, so at the error path it identifies the first view that failed.
    int id;
    missingId: {
      id = R.id.accentBar;
      // Searches the root's descendants but never the root itself; null means no matching view,
      // and breaks to the error path.
      View accentBar = ViewBindings.findChildViewById(rootView, id);
      if (accentBar == null) {
        break missingId;
      }

      id = R.id.cardMenuButton;
      MaterialButton cardMenuButton = ViewBindings.findChildViewById(rootView, id);
      if (cardMenuButton == null) {
        break missingId;
      }

      id = R.id.channelBadgeText;
      TextView channelBadgeText = ViewBindings.findChildViewById(rootView, id);
      if (channelBadgeText == null) {
        break missingId;
      }

      id = R.id.conversationAvatarImage;
      ImageView conversationAvatarImage = ViewBindings.findChildViewById(rootView, id);
      if (conversationAvatarImage == null) {
        break missingId;
      }

      id = R.id.conversationAvatarInitialsText;
      TextView conversationAvatarInitialsText = ViewBindings.findChildViewById(rootView, id);
      if (conversationAvatarInitialsText == null) {
        break missingId;
      }

      // Taken from the root by a cast instead of a lookup, since findChildViewById skips the root;
      // a root of any other type throws ClassCastException here, after the first five lookups.
      MaterialCardView conversationCard = (MaterialCardView) rootView;

      id = R.id.conversationStatusMediaImage;
      ImageView conversationStatusMediaImage = ViewBindings.findChildViewById(rootView, id);
      if (conversationStatusMediaImage == null) {
        break missingId;
      }

      id = R.id.pinnedChatButton;
      MaterialButton pinnedChatButton = ViewBindings.findChildViewById(rootView, id);
      if (pinnedChatButton == null) {
        break missingId;
      }

      id = R.id.previewImage;
      ImageView previewImage = ViewBindings.findChildViewById(rootView, id);
      if (previewImage == null) {
        break missingId;
      }

      id = R.id.previewImageCard;
      // Found with the same child search as the others; the root card's own ID would not be
      // matched by it.
      MaterialCardView previewImageCard = ViewBindings.findChildViewById(rootView, id);
      if (previewImageCard == null) {
        break missingId;
      }

      id = R.id.previewRow;
      LinearLayout previewRow = ViewBindings.findChildViewById(rootView, id);
      if (previewRow == null) {
        break missingId;
      }

      id = R.id.previewText;
      TextView previewText = ViewBindings.findChildViewById(rootView, id);
      if (previewText == null) {
        break missingId;
      }

      id = R.id.subtitleText;
      TextView subtitleText = ViewBindings.findChildViewById(rootView, id);
      if (subtitleText == null) {
        break missingId;
      }

      id = R.id.timeText;
      TextView timeText = ViewBindings.findChildViewById(rootView, id);
      if (timeText == null) {
        break missingId;
      }

      id = R.id.titleText;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = R.id.unreadBadgeText;
      TextView unreadBadgeText = ViewBindings.findChildViewById(rootView, id);
      if (unreadBadgeText == null) {
        break missingId;
      }

      // rootView and conversationCard are built from the same view, so getRoot() and
      // conversationCard return one object.
      return new ItemConversationCardBinding((MaterialCardView) rootView, accentBar,
          cardMenuButton, channelBadgeText, conversationAvatarImage, conversationAvatarInitialsText,
          conversationCard, conversationStatusMediaImage, pinnedChatButton, previewImage,
          previewImageCard, previewRow, previewText, subtitleText, timeText, titleText,
          unreadBadgeText);
    }
    // For example, if every view through timeText is present but titleText is missing, id holds
    // R.id.titleText and its resource name goes into the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

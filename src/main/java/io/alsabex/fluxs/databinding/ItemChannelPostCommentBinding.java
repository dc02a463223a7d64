/*
 * Binds the item_channel_post_comment layout, rooted in a MaterialCardView, to typed fields.
 * Either inflate overload creates the layout and passes its root to bind, which resolves twelve
 * child views by id in a fixed order and hands them, together with the root, to the private
 * constructor. The first id that cannot be found ends binding with a NullPointerException carrying
 * that id's resource name, so any instance returned has every field set. Unlike the bot card
 * binding, the root cast happens before any lookup.
 */
package io.alsabex.fluxs.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;

import io.alsabex.fluxs.R;

public final class ItemChannelPostCommentBinding implements ViewBinding {
  /**
   * Returned by getRoot; it is the same object as channelPostCommentCard.
   */
  @NonNull
  private final MaterialCardView rootView;

  /**
   * Filled from the root rather than from a child lookup, so it is the same view that getRoot()
   * returns.
   */
  @NonNull
  public final MaterialCardView channelPostCommentCard;

  @NonNull
  public final ImageButton commentActionsButton;

  @NonNull
  public final LinearLayout commentAttachmentsContainer;

  @NonNull
  public final TextView commentAuthorText;

  @NonNull
  public final ImageView commentAvatarImage;

  @NonNull
  public final TextView commentAvatarInitials;

  @NonNull
  public final TextView commentBodyText;

  @NonNull
  public final ImageButton commentDeleteButton;

  @NonNull
  public final LinearLayout commentReactionsContainer;

  @NonNull
  public final TextView commentReplyAuthorText;

  @NonNull
  public final TextView commentReplyBodyText;

  @NonNull
  public final LinearLayout commentReplyPreview;

  @NonNull
  public final TextView commentTimeText;

  /**
   * Called only by bind, after every view was found. The root is passed both as rootView and as
   * channelPostCommentCard.
   */
  private ItemChannelPostCommentBinding(@NonNull MaterialCardView rootView,
      @NonNull MaterialCardView channelPostCommentCard,
      @NonNull ImageButton commentActionsButton,
      @NonNull LinearLayout commentAttachmentsContainer, @NonNull TextView commentAuthorText,
      @NonNull ImageView commentAvatarImage, @NonNull TextView commentAvatarInitials,
      @NonNull TextView commentBodyText, @NonNull ImageButton commentDeleteButton,
      @NonNull LinearLayout commentReactionsContainer,
      @NonNull TextView commentReplyAuthorText, @NonNull TextView commentReplyBodyText,
      @NonNull LinearLayout commentReplyPreview, @NonNull TextView commentTimeText) {
    this.rootView = rootView;
    this.channelPostCommentCard = channelPostCommentCard;
    this.commentActionsButton = commentActionsButton;
    this.commentAttachmentsContainer = commentAttachmentsContainer;
    this.commentAuthorText = commentAuthorText;
    this.commentAvatarImage = commentAvatarImage;
    this.commentAvatarInitials = commentAvatarInitials;
    this.commentBodyText = commentBodyText;
    this.commentDeleteButton = commentDeleteButton;
    this.commentReactionsContainer = commentReactionsContainer;
    this.commentReplyAuthorText = commentReplyAuthorText;
    this.commentReplyBodyText = commentReplyBodyText;
    this.commentReplyPreview = commentReplyPreview;
    this.commentTimeText = commentTimeText;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  /**
   * Shortcut for inflating without a parent; the caller adds the returned root wherever it is
   * needed.
   */
  @NonNull
  public static ItemChannelPostCommentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemChannelPostCommentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false, so the inflater uses parent only for layout params. Attaching, if
    // asked, is done by addView below and needs a non-null parent.
    View root = inflater.inflate(R.layout.item_channel_post_comment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemChannelPostCommentBinding bind(@NonNull View rootView) {
    // Each lookup stores its id first, so a missing view can be named in the exception.
    int id;
    // Any break leaves the block with id still naming the failed lookup. For example, a missing
    // commentBodyText exits after five successful lookups, with id equal to R.id.commentBodyText.
    missingId: {
      // The root is cast first, so a root of another type fails with ClassCastException before any
      // child is looked up.
      MaterialCardView channelPostCommentCard = (MaterialCardView) rootView;

      id = R.id.commentActionsButton;
      // The view type is inferred from the assignment, so a matching id on a view of another class
      // throws ClassCastException rather than breaking out.
      ImageButton commentActionsButton = ViewBindings.findChildViewById(rootView, id);
      if (commentActionsButton == null) {
        break missingId;
      }

      id = R.id.commentAttachmentsContainer;
      LinearLayout commentAttachmentsContainer = ViewBindings.findChildViewById(rootView, id);
      if (commentAttachmentsContainer == null) {
        break missingId;
      }

      id = R.id.commentAuthorText;
      TextView commentAuthorText = ViewBindings.findChildViewById(rootView, id);
      if (commentAuthorText == null) {
        break missingId;
      }

      id = R.id.commentAvatarImage;
      ImageView commentAvatarImage = ViewBindings.findChildViewById(rootView, id);
      if (commentAvatarImage == null) {
        break missingId;
      }

      id = R.id.commentAvatarInitials;
      TextView commentAvatarInitials = ViewBindings.findChildViewById(rootView, id);
      if (commentAvatarInitials == null) {
        break missingId;
      }

      id = R.id.commentBodyText;
      TextView commentBodyText = ViewBindings.findChildViewById(rootView, id);
      if (commentBodyText == null) {
        break missingId;
      }

      id = R.id.commentDeleteButton;
      ImageButton commentDeleteButton = ViewBindings.findChildViewById(rootView, id);
      if (commentDeleteButton == null) {
        break missingId;
      }

      id = R.id.commentReactionsContainer;
      LinearLayout commentReactionsContainer = ViewBindings.findChildViewById(rootView, id);
      if (commentReactionsContainer == null) {
        break missingId;
      }

      id = R.id.commentReplyAuthorText;
      TextView commentReplyAuthorText = ViewBindings.findChildViewById(rootView, id);
      if (commentReplyAuthorText == null) {
        break missingId;
      }

      id = R.id.commentReplyBodyText;
      TextView commentReplyBodyText = ViewBindings.findChildViewById(rootView, id);
      if (commentReplyBodyText == null) {
        break missingId;
      }

      id = R.id.commentReplyPreview;
      LinearLayout commentReplyPreview = ViewBindings.findChildViewById(rootView, id);
      if (commentReplyPreview == null) {
        break missingId;
      }

      id = R.id.commentTimeText;
      TextView commentTimeText = ViewBindings.findChildViewById(rootView, id);
      if (commentTimeText == null) {
        break missingId;
      }

      // Reached only when all twelve lookups succeeded.
      return new ItemChannelPostCommentBinding((MaterialCardView) rootView, channelPostCommentCard,
          commentActionsButton, commentAttachmentsContainer, commentAuthorText, commentAvatarImage,
          commentAvatarInitials, commentBodyText, commentDeleteButton, commentReactionsContainer,
          commentReplyAuthorText, commentReplyBodyText, commentReplyPreview, commentTimeText);
    }
    // Turns the stored id into its full resource name for the message. Only the first missing view
    // is reported.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

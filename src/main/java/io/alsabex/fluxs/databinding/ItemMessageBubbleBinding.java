/*
 * Holds typed references to the twenty child views of the item_message_bubble layout plus its
 * LinearLayout root. inflate builds the tree and hands it to bind, which resolves each child by id
 * in alphabetical field order. bind stops at the first absent id and throws, so every one of these
 * views must exist in the layout, including ones a caller may hide for a given message. On
 * success, the private constructor stores the root and all twenty views in final fields. Callers
 * then read those fields to fill in text, toggle visibility and attach listeners.
 */
package io.alsabex.fluxs.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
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

public final class ItemMessageBubbleBinding implements ViewBinding {
  /**
   * Backs getRoot. bind casts the passed view to LinearLayout, so a root of any other type fails
   * with ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Each child field is required. Removing a view from item_message_bubble means removing its
   * field, its constructor parameter and its lookup in bind together, or bind throws for every
   * message.
   */
  @NonNull
  public final LinearLayout attachmentListContainer;

  @NonNull
  public final TextView bodyText;

  @NonNull
  public final MaterialCardView bubbleCard;

  @NonNull
  public final LinearLayout bubbleContentContainer;

  @NonNull
  public final TextView channelCommentsCountText;

  @NonNull
  public final LinearLayout channelCommentsRow;

  @NonNull
  public final TextView channelPostTitleText;

  @NonNull
  public final LinearLayout linkPreviewContainer;

  @NonNull
  public final LinearLayout messageActionContainer;

  @NonNull
  public final FrameLayout messageBubbleOverlayFrame;

  @NonNull
  public final LinearLayout messageBubbleRow;

  @NonNull
  public final ImageButton messageForwardButton;

  @NonNull
  public final LinearLayout messageReactionTray;

  @NonNull
  public final ImageButton messageReplyButton;

  @NonNull
  public final ImageView messageStatusIcon;

  @NonNull
  public final TextView replyPreviewAuthorText;

  @NonNull
  public final TextView replyPreviewBodyText;

  @NonNull
  public final LinearLayout replyPreviewContainer;

  @NonNull
  public final TextView senderText;

  @NonNull
  public final TextView timeText;

  /**
   * Parameters follow the alphabetical field order that bind also uses. The call at the end of
   * bind must keep this order, since many neighbours share a type and a swap between, say, two
   * LinearLayouts would still compile and bind the wrong views.
   */
  private ItemMessageBubbleBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout attachmentListContainer, @NonNull TextView bodyText,
      @NonNull MaterialCardView bubbleCard, @NonNull LinearLayout bubbleContentContainer,
      @NonNull TextView channelCommentsCountText, @NonNull LinearLayout channelCommentsRow,
      @NonNull TextView channelPostTitleText, @NonNull LinearLayout linkPreviewContainer,
      @NonNull LinearLayout messageActionContainer,
      @NonNull FrameLayout messageBubbleOverlayFrame, @NonNull LinearLayout messageBubbleRow,
      @NonNull ImageButton messageForwardButton, @NonNull LinearLayout messageReactionTray,
      @NonNull ImageButton messageReplyButton, @NonNull ImageView messageStatusIcon,
      @NonNull TextView replyPreviewAuthorText, @NonNull TextView replyPreviewBodyText,
      @NonNull LinearLayout replyPreviewContainer, @NonNull TextView senderText,
      @NonNull TextView timeText) {
    this.rootView = rootView;
    this.attachmentListContainer = attachmentListContainer;
    this.bodyText = bodyText;
    this.bubbleCard = bubbleCard;
    this.bubbleContentContainer = bubbleContentContainer;
    this.channelCommentsCountText = channelCommentsCountText;
    this.channelCommentsRow = channelCommentsRow;
    this.channelPostTitleText = channelPostTitleText;
    this.linkPreviewContainer = linkPreviewContainer;
    this.messageActionContainer = messageActionContainer;
    this.messageBubbleOverlayFrame = messageBubbleOverlayFrame;
    this.messageBubbleRow = messageBubbleRow;
    this.messageForwardButton = messageForwardButton;
    this.messageReactionTray = messageReactionTray;
    this.messageReplyButton = messageReplyButton;
    this.messageStatusIcon = messageStatusIcon;
    this.replyPreviewAuthorText = replyPreviewAuthorText;
    this.replyPreviewBodyText = replyPreviewBodyText;
    this.replyPreviewContainer = replyPreviewContainer;
    this.senderText = senderText;
    this.timeText = timeText;
  }

  /**
   * Returns LinearLayout, narrower than the View the interface declares, so callers can use
   * LinearLayout methods on the root without a cast.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMessageBubbleBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates detached and adds the root only when asked. A non-null parent always supplies layout
   * params, and attachToParent true with a null parent fails on addView.
   */
  @NonNull
  public static ItemMessageBubbleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_message_bubble, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Tries the twenty ids one at a time and returns only if all are found. If any lookup yields
   * null, control leaves the labelled block and reaches the exception below.
   */
  @NonNull
  public static ItemMessageBubbleBinding bind(@NonNull View rootView) {
    // On a missing child view, id holds the id of that view when leaving the block.
    int id;
    missingId: {
      // id is updated before each lookup rather than after, so a break leaves it pointing at
      // exactly the view that was not found.
      id = R.id.attachmentListContainer;
      LinearLayout attachmentListContainer = ViewBindings.findChildViewById(rootView, id);
      if (attachmentListContainer == null) {
        break missingId;
      }

      id = R.id.bodyText;
      TextView bodyText = ViewBindings.findChildViewById(rootView, id);
      if (bodyText == null) {
        break missingId;
      }

      // findChildViewById returns an unchecked generic type. If the view under this id is not a
      // MaterialCardView, the assignment throws ClassCastException instead of reaching the null
      // check.
      id = R.id.bubbleCard;
      MaterialCardView bubbleCard = ViewBindings.findChildViewById(rootView, id);
      if (bubbleCard == null) {
        break missingId;
      }

      id = R.id.bubbleContentContainer;
      LinearLayout bubbleContentContainer = ViewBindings.findChildViewById(rootView, id);
      if (bubbleContentContainer == null) {
        break missingId;
      }

      id = R.id.channelCommentsCountText;
      TextView channelCommentsCountText = ViewBindings.findChildViewById(rootView, id);
      if (channelCommentsCountText == null) {
        break missingId;
      }

      id = R.id.channelCommentsRow;
      LinearLayout channelCommentsRow = ViewBindings.findChildViewById(rootView, id);
      if (channelCommentsRow == null) {
        break missingId;
      }

      id = R.id.channelPostTitleText;
      TextView channelPostTitleText = ViewBindings.findChildViewById(rootView, id);
      if (channelPostTitleText == null) {
        break missingId;
      }

      id = R.id.linkPreviewContainer;
      LinearLayout linkPreviewContainer = ViewBindings.findChildViewById(rootView, id);
      if (linkPreviewContainer == null) {
        break missingId;
      }

      id = R.id.messageActionContainer;
      LinearLayout messageActionContainer = ViewBindings.findChildViewById(rootView, id);
      if (messageActionContainer == null) {
        break missingId;
      }

      id = R.id.messageBubbleOverlayFrame;
      FrameLayout messageBubbleOverlayFrame = ViewBindings.findChildViewById(rootView, id);
      if (messageBubbleOverlayFrame == null) {
        break missingId;
      }

      // Worked case: if a layout lacks both messageBubbleRow and messageReplyButton, the row is
      // checked first, so the exception names messageBubbleRow and the button is never looked up.
      id = R.id.messageBubbleRow;
      LinearLayout messageBubbleRow = ViewBindings.findChildViewById(rootView, id);
      if (messageBubbleRow == null) {
        break missingId;
      }

      id = R.id.messageForwardButton;
      ImageButton messageForwardButton = ViewBindings.findChildViewById(rootView, id);
      if (messageForwardButton == null) {
        break missingId;
      }

      id = R.id.messageReactionTray;
      LinearLayout messageReactionTray = ViewBindings.findChildViewById(rootView, id);
      if (messageReactionTray == null) {
        break missingId;
      }

      id = R.id.messageReplyButton;
      ImageButton messageReplyButton = ViewBindings.findChildViewById(rootView, id);
      if (messageReplyButton == null) {
        break missingId;
      }

      id = R.id.messageStatusIcon;
      ImageView messageStatusIcon = ViewBindings.findChildViewById(rootView, id);
      if (messageStatusIcon == null) {
        break missingId;
      }

      id = R.id.replyPreviewAuthorText;
      TextView replyPreviewAuthorText = ViewBindings.findChildViewById(rootView, id);
      if (replyPreviewAuthorText == null) {
        break missingId;
      }

      id = R.id.replyPreviewBodyText;
      TextView replyPreviewBodyText = ViewBindings.findChildViewById(rootView, id);
      if (replyPreviewBodyText == null) {
        break missingId;
      }

      id = R.id.replyPreviewContainer;
      LinearLayout replyPreviewContainer = ViewBindings.findChildViewById(rootView, id);
      if (replyPreviewContainer == null) {
        break missingId;
      }

      id = R.id.senderText;
      TextView senderText = ViewBindings.findChildViewById(rootView, id);
      if (senderText == null) {
        break missingId;
      }

      id = R.id.timeText;
      TextView timeText = ViewBindings.findChildViewById(rootView, id);
      if (timeText == null) {
        break missingId;
      }

      // The root cast comes last, so any absent child is reported before a wrong root type would
      // raise ClassCastException.
      return new ItemMessageBubbleBinding((LinearLayout) rootView, attachmentListContainer,
          bodyText, bubbleCard, bubbleContentContainer, channelCommentsCountText,
          channelCommentsRow, channelPostTitleText, linkPreviewContainer, messageActionContainer,
          messageBubbleOverlayFrame, messageBubbleRow, messageForwardButton, messageReactionTray,
          messageReplyButton, messageStatusIcon, replyPreviewAuthorText, replyPreviewBodyText,
          replyPreviewContainer, senderText, timeText);
    }
    // Builds the message from the resource name of the id the block stopped at, for example the
    // name of R.id.bodyText when only the body text is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Holds typed references to the views of the R.layout.fragment_channel_post_comments layout so
 * callers can reach them without their own id lookups. Both inflate overloads build the view tree
 * and hand its root to bind. bind finds each required view by id beneath that root, stops at the
 * first one it cannot find, and otherwise passes all of them to the private constructor, which
 * only stores them. An instance therefore exists only when every field holds a view. getRoot
 * returns the same LinearLayout that channelPostCommentsRoot holds.
 */
package io.alsabex.fluxs.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import io.alsabex.fluxs.R;

/**
 * Instances come only from bind, directly or through inflate, because the constructor is private;
 * after creation the object keeps its references fixed and does no further work.
 */
public final class FragmentChannelPostCommentsBinding implements ViewBinding {
  /**
   * The view given to bind, cast to LinearLayout; getRoot returns it, and it is the same object as
   * channelPostCommentsRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton channelPostCommentsAttachButton;

  @NonNull
  public final LinearLayout channelPostCommentsAttachments;

  @NonNull
  public final ImageButton channelPostCommentsBackButton;

  @NonNull
  public final ScrollView channelPostCommentsComposerActionButtonsScroll;

  @NonNull
  public final MaterialCardView channelPostCommentsComposerCard;

  @NonNull
  public final LinearLayout channelPostCommentsComposerRow;

  @NonNull
  public final TextView channelPostCommentsCountText;

  @NonNull
  public final MaterialButton channelPostCommentsEmojiPickerButton;

  @NonNull
  public final TextInputEditText channelPostCommentsInput;

  @NonNull
  public final TextInputLayout channelPostCommentsInputLayout;

  @NonNull
  public final RecyclerView channelPostCommentsList;

  @NonNull
  public final MaterialButton channelPostCommentsLoadMoreButton;

  @NonNull
  public final TextView channelPostCommentsReplyAuthor;

  @NonNull
  public final TextView channelPostCommentsReplyBody;

  @NonNull
  public final ImageButton channelPostCommentsReplyClose;

  @NonNull
  public final LinearLayout channelPostCommentsReplyPreview;

  /**
   * Not looked up by id: bind fills this with the root view itself, so it always equals what
   * getRoot returns.
   */
  @NonNull
  public final LinearLayout channelPostCommentsRoot;

  @NonNull
  public final NestedScrollView channelPostCommentsScroll;

  @NonNull
  public final MaterialButton channelPostCommentsSendButton;

  @NonNull
  public final ImageButton channelPostPreviewActionsButton;

  @NonNull
  public final LinearLayout channelPostPreviewAttachments;

  @NonNull
  public final TextView channelPostPreviewAuthorText;

  @NonNull
  public final ImageView channelPostPreviewAvatarImage;

  @NonNull
  public final TextView channelPostPreviewAvatarInitials;

  @NonNull
  public final TextView channelPostPreviewBodyText;

  @NonNull
  public final MaterialCardView channelPostPreviewCard;

  @NonNull
  public final LinearLayout channelPostPreviewReactionsContainer;

  @NonNull
  public final TextView channelPostPreviewTimeText;

  @NonNull
  public final TextView channelPostSourceChannelLinkText;

  /**
   * Takes every view in the same order bind passes them and only assigns them, with no null or
   * type checks, so callers must supply views that were already checked, as bind does.
   */
  private FragmentChannelPostCommentsBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton channelPostCommentsAttachButton,
      @NonNull LinearLayout channelPostCommentsAttachments,
      @NonNull ImageButton channelPostCommentsBackButton,
      @NonNull ScrollView channelPostCommentsComposerActionButtonsScroll,
      @NonNull MaterialCardView channelPostCommentsComposerCard,
      @NonNull LinearLayout channelPostCommentsComposerRow,
      @NonNull TextView channelPostCommentsCountText,
      @NonNull MaterialButton channelPostCommentsEmojiPickerButton,
      @NonNull TextInputEditText channelPostCommentsInput,
      @NonNull TextInputLayout channelPostCommentsInputLayout,
      @NonNull RecyclerView channelPostCommentsList,
      @NonNull MaterialButton channelPostCommentsLoadMoreButton,
      @NonNull TextView channelPostCommentsReplyAuthor,
      @NonNull TextView channelPostCommentsReplyBody,
      @NonNull ImageButton channelPostCommentsReplyClose,
      @NonNull LinearLayout channelPostCommentsReplyPreview,
      @NonNull LinearLayout channelPostCommentsRoot,
      @NonNull NestedScrollView channelPostCommentsScroll,
      @NonNull MaterialButton channelPostCommentsSendButton,
      @NonNull ImageButton channelPostPreviewActionsButton,
      @NonNull LinearLayout channelPostPreviewAttachments,
      @NonNull TextView channelPostPreviewAuthorText,
      @NonNull ImageView channelPostPreviewAvatarImage,
      @NonNull TextView channelPostPreviewAvatarInitials,
      @NonNull TextView channelPostPreviewBodyText,
      @NonNull MaterialCardView channelPostPreviewCard,
      @NonNull LinearLayout channelPostPreviewReactionsContainer,
      @NonNull TextView channelPostPreviewTimeText,
      @NonNull TextView channelPostSourceChannelLinkText) {
    this.rootView = rootView;
    this.channelPostCommentsAttachButton = channelPostCommentsAttachButton;
    this.channelPostCommentsAttachments = channelPostCommentsAttachments;
    this.channelPostCommentsBackButton = channelPostCommentsBackButton;
    this.channelPostCommentsComposerActionButtonsScroll = channelPostCommentsComposerActionButtonsScroll;
    this.channelPostCommentsComposerCard = channelPostCommentsComposerCard;
    this.channelPostCommentsComposerRow = channelPostCommentsComposerRow;
    this.channelPostCommentsCountText = channelPostCommentsCountText;
    this.channelPostCommentsEmojiPickerButton = channelPostCommentsEmojiPickerButton;
    this.channelPostCommentsInput = channelPostCommentsInput;
    this.channelPostCommentsInputLayout = channelPostCommentsInputLayout;
    this.channelPostCommentsList = channelPostCommentsList;
    this.channelPostCommentsLoadMoreButton = channelPostCommentsLoadMoreButton;
    this.channelPostCommentsReplyAuthor = channelPostCommentsReplyAuthor;
    this.channelPostCommentsReplyBody = channelPostCommentsReplyBody;
    this.channelPostCommentsReplyClose = channelPostCommentsReplyClose;
    this.channelPostCommentsReplyPreview = channelPostCommentsReplyPreview;
    this.channelPostCommentsRoot = channelPostCommentsRoot;
    this.channelPostCommentsScroll = channelPostCommentsScroll;
    this.channelPostCommentsSendButton = channelPostCommentsSendButton;
    this.channelPostPreviewActionsButton = channelPostPreviewActionsButton;
    this.channelPostPreviewAttachments = channelPostPreviewAttachments;
    this.channelPostPreviewAuthorText = channelPostPreviewAuthorText;
    this.channelPostPreviewAvatarImage = channelPostPreviewAvatarImage;
    this.channelPostPreviewAvatarInitials = channelPostPreviewAvatarInitials;
    this.channelPostPreviewBodyText = channelPostPreviewBodyText;
    this.channelPostPreviewCard = channelPostPreviewCard;
    this.channelPostPreviewReactionsContainer = channelPostPreviewReactionsContainer;
    this.channelPostPreviewTimeText = channelPostPreviewTimeText;
    this.channelPostSourceChannelLinkText = channelPostSourceChannelLinkText;
  }

  /**
   * Returns the root stored at construction rather than looking it up again, so every call gives
   * the same instance.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Same as the three-argument form with no parent and no attaching; the returned root has no
   * parent until the caller adds it somewhere.
   */
  @NonNull
  public static FragmentChannelPostCommentsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null, because addView is called on it.
   */
  @NonNull
  public static FragmentChannelPostCommentsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed so LayoutInflater can build layout params suited to it, but false keeps
    // the inflater from attaching; attaching is done just below so bind always receives the
    // layout's own root rather than the parent.
    View root = inflater.inflate(R.layout.fragment_channel_post_comments, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attach, so if a required view is missing the exception is thrown while
    // the root is already in the parent.
    return bind(root);
  }

  /**
   * Checks views in a fixed order and reports only the first missing one. For example, if
   * channelPostCommentsCountText were absent, id would hold R.id.channelPostCommentsCountText at
   * the break, and the exception message would end in a name of the form
   * package:id/channelPostCommentsCountText.
   */
  @NonNull
  public static FragmentChannelPostCommentsBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing view can be reported by name.
    int id;
    // A break leaves this block and falls through to the throw below; the success path returns
    // from inside the block, so the throw runs only when a lookup found nothing.
    missingId: {
      id = R.id.channelPostCommentsAttachButton;
      // The result is assigned to the declared type, so a view that exists under this id but has
      // another class fails here with ClassCastException rather than producing null.
      MaterialButton channelPostCommentsAttachButton = ViewBindings.findChildViewById(rootView, id);
      if (channelPostCommentsAttachButton == null) {
        break missingId;
      }

      id = R.id.channelPostCommentsAttachments;
      LinearLayout channelPostCommentsAttachments = ViewBindings.findChildViewById(rootView, id);
      if (channelPostCommentsAttachments == null) {
        break missingId;
      }

      id = R.id.channelPostCommentsBackButton;
      ImageButton channelPostCommentsBackButton = ViewBindings.findChildViewById(rootView, id);
      if (channelPostCommentsBackButton == null) {
        break missingId;
      }

      id = R.id.channelPostCommentsComposerActionButtonsScroll;
      ScrollView channelPostCommentsComposerActionButtonsScroll = ViewBindings.findChildViewById(rootView, id);
      if (channelPostCommentsComposerActionButtonsScroll == null) {
        break missingId;
      }

      id = R.id.channelPostCommentsComposerCard;
      MaterialCardView channelPostCommentsComposerCard = ViewBindings.findChildViewById(rootView, id);
      if (channelPostCommentsComposerCard == null) {
        break missingId;
      }

      id = R.id.channelPostCommentsComposerRow;
      LinearLayout channelPostCommentsComposerRow = ViewBindings.findChildViewById(rootView, id);
      if (channelPostCommentsComposerRow == null) {
        break missingId;
      }

      id = R.id.channelPostCommentsCountText;
      TextView channelPostCommentsCountText = ViewBindings.findChildViewById(rootView, id);
      if (channelPostCommentsCountText == null) {
        break missingId;
      }

      id = R.id.channelPostCommentsEmojiPickerButton;
      MaterialButton channelPostCommentsEmojiPickerButton = ViewBindings.findChildViewById(rootView, id);
      if (channelPostCommentsEmojiPickerButton == null) {
        break missingId;
      }

      id = R.id.channelPostCommentsInput;
      TextInputEditText channelPostCommentsInput = ViewBindings.findChildViewById(rootView, id);
      if (channelPostCommentsInput == null) {
        break missingId;
      }

      id = R.id.channelPostCommentsInputLayout;
      TextInputLayout channelPostCommentsInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (channelPostCommentsInputLayout == null) {
        break missingId;
      }

      id = R.id.channelPostCommentsList;
      RecyclerView channelPostCommentsList = ViewBindings.findChildViewById(rootView, id);
      if (channelPostCommentsList == null) {
        break missingId;
      }

      id = R.id.channelPostCommentsLoadMoreButton;
      MaterialButton channelPostCommentsLoadMoreButton = ViewBindings.findChildViewById(rootView, id);
      if (channelPostCommentsLoadMoreButton == null) {
        break missingId;
      }

      id = R.id.channelPostCommentsReplyAuthor;
      TextView channelPostCommentsReplyAuthor = ViewBindings.findChildViewById(rootView, id);
      if (channelPostCommentsReplyAuthor == null) {
        break missingId;
      }

      id = R.id.channelPostCommentsReplyBody;
      TextView channelPostCommentsReplyBody = ViewBindings.findChildViewById(rootView, id);
      if (channelPostCommentsReplyBody == null) {
        break missingId;
      }

      id = R.id.channelPostCommentsReplyClose;
      ImageButton channelPostCommentsReplyClose = ViewBindings.findChildViewById(rootView, id);
      if (channelPostCommentsReplyClose == null) {
        break missingId;
      }

      id = R.id.channelPostCommentsReplyPreview;
      LinearLayout channelPostCommentsReplyPreview = ViewBindings.findChildViewById(rootView, id);
      if (channelPostCommentsReplyPreview == null) {
        break missingId;
      }

      // The root itself is used rather than searched for, so no id is recorded and this step can
      // never take the missing-view path; a root that is not a LinearLayout fails the cast with
      // ClassCastException.
      LinearLayout channelPostCommentsRoot = (LinearLayout) rootView;

      id = R.id.channelPostCommentsScroll;
      NestedScrollView channelPostCommentsScroll = ViewBindings.findChildViewById(rootView, id);
      if (channelPostCommentsScroll == null) {
        break missingId;
      }

      id = R.id.channelPostCommentsSendButton;
      MaterialButton channelPostCommentsSendButton = ViewBindings.findChildViewById(rootView, id);
      if (channelPostCommentsSendButton == null) {
        break missingId;
      }

      id = R.id.channelPostPreviewActionsButton;
      ImageButton channelPostPreviewActionsButton = ViewBindings.findChildViewById(rootView, id);
      if (channelPostPreviewActionsButton == null) {
        break missingId;
      }

      id = R.id.channelPostPreviewAttachments;
      LinearLayout channelPostPreviewAttachments = ViewBindings.findChildViewById(rootView, id);
      if (channelPostPreviewAttachments == null) {
        break missingId;
      }

      id = R.id.channelPostPreviewAuthorText;
      TextView channelPostPreviewAuthorText = ViewBindings.findChildViewById(rootView, id);
      if (channelPostPreviewAuthorText == null) {
        break missingId;
      }

      id = R.id.channelPostPreviewAvatarImage;
      ImageView channelPostPreviewAvatarImage = ViewBindings.findChildViewById(rootView, id);
      if (channelPostPreviewAvatarImage == null) {
        break missingId;
      }

      id = R.id.channelPostPreviewAvatarInitials;
      TextView channelPostPreviewAvatarInitials = ViewBindings.findChildViewById(rootView, id);
      if (channelPostPreviewAvatarInitials == null) {
        break missingId;
      }

      id = R.id.channelPostPreviewBodyText;
      TextView channelPostPreviewBodyText = ViewBindings.findChildViewById(rootView, id);
      if (channelPostPreviewBodyText == null) {
        break missingId;
      }

      id = R.id.channelPostPreviewCard;
      MaterialCardView channelPostPreviewCard = ViewBindings.findChildViewById(rootView, id);
      if (channelPostPreviewCard == null) {
        break missingId;
      }

      id = R.id.channelPostPreviewReactionsContainer;
      LinearLayout channelPostPreviewReactionsContainer = ViewBindings.findChildViewById(rootView, id);
      if (channelPostPreviewReactionsContainer == null) {
        break missingId;
      }

      id = R.id.channelPostPreviewTimeText;
      TextView channelPostPreviewTimeText = ViewBindings.findChildViewById(rootView, id);
      if (channelPostPreviewTimeText == null) {
        break missingId;
      }

      // Last required lookup; reaching the constructor call below means every earlier check
      // passed.
      id = R.id.channelPostSourceChannelLinkText;
      TextView channelPostSourceChannelLinkText = ViewBindings.findChildViewById(rootView, id);
      if (channelPostSourceChannelLinkText == null) {
        break missingId;
      }

      // The root is cast again for the rootView parameter, so the first argument and
      // channelPostCommentsRoot refer to the same view.
      return new FragmentChannelPostCommentsBinding((LinearLayout) rootView,
          channelPostCommentsAttachButton, channelPostCommentsAttachments,
          channelPostCommentsBackButton, channelPostCommentsComposerActionButtonsScroll,
          channelPostCommentsComposerCard, channelPostCommentsComposerRow,
          channelPostCommentsCountText, channelPostCommentsEmojiPickerButton,
          channelPostCommentsInput, channelPostCommentsInputLayout, channelPostCommentsList,
          channelPostCommentsLoadMoreButton, channelPostCommentsReplyAuthor,
          channelPostCommentsReplyBody, channelPostCommentsReplyClose,
          channelPostCommentsReplyPreview, channelPostCommentsRoot, channelPostCommentsScroll,
          channelPostCommentsSendButton, channelPostPreviewActionsButton,
          channelPostPreviewAttachments, channelPostPreviewAuthorText,
          channelPostPreviewAvatarImage, channelPostPreviewAvatarInitials,
          channelPostPreviewBodyText, channelPostPreviewCard, channelPostPreviewReactionsContainer,
          channelPostPreviewTimeText, channelPostSourceChannelLinkText);
    }
    // Reached only by a break, so id still holds the id of the lookup that failed; getResourceName
    // turns it into a readable name, and it throws Resources.NotFoundException if the id is not a
    // known resource.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown because the layout lacks a required view, not because a caller passed null; the
    // message names which id was missing.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

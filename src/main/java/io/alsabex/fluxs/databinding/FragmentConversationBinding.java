/*
 * Wraps one inflated conversation layout and hands callers typed references to its root and 49
 * child views, so none of them has to be looked up by ID again. Control runs from either inflate
 * overload into bind, which finds each required child by resource ID in a fixed order and passes
 * them all to the private constructor. All fields are final and set once, so one instance stays
 * tied to one view tree. A missing child makes bind throw instead of returning an object with
 * empty fields, and the root must be a LinearLayout for the final cast to succeed.
 */
package io.alsabex.fluxs.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import io.alsabex.fluxs.R;

/**
 * Holds views only and has no behaviour of its own. Every public field refers to a view inside the
 * tree returned by getRoot, so the fields stay valid exactly as long as that tree is in use. The
 * class is final and its constructor private, so instances come only from bind, directly or
 * through inflate.
 */
public final class FragmentConversationBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot. It is the same object passed to bind, cast to
   * LinearLayout. Holding the binding keeps this whole tree reachable.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Each public view field below is final and marked non-null. bind keeps that promise by refusing
   * to build an instance when any lookup returns null, so callers can use these fields without
   * null checks.
   */
  @NonNull
  public final MaterialButton attachButton;

  @NonNull
  public final MaterialButton botCommandsButton;

  @NonNull
  public final MaterialButton botCommandsMenuButton;

  @NonNull
  public final MaterialButton callToggleButton;

  @NonNull
  public final TextView channelBadge;

  @NonNull
  public final TextInputEditText channelNewsTitleInput;

  @NonNull
  public final TextInputLayout channelNewsTitleInputLayout;

  @NonNull
  public final ScrollView composerActionButtonsScroll;

  @NonNull
  public final ImageView conversationAvatarImage;

  @NonNull
  public final TextView conversationAvatarInitialsText;

  @NonNull
  public final ImageButton conversationBackButton;

  @NonNull
  public final MaterialCardView conversationHeaderCard;

  @NonNull
  public final TextView conversationPinnedBodyText;

  @NonNull
  public final MaterialCardView conversationPinnedCard;

  @NonNull
  public final LinearLayout conversationPinnedContentRow;

  @NonNull
  public final FrameLayout conversationPinnedPreviewFrame;

  @NonNull
  public final ImageView conversationPinnedPreviewImage;

  @NonNull
  public final TextView conversationPinnedPreviewPlaceholder;

  @NonNull
  public final ProgressBar conversationPinnedPreviewProgress;

  @NonNull
  public final LinearLayout conversationPinnedTextContainer;

  @NonNull
  public final TextView conversationPolicyText;

  @NonNull
  public final TextInputEditText conversationSearchInput;

  @NonNull
  public final TextInputLayout conversationSearchInputLayout;

  @NonNull
  public final LinearLayout conversationSearchPanel;

  @NonNull
  public final LinearLayout conversationSearchResultsContainer;

  @NonNull
  public final TextView conversationSearchStatusText;

  @NonNull
  public final MaterialButton conversationSearchToggleButton;

  @NonNull
  public final ImageView conversationStatusMediaImage;

  @NonNull
  public final TextView conversationStatusText;

  @NonNull
  public final TextView conversationSubtitleText;

  @NonNull
  public final TextView conversationTitleText;

  @NonNull
  public final MaterialButton emojiPickerButton;

  @NonNull
  public final MaterialButton groupSettingsToggleButton;

  @NonNull
  public final MaterialCardView messageComposerCard;

  @NonNull
  public final TextView messageDeleteHintText;

  @NonNull
  public final TextInputEditText messageInput;

  @NonNull
  public final TextInputLayout messageInputLayout;

  /**
   * Declared as a RecyclerView, so callers work with it through RecyclerView's adapter and layout
   * manager API, not through ScrollView methods.
   */
  @NonNull
  public final RecyclerView messageScroll;

  @NonNull
  public final TextView replyComposerAuthorText;

  @NonNull
  public final TextView replyComposerBodyText;

  @NonNull
  public final MaterialCardView replyComposerCard;

  @NonNull
  public final ImageButton replyComposerDismissButton;

  @NonNull
  public final TextView replyComposerTitleText;

  @NonNull
  public final ChipGroup selectedAttachmentsGroup;

  @NonNull
  public final MaterialButton sendButton;

  @NonNull
  public final MaterialCardView uploadingPanel;

  @NonNull
  public final ProgressBar uploadingProgress;

  @NonNull
  public final TextView uploadingSubtitleText;

  @NonNull
  public final TextView uploadingTitleText;

  /**
   * Only bind calls this, with the lookups in the same positional order as the parameters. Many
   * parameters share a type (over a dozen TextViews, several MaterialButtons and
   * MaterialCardViews). Reordering parameters without reordering the call in bind would still
   * compile but would quietly store the wrong view in a field.
   */
  private FragmentConversationBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton attachButton, @NonNull MaterialButton botCommandsButton,
      @NonNull MaterialButton botCommandsMenuButton, @NonNull MaterialButton callToggleButton,
      @NonNull TextView channelBadge, @NonNull TextInputEditText channelNewsTitleInput,
      @NonNull TextInputLayout channelNewsTitleInputLayout,
      @NonNull ScrollView composerActionButtonsScroll, @NonNull ImageView conversationAvatarImage,
      @NonNull TextView conversationAvatarInitialsText,
      @NonNull ImageButton conversationBackButton,
      @NonNull MaterialCardView conversationHeaderCard,
      @NonNull TextView conversationPinnedBodyText,
      @NonNull MaterialCardView conversationPinnedCard,
      @NonNull LinearLayout conversationPinnedContentRow,
      @NonNull FrameLayout conversationPinnedPreviewFrame,
      @NonNull ImageView conversationPinnedPreviewImage,
      @NonNull TextView conversationPinnedPreviewPlaceholder,
      @NonNull ProgressBar conversationPinnedPreviewProgress,
      @NonNull LinearLayout conversationPinnedTextContainer,
      @NonNull TextView conversationPolicyText, @NonNull TextInputEditText conversationSearchInput,
      @NonNull TextInputLayout conversationSearchInputLayout,
      @NonNull LinearLayout conversationSearchPanel,
      @NonNull LinearLayout conversationSearchResultsContainer,
      @NonNull TextView conversationSearchStatusText,
      @NonNull MaterialButton conversationSearchToggleButton,
      @NonNull ImageView conversationStatusMediaImage, @NonNull TextView conversationStatusText,
      @NonNull TextView conversationSubtitleText, @NonNull TextView conversationTitleText,
      @NonNull MaterialButton emojiPickerButton,
      @NonNull MaterialButton groupSettingsToggleButton,
      @NonNull MaterialCardView messageComposerCard, @NonNull TextView messageDeleteHintText,
      @NonNull TextInputEditText messageInput, @NonNull TextInputLayout messageInputLayout,
      @NonNull RecyclerView messageScroll, @NonNull TextView replyComposerAuthorText,
      @NonNull TextView replyComposerBodyText, @NonNull MaterialCardView replyComposerCard,
      @NonNull ImageButton replyComposerDismissButton, @NonNull TextView replyComposerTitleText,
      @NonNull ChipGroup selectedAttachmentsGroup, @NonNull MaterialButton sendButton,
      @NonNull MaterialCardView uploadingPanel, @NonNull ProgressBar uploadingProgress,
      @NonNull TextView uploadingSubtitleText, @NonNull TextView uploadingTitleText) {
    // Plain assignments with no checks. Non-null values are ensured by bind before it calls this,
    // not here.
    this.rootView = rootView;
    this.attachButton = attachButton;
    this.botCommandsButton = botCommandsButton;
    this.botCommandsMenuButton = botCommandsMenuButton;
    this.callToggleButton = callToggleButton;
    this.channelBadge = channelBadge;
    this.channelNewsTitleInput = channelNewsTitleInput;
    this.channelNewsTitleInputLayout = channelNewsTitleInputLayout;
    this.composerActionButtonsScroll = composerActionButtonsScroll;
    this.conversationAvatarImage = conversationAvatarImage;
    this.conversationAvatarInitialsText = conversationAvatarInitialsText;
    this.conversationBackButton = conversationBackButton;
    this.conversationHeaderCard = conversationHeaderCard;
    this.conversationPinnedBodyText = conversationPinnedBodyText;
    this.conversationPinnedCard = conversationPinnedCard;
    this.conversationPinnedContentRow = conversationPinnedContentRow;
    this.conversationPinnedPreviewFrame = conversationPinnedPreviewFrame;
    this.conversationPinnedPreviewImage = conversationPinnedPreviewImage;
    this.conversationPinnedPreviewPlaceholder = conversationPinnedPreviewPlaceholder;
    this.conversationPinnedPreviewProgress = conversationPinnedPreviewProgress;
    this.conversationPinnedTextContainer = conversationPinnedTextContainer;
    this.conversationPolicyText = conversationPolicyText;
    this.conversationSearchInput = conversationSearchInput;
    this.conversationSearchInputLayout = conversationSearchInputLayout;
    this.conversationSearchPanel = conversationSearchPanel;
    this.conversationSearchResultsContainer = conversationSearchResultsContainer;
    this.conversationSearchStatusText = conversationSearchStatusText;
    this.conversationSearchToggleButton = conversationSearchToggleButton;
    this.conversationStatusMediaImage = conversationStatusMediaImage;
    this.conversationStatusText = conversationStatusText;
    this.conversationSubtitleText = conversationSubtitleText;
    this.conversationTitleText = conversationTitleText;
    this.emojiPickerButton = emojiPickerButton;
    this.groupSettingsToggleButton = groupSettingsToggleButton;
    this.messageComposerCard = messageComposerCard;
    this.messageDeleteHintText = messageDeleteHintText;
    this.messageInput = messageInput;
    this.messageInputLayout = messageInputLayout;
    this.messageScroll = messageScroll;
    this.replyComposerAuthorText = replyComposerAuthorText;
    this.replyComposerBodyText = replyComposerBodyText;
    this.replyComposerCard = replyComposerCard;
    this.replyComposerDismissButton = replyComposerDismissButton;
    this.replyComposerTitleText = replyComposerTitleText;
    this.selectedAttachmentsGroup = selectedAttachmentsGroup;
    this.sendButton = sendButton;
    this.uploadingPanel = uploadingPanel;
    this.uploadingProgress = uploadingProgress;
    this.uploadingSubtitleText = uploadingSubtitleText;
    this.uploadingTitleText = uploadingTitleText;
  }

  /**
   * Narrows the View return type required by ViewBinding to LinearLayout, which is safe because
   * the constructor only accepts a LinearLayout root. Callers get the concrete type without
   * casting.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Passes a null parent and false, so the new tree is not attached anywhere. With no parent,
   * LayoutInflater cannot build parent-specific layout params, so the root's layout_* attributes
   * from the XML are not applied until the caller adds the root to a container.
   */
  @NonNull
  public static FragmentConversationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When a parent is given, LayoutInflater uses it to turn the root's layout attributes into
   * matching layout params even if attachToParent is false. Callers that pass true must also pass
   * a non-null parent, because the attach step calls addView on it.
   */
  @NonNull
  public static FragmentConversationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToRoot set to false and attaches manually below. With true,
    // LayoutInflater would return the parent rather than the layout's own root, and bind would
    // then search and cast the wrong view.
    View root = inflater.inflate(R.layout.fragment_conversation, parent, false);
    // The add happens before bind, so if a required child is missing, the root is already in the
    // parent when the exception is thrown.
    if (attachToParent) {
      parent.addView(root);
    }
    // Both inflate paths end here, so the two overloads check missing views in the same way.
    return bind(root);
  }

  /**
   * Can also wrap a tree that was inflated elsewhere, for example by a fragment from this same
   * layout. Returns a fully populated instance or throws; it never returns null. Each call
   * performs 49 searches, so callers usually keep the result instead of binding again.
   */
  @NonNull
  public static FragmentConversationBinding bind(@NonNull View rootView) {
    // Updated before every lookup, so after a break it still holds the ID that failed. That is the
    // only value the error message below needs.
    int id;
    // Labelled block used as a single exit: any failed lookup breaks to the code after the block,
    // while full success returns from inside it. This avoids 49 separate throw statements.
    missingId: {
      // findChildViewById searches the views under rootView, not rootView itself. Its generic
      // return type is inferred from the variable, so a view with this ID but a different class
      // fails with ClassCastException at the assignment rather than by breaking out.
      id = R.id.attachButton;
      MaterialButton attachButton = ViewBindings.findChildViewById(rootView, id);
      if (attachButton == null) {
        break missingId;
      }

      id = R.id.botCommandsButton;
      MaterialButton botCommandsButton = ViewBindings.findChildViewById(rootView, id);
      if (botCommandsButton == null) {
        break missingId;
      }

      id = R.id.botCommandsMenuButton;
      MaterialButton botCommandsMenuButton = ViewBindings.findChildViewById(rootView, id);
      if (botCommandsMenuButton == null) {
        break missingId;
      }

      id = R.id.callToggleButton;
      MaterialButton callToggleButton = ViewBindings.findChildViewById(rootView, id);
      if (callToggleButton == null) {
        break missingId;
      }

      // Every lookup follows the same three steps: record the ID, search, then break on null. A
      // new view added to this class needs all three, plus a field, a constructor parameter and an
      // argument in matching positions.
      id = R.id.channelBadge;
      TextView channelBadge = ViewBindings.findChildViewById(rootView, id);
      if (channelBadge == null) {
        break missingId;
      }

      id = R.id.channelNewsTitleInput;
      TextInputEditText channelNewsTitleInput = ViewBindings.findChildViewById(rootView, id);
      if (channelNewsTitleInput == null) {
        break missingId;
      }

      id = R.id.channelNewsTitleInputLayout;
      TextInputLayout channelNewsTitleInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (channelNewsTitleInputLayout == null) {
        break missingId;
      }

      id = R.id.composerActionButtonsScroll;
      ScrollView composerActionButtonsScroll = ViewBindings.findChildViewById(rootView, id);
      if (composerActionButtonsScroll == null) {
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

      id = R.id.conversationBackButton;
      ImageButton conversationBackButton = ViewBindings.findChildViewById(rootView, id);
      if (conversationBackButton == null) {
        break missingId;
      }

      id = R.id.conversationHeaderCard;
      MaterialCardView conversationHeaderCard = ViewBindings.findChildViewById(rootView, id);
      if (conversationHeaderCard == null) {
        break missingId;
      }

      // The order of lookups fixes which view is reported when several are missing. Only the first
      // failure in this sequence gets named; for example, if both the pinned body text and the
      // send button are absent, only the pinned body text appears in the message.
      id = R.id.conversationPinnedBodyText;
      TextView conversationPinnedBodyText = ViewBindings.findChildViewById(rootView, id);
      if (conversationPinnedBodyText == null) {
        break missingId;
      }

      id = R.id.conversationPinnedCard;
      MaterialCardView conversationPinnedCard = ViewBindings.findChildViewById(rootView, id);
      if (conversationPinnedCard == null) {
        break missingId;
      }

      id = R.id.conversationPinnedContentRow;
      LinearLayout conversationPinnedContentRow = ViewBindings.findChildViewById(rootView, id);
      if (conversationPinnedContentRow == null) {
        break missingId;
      }

      id = R.id.conversationPinnedPreviewFrame;
      FrameLayout conversationPinnedPreviewFrame = ViewBindings.findChildViewById(rootView, id);
      if (conversationPinnedPreviewFrame == null) {
        break missingId;
      }

      id = R.id.conversationPinnedPreviewImage;
      ImageView conversationPinnedPreviewImage = ViewBindings.findChildViewById(rootView, id);
      if (conversationPinnedPreviewImage == null) {
        break missingId;
      }

      id = R.id.conversationPinnedPreviewPlaceholder;
      TextView conversationPinnedPreviewPlaceholder = ViewBindings.findChildViewById(rootView, id);
      if (conversationPinnedPreviewPlaceholder == null) {
        break missingId;
      }

      id = R.id.conversationPinnedPreviewProgress;
      ProgressBar conversationPinnedPreviewProgress = ViewBindings.findChildViewById(rootView, id);
      if (conversationPinnedPreviewProgress == null) {
        break missingId;
      }

      id = R.id.conversationPinnedTextContainer;
      LinearLayout conversationPinnedTextContainer = ViewBindings.findChildViewById(rootView, id);
      if (conversationPinnedTextContainer == null) {
        break missingId;
      }

      id = R.id.conversationPolicyText;
      TextView conversationPolicyText = ViewBindings.findChildViewById(rootView, id);
      if (conversationPolicyText == null) {
        break missingId;
      }

      id = R.id.conversationSearchInput;
      TextInputEditText conversationSearchInput = ViewBindings.findChildViewById(rootView, id);
      if (conversationSearchInput == null) {
        break missingId;
      }

      id = R.id.conversationSearchInputLayout;
      TextInputLayout conversationSearchInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (conversationSearchInputLayout == null) {
        break missingId;
      }

      id = R.id.conversationSearchPanel;
      LinearLayout conversationSearchPanel = ViewBindings.findChildViewById(rootView, id);
      if (conversationSearchPanel == null) {
        break missingId;
      }

      id = R.id.conversationSearchResultsContainer;
      LinearLayout conversationSearchResultsContainer = ViewBindings.findChildViewById(rootView, id);
      if (conversationSearchResultsContainer == null) {
        break missingId;
      }

      id = R.id.conversationSearchStatusText;
      TextView conversationSearchStatusText = ViewBindings.findChildViewById(rootView, id);
      if (conversationSearchStatusText == null) {
        break missingId;
      }

      id = R.id.conversationSearchToggleButton;
      MaterialButton conversationSearchToggleButton = ViewBindings.findChildViewById(rootView, id);
      if (conversationSearchToggleButton == null) {
        break missingId;
      }

      id = R.id.conversationStatusMediaImage;
      ImageView conversationStatusMediaImage = ViewBindings.findChildViewById(rootView, id);
      if (conversationStatusMediaImage == null) {
        break missingId;
      }

      id = R.id.conversationStatusText;
      TextView conversationStatusText = ViewBindings.findChildViewById(rootView, id);
      if (conversationStatusText == null) {
        break missingId;
      }

      id = R.id.conversationSubtitleText;
      TextView conversationSubtitleText = ViewBindings.findChildViewById(rootView, id);
      if (conversationSubtitleText == null) {
        break missingId;
      }

      id = R.id.conversationTitleText;
      TextView conversationTitleText = ViewBindings.findChildViewById(rootView, id);
      if (conversationTitleText == null) {
        break missingId;
      }

      id = R.id.emojiPickerButton;
      MaterialButton emojiPickerButton = ViewBindings.findChildViewById(rootView, id);
      if (emojiPickerButton == null) {
        break missingId;
      }

      id = R.id.groupSettingsToggleButton;
      MaterialButton groupSettingsToggleButton = ViewBindings.findChildViewById(rootView, id);
      if (groupSettingsToggleButton == null) {
        break missingId;
      }

      id = R.id.messageComposerCard;
      MaterialCardView messageComposerCard = ViewBindings.findChildViewById(rootView, id);
      if (messageComposerCard == null) {
        break missingId;
      }

      id = R.id.messageDeleteHintText;
      TextView messageDeleteHintText = ViewBindings.findChildViewById(rootView, id);
      if (messageDeleteHintText == null) {
        break missingId;
      }

      id = R.id.messageInput;
      TextInputEditText messageInput = ViewBindings.findChildViewById(rootView, id);
      if (messageInput == null) {
        break missingId;
      }

      id = R.id.messageInputLayout;
      TextInputLayout messageInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (messageInputLayout == null) {
        break missingId;
      }

      // Looked up as a RecyclerView, matching the field type. A view with this ID that is not a
      // RecyclerView fails the implicit cast here.
      id = R.id.messageScroll;
      RecyclerView messageScroll = ViewBindings.findChildViewById(rootView, id);
      if (messageScroll == null) {
        break missingId;
      }

      id = R.id.replyComposerAuthorText;
      TextView replyComposerAuthorText = ViewBindings.findChildViewById(rootView, id);
      if (replyComposerAuthorText == null) {
        break missingId;
      }

      id = R.id.replyComposerBodyText;
      TextView replyComposerBodyText = ViewBindings.findChildViewById(rootView, id);
      if (replyComposerBodyText == null) {
        break missingId;
      }

      id = R.id.replyComposerCard;
      MaterialCardView replyComposerCard = ViewBindings.findChildViewById(rootView, id);
      if (replyComposerCard == null) {
        break missingId;
      }

      id = R.id.replyComposerDismissButton;
      ImageButton replyComposerDismissButton = ViewBindings.findChildViewById(rootView, id);
      if (replyComposerDismissButton == null) {
        break missingId;
      }

      id = R.id.replyComposerTitleText;
      TextView replyComposerTitleText = ViewBindings.findChildViewById(rootView, id);
      if (replyComposerTitleText == null) {
        break missingId;
      }

      id = R.id.selectedAttachmentsGroup;
      ChipGroup selectedAttachmentsGroup = ViewBindings.findChildViewById(rootView, id);
      if (selectedAttachmentsGroup == null) {
        break missingId;
      }

      id = R.id.sendButton;
      MaterialButton sendButton = ViewBindings.findChildViewById(rootView, id);
      if (sendButton == null) {
        break missingId;
      }

      id = R.id.uploadingPanel;
      MaterialCardView uploadingPanel = ViewBindings.findChildViewById(rootView, id);
      if (uploadingPanel == null) {
        break missingId;
      }

      id = R.id.uploadingProgress;
      ProgressBar uploadingProgress = ViewBindings.findChildViewById(rootView, id);
      if (uploadingProgress == null) {
        break missingId;
      }

      id = R.id.uploadingSubtitleText;
      TextView uploadingSubtitleText = ViewBindings.findChildViewById(rootView, id);
      if (uploadingSubtitleText == null) {
        break missingId;
      }

      // Last of the 49 required lookups. Getting past this check means every field has a non-null
      // value.
      id = R.id.uploadingTitleText;
      TextView uploadingTitleText = ViewBindings.findChildViewById(rootView, id);
      if (uploadingTitleText == null) {
        break missingId;
      }

      // The cast runs only after all lookups succeed. A root that is not a LinearLayout therefore
      // throws ClassCastException, and only when every child view was found.
      return new FragmentConversationBinding((LinearLayout) rootView, attachButton,
          botCommandsButton, botCommandsMenuButton, callToggleButton, channelBadge,
          channelNewsTitleInput, channelNewsTitleInputLayout, composerActionButtonsScroll,
          conversationAvatarImage, conversationAvatarInitialsText, conversationBackButton,
          conversationHeaderCard, conversationPinnedBodyText, conversationPinnedCard,
          conversationPinnedContentRow, conversationPinnedPreviewFrame,
          conversationPinnedPreviewImage, conversationPinnedPreviewPlaceholder,
          conversationPinnedPreviewProgress, conversationPinnedTextContainer,
          conversationPolicyText, conversationSearchInput, conversationSearchInputLayout,
          conversationSearchPanel, conversationSearchResultsContainer,
          conversationSearchStatusText, conversationSearchToggleButton,
          conversationStatusMediaImage, conversationStatusText, conversationSubtitleText,
          conversationTitleText, emojiPickerButton, groupSettingsToggleButton, messageComposerCard,
          messageDeleteHintText, messageInput, messageInputLayout, messageScroll,
          replyComposerAuthorText, replyComposerBodyText, replyComposerCard,
          replyComposerDismissButton, replyComposerTitleText, selectedAttachmentsGroup, sendButton,
          uploadingPanel, uploadingProgress, uploadingSubtitleText, uploadingTitleText);
    }
    // Reached only through a break, with id holding the failed lookup. getResourceName turns it
    // into a readable name in package:type/entry form, such as one ending in id/sendButton. This
    // call itself throws if the ID is not a known resource.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as NullPointerException, so callers catching that type see a missing required view in
    // the same way as a null dereference. The message names the exact resource, which points
    // straight at the layout entry to restore or the lookup to remove.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

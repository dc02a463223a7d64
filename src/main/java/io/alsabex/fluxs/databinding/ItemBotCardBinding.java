/*
 * Holds typed references to the views of the item_bot_card layout, whose root is a
 * MaterialCardView, so callers need no per-view lookups. Either inflate overload creates the
 * layout and hands its root to bind, which can also be called directly on an already inflated
 * view. bind finds fifteen child views by id in a fixed order and passes them, with the root, to
 * the private constructor. A missing child stops the lookups and surfaces as a
 * NullPointerException naming that id, so every public field is non-null once an instance exists.
 * All fields are final, so nothing changes after construction.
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

public final class ItemBotCardBinding implements ViewBinding {
  /**
   * The inflated card that getRoot exposes; it is the same object as botCard.
   */
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final TextView botAccessText;

  @NonNull
  public final ImageView botAvatarImage;

  @NonNull
  public final TextView botAvatarInitialsText;

  /**
   * Not found as a child: bind fills it by casting the root, so it refers to the same card as
   * rootView.
   */
  @NonNull
  public final MaterialCardView botCard;

  @NonNull
  public final TextView botCommandsText;

  @NonNull
  public final MaterialButton botCopyTokenButton;

  @NonNull
  public final MaterialButton botEditButton;

  @NonNull
  public final TextView botFallbackText;

  @NonNull
  public final TextView botMetaText;

  @NonNull
  public final MaterialButton botMethodsButton;

  @NonNull
  public final TextView botNameText;

  @NonNull
  public final MaterialButton botOpenChatButton;

  @NonNull
  public final MaterialButton botRegenerateTokenButton;

  @NonNull
  public final TextView botStatusBadgeText;

  @NonNull
  public final TextView botTokenText;

  @NonNull
  public final TextView botWelcomeText;

  /**
   * Private, so instances come only from bind, which has already checked every argument. The root
   * arrives twice, as rootView and as botCard.
   */
  private ItemBotCardBinding(@NonNull MaterialCardView rootView, @NonNull TextView botAccessText,
      @NonNull ImageView botAvatarImage, @NonNull TextView botAvatarInitialsText,
      @NonNull MaterialCardView botCard, @NonNull TextView botCommandsText,
      @NonNull MaterialButton botCopyTokenButton, @NonNull MaterialButton botEditButton,
      @NonNull TextView botFallbackText, @NonNull TextView botMetaText,
      @NonNull MaterialButton botMethodsButton, @NonNull TextView botNameText,
      @NonNull MaterialButton botOpenChatButton, @NonNull MaterialButton botRegenerateTokenButton,
      @NonNull TextView botStatusBadgeText, @NonNull TextView botTokenText,
      @NonNull TextView botWelcomeText) {
    this.rootView = rootView;
    this.botAccessText = botAccessText;
    this.botAvatarImage = botAvatarImage;
    this.botAvatarInitialsText = botAvatarInitialsText;
    this.botCard = botCard;
    this.botCommandsText = botCommandsText;
    this.botCopyTokenButton = botCopyTokenButton;
    this.botEditButton = botEditButton;
    this.botFallbackText = botFallbackText;
    this.botMetaText = botMetaText;
    this.botMethodsButton = botMethodsButton;
    this.botNameText = botNameText;
    this.botOpenChatButton = botOpenChatButton;
    this.botRegenerateTokenButton = botRegenerateTokenButton;
    this.botStatusBadgeText = botStatusBadgeText;
    this.botTokenText = botTokenText;
    this.botWelcomeText = botWelcomeText;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attachment. With a null parent the inflater builds no
   * LayoutParams from the root's layout attributes, so the container that later receives the view
   * supplies them.
   */
  @NonNull
  public static ItemBotCardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemBotCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false even when attaching, so the parent is used only to build the root's
    // layout params; adding is done by hand on the next lines. If attachToParent is true, parent
    // must be non-null or addView throws.
    View root = inflater.inflate(R.layout.item_bot_card, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding is the same whether or not the root was attached.
    return bind(root);
  }

  @NonNull
  public static ItemBotCardBinding bind(@NonNull View rootView) {
    // Each lookup stores its id first, so a missing view can be named in the exception.
    int id;
    // Each break jumps past the successful return to the error lines below, leaving id set to the
    // view that was not found. For example, if botMetaText is absent, the first seven lookups
    // succeed and id holds R.id.botMetaText.
    missingId: {
      id = R.id.botAccessText;
      // findChildViewById searches beneath the root and infers the target type from the variable.
      // A view with this id but of another class fails with ClassCastException here, not with the
      // missing-view error.
      TextView botAccessText = ViewBindings.findChildViewById(rootView, id);
      if (botAccessText == null) {
        break missingId;
      }

      id = R.id.botAvatarImage;
      ImageView botAvatarImage = ViewBindings.findChildViewById(rootView, id);
      if (botAvatarImage == null) {
        break missingId;
      }

      id = R.id.botAvatarInitialsText;
      TextView botAvatarInitialsText = ViewBindings.findChildViewById(rootView, id);
      if (botAvatarInitialsText == null) {
        break missingId;
      }

      // The card is the root itself, so it is cast rather than searched for. A root that is not a
      // MaterialCardView throws ClassCastException at this point, after the first three lookups.
      MaterialCardView botCard = (MaterialCardView) rootView;

      id = R.id.botCommandsText;
      TextView botCommandsText = ViewBindings.findChildViewById(rootView, id);
      if (botCommandsText == null) {
        break missingId;
      }

      id = R.id.botCopyTokenButton;
      MaterialButton botCopyTokenButton = ViewBindings.findChildViewById(rootView, id);
      if (botCopyTokenButton == null) {
        break missingId;
      }

      id = R.id.botEditButton;
      MaterialButton botEditButton = ViewBindings.findChildViewById(rootView, id);
      if (botEditButton == null) {
        break missingId;
      }

      id = R.id.botFallbackText;
      TextView botFallbackText = ViewBindings.findChildViewById(rootView, id);
      if (botFallbackText == null) {
        break missingId;
      }

      id = R.id.botMetaText;
      TextView botMetaText = ViewBindings.findChildViewById(rootView, id);
      if (botMetaText == null) {
        break missingId;
      }

      id = R.id.botMethodsButton;
      MaterialButton botMethodsButton = ViewBindings.findChildViewById(rootView, id);
      if (botMethodsButton == null) {
        break missingId;
      }

      id = R.id.botNameText;
      TextView botNameText = ViewBindings.findChildViewById(rootView, id);
      if (botNameText == null) {
        break missingId;
      }

      id = R.id.botOpenChatButton;
      MaterialButton botOpenChatButton = ViewBindings.findChildViewById(rootView, id);
      if (botOpenChatButton == null) {
        break missingId;
      }

      id = R.id.botRegenerateTokenButton;
      MaterialButton botRegenerateTokenButton = ViewBindings.findChildViewById(rootView, id);
      if (botRegenerateTokenButton == null) {
        break missingId;
      }

      id = R.id.botStatusBadgeText;
      TextView botStatusBadgeText = ViewBindings.findChildViewById(rootView, id);
      if (botStatusBadgeText == null) {
        break missingId;
      }

      id = R.id.botTokenText;
      TextView botTokenText = ViewBindings.findChildViewById(rootView, id);
      if (botTokenText == null) {
        break missingId;
      }

      id = R.id.botWelcomeText;
      TextView botWelcomeText = ViewBindings.findChildViewById(rootView, id);
      if (botWelcomeText == null) {
        break missingId;
      }

      // Reached only when all fifteen lookups found a view.
      return new ItemBotCardBinding((MaterialCardView) rootView, botAccessText, botAvatarImage,
          botAvatarInitialsText, botCard, botCommandsText, botCopyTokenButton, botEditButton,
          botFallbackText, botMetaText, botMethodsButton, botNameText, botOpenChatButton,
          botRegenerateTokenButton, botStatusBadgeText, botTokenText, botWelcomeText);
    }
    // getResourceName gives the full resource name (package, type and entry), so the message
    // identifies the id. Only the first missing view is reported.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Holds typed references to the views of the dialog_bot_editor layout, whose root is a ScrollView,
 * so callers need no id lookups of their own. Both inflate methods inflate that layout and pass
 * its root to bind. bind finds sixteen views by id, in a fixed order, and hands them to the
 * private constructor. Since only bind builds an instance, and it throws on the first id it cannot
 * find, every field of a returned binding is non-null. The binding keeps references to the views;
 * the views stay in whatever hierarchy they were inflated into.
 */
package io.alsabex.fluxs.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import io.alsabex.fluxs.R;

public final class DialogBotEditorBinding implements ViewBinding {
  /**
   * Private and reached through getRoot; typed as ScrollView because bind casts the root it is
   * given to that type.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialSwitch dialogBotActiveSwitch;

  @NonNull
  public final MaterialButton dialogBotAllowedUsersButton;

  @NonNull
  public final TextView dialogBotAllowedUsersSummaryText;

  @NonNull
  public final MaterialSwitch dialogBotApiSwitch;

  @NonNull
  public final TextInputEditText dialogBotCommandsInput;

  @NonNull
  public final TextInputLayout dialogBotCommandsLayout;

  @NonNull
  public final TextInputEditText dialogBotFallbackInput;

  @NonNull
  public final TextInputLayout dialogBotFallbackLayout;

  @NonNull
  public final MaterialSwitch dialogBotGroupSwitch;

  @NonNull
  public final MaterialSwitch dialogBotLimitAccessSwitch;

  @NonNull
  public final TextInputEditText dialogBotNameInput;

  @NonNull
  public final TextInputLayout dialogBotNameLayout;

  @NonNull
  public final TextInputEditText dialogBotUsernameInput;

  @NonNull
  public final TextInputLayout dialogBotUsernameLayout;

  @NonNull
  public final TextInputEditText dialogBotWelcomeInput;

  @NonNull
  public final TextInputLayout dialogBotWelcomeLayout;

  /**
   * Private, so an instance can only come from bind, which passes a non-null view for every
   * parameter.
   */
  private DialogBotEditorBinding(@NonNull ScrollView rootView,
      @NonNull MaterialSwitch dialogBotActiveSwitch,
      @NonNull MaterialButton dialogBotAllowedUsersButton,
      @NonNull TextView dialogBotAllowedUsersSummaryText,
      @NonNull MaterialSwitch dialogBotApiSwitch,
      @NonNull TextInputEditText dialogBotCommandsInput,
      @NonNull TextInputLayout dialogBotCommandsLayout,
      @NonNull TextInputEditText dialogBotFallbackInput,
      @NonNull TextInputLayout dialogBotFallbackLayout,
      @NonNull MaterialSwitch dialogBotGroupSwitch,
      @NonNull MaterialSwitch dialogBotLimitAccessSwitch,
      @NonNull TextInputEditText dialogBotNameInput,
      @NonNull TextInputLayout dialogBotNameLayout,
      @NonNull TextInputEditText dialogBotUsernameInput,
      @NonNull TextInputLayout dialogBotUsernameLayout,
      @NonNull TextInputEditText dialogBotWelcomeInput,
      @NonNull TextInputLayout dialogBotWelcomeLayout) {
    this.rootView = rootView;
    this.dialogBotActiveSwitch = dialogBotActiveSwitch;
    this.dialogBotAllowedUsersButton = dialogBotAllowedUsersButton;
    this.dialogBotAllowedUsersSummaryText = dialogBotAllowedUsersSummaryText;
    this.dialogBotApiSwitch = dialogBotApiSwitch;
    this.dialogBotCommandsInput = dialogBotCommandsInput;
    this.dialogBotCommandsLayout = dialogBotCommandsLayout;
    this.dialogBotFallbackInput = dialogBotFallbackInput;
    this.dialogBotFallbackLayout = dialogBotFallbackLayout;
    this.dialogBotGroupSwitch = dialogBotGroupSwitch;
    this.dialogBotLimitAccessSwitch = dialogBotLimitAccessSwitch;
    this.dialogBotNameInput = dialogBotNameInput;
    this.dialogBotNameLayout = dialogBotNameLayout;
    this.dialogBotUsernameInput = dialogBotUsernameInput;
    this.dialogBotUsernameLayout = dialogBotUsernameLayout;
    this.dialogBotWelcomeInput = dialogBotWelcomeInput;
    this.dialogBotWelcomeLayout = dialogBotWelcomeLayout;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    // Returns the same view that was passed to bind, not a copy or a new lookup.
    return rootView;
  }

  @NonNull
  public static DialogBotEditorBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent with attachToParent false gives a detached root, and the inflater builds no
    // layout params for it from the root's layout attributes.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogBotEditorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attach set to false and passes parent only so the inflater can build
    // layout params for the root. If the inflater attached the root itself, it would return the
    // parent instead, and bind would search and cast the wrong view.
    View root = inflater.inflate(R.layout.dialog_bot_editor, parent, false);
    // When attachToParent is true, parent must be non-null, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // Whether or not the root was attached, bind receives the layout's own root.
    return bind(root);
  }

  /**
   * Looks up each required view under rootView, in the order of the fields. rootView must be this
   * layout's ScrollView root, or the cast on success throws a ClassCastException.
   */
  @NonNull
  public static DialogBotEditorBinding bind(@NonNull View rootView) {
    // The first missing view breaks out with its id, which is reported below.
    int id;
    // id is assigned before each lookup, so after a break it still holds the id of the view that
    // failed. Lookups after that point never run, so when several views are absent, only the
    // earliest in this order is named.
    missingId: {
      id = R.id.dialogBotActiveSwitch;
      MaterialSwitch dialogBotActiveSwitch = ViewBindings.findChildViewById(rootView, id);
      if (dialogBotActiveSwitch == null) {
        break missingId;
      }

      id = R.id.dialogBotAllowedUsersButton;
      MaterialButton dialogBotAllowedUsersButton = ViewBindings.findChildViewById(rootView, id);
      if (dialogBotAllowedUsersButton == null) {
        break missingId;
      }

      id = R.id.dialogBotAllowedUsersSummaryText;
      TextView dialogBotAllowedUsersSummaryText = ViewBindings.findChildViewById(rootView, id);
      if (dialogBotAllowedUsersSummaryText == null) {
        break missingId;
      }

      id = R.id.dialogBotApiSwitch;
      MaterialSwitch dialogBotApiSwitch = ViewBindings.findChildViewById(rootView, id);
      if (dialogBotApiSwitch == null) {
        break missingId;
      }

      id = R.id.dialogBotCommandsInput;
      TextInputEditText dialogBotCommandsInput = ViewBindings.findChildViewById(rootView, id);
      if (dialogBotCommandsInput == null) {
        break missingId;
      }

      id = R.id.dialogBotCommandsLayout;
      TextInputLayout dialogBotCommandsLayout = ViewBindings.findChildViewById(rootView, id);
      if (dialogBotCommandsLayout == null) {
        break missingId;
      }

      id = R.id.dialogBotFallbackInput;
      TextInputEditText dialogBotFallbackInput = ViewBindings.findChildViewById(rootView, id);
      if (dialogBotFallbackInput == null) {
        break missingId;
      }

      id = R.id.dialogBotFallbackLayout;
      TextInputLayout dialogBotFallbackLayout = ViewBindings.findChildViewById(rootView, id);
      if (dialogBotFallbackLayout == null) {
        break missingId;
      }

      id = R.id.dialogBotGroupSwitch;
      MaterialSwitch dialogBotGroupSwitch = ViewBindings.findChildViewById(rootView, id);
      if (dialogBotGroupSwitch == null) {
        break missingId;
      }

      id = R.id.dialogBotLimitAccessSwitch;
      MaterialSwitch dialogBotLimitAccessSwitch = ViewBindings.findChildViewById(rootView, id);
      if (dialogBotLimitAccessSwitch == null) {
        break missingId;
      }

      id = R.id.dialogBotNameInput;
      TextInputEditText dialogBotNameInput = ViewBindings.findChildViewById(rootView, id);
      if (dialogBotNameInput == null) {
        break missingId;
      }

      id = R.id.dialogBotNameLayout;
      TextInputLayout dialogBotNameLayout = ViewBindings.findChildViewById(rootView, id);
      if (dialogBotNameLayout == null) {
        break missingId;
      }

      id = R.id.dialogBotUsernameInput;
      TextInputEditText dialogBotUsernameInput = ViewBindings.findChildViewById(rootView, id);
      if (dialogBotUsernameInput == null) {
        break missingId;
      }

      id = R.id.dialogBotUsernameLayout;
      TextInputLayout dialogBotUsernameLayout = ViewBindings.findChildViewById(rootView, id);
      if (dialogBotUsernameLayout == null) {
        break missingId;
      }

      id = R.id.dialogBotWelcomeInput;
      TextInputEditText dialogBotWelcomeInput = ViewBindings.findChildViewById(rootView, id);
      if (dialogBotWelcomeInput == null) {
        break missingId;
      }

      id = R.id.dialogBotWelcomeLayout;
      TextInputLayout dialogBotWelcomeLayout = ViewBindings.findChildViewById(rootView, id);
      if (dialogBotWelcomeLayout == null) {
        break missingId;
      }

      // Reached only when all sixteen lookups returned a view.
      return new DialogBotEditorBinding((ScrollView) rootView, dialogBotActiveSwitch,
          dialogBotAllowedUsersButton, dialogBotAllowedUsersSummaryText, dialogBotApiSwitch,
          dialogBotCommandsInput, dialogBotCommandsLayout, dialogBotFallbackInput,
          dialogBotFallbackLayout, dialogBotGroupSwitch, dialogBotLimitAccessSwitch,
          dialogBotNameInput, dialogBotNameLayout, dialogBotUsernameInput, dialogBotUsernameLayout,
          dialogBotWelcomeInput, dialogBotWelcomeLayout);
    }
    // For example, if dialogBotApiSwitch is absent, the first three lookups succeed and the fourth
    // breaks with id = R.id.dialogBotApiSwitch. getResourceName then gives its full name, in
    // package:id/dialogBotApiSwitch form, for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view is reported as a NullPointerException at bind time, not left as a null field
    // for callers to hit later.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Gives typed access to the family screen layout, whose root is a NestedScrollView. Either inflate
 * method builds R.layout.fragment_family and passes the root to bind. bind resolves fourteen
 * descendants by id in a fixed order and then calls the private constructor; the resulting object
 * only holds those references. The three LinearLayout containers, the five buttons, the email
 * field and its layout, the card and the two status texts are all present once a binding exists. A
 * layout missing any of them fails in bind, and the error names the first absent id.
 */
package io.alsabex.fluxs.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import io.alsabex.fluxs.R;

public final class FragmentFamilyBinding implements ViewBinding {
  /**
   * The scroll container at the top of the inflated tree; only getRoot exposes it, already typed
   * as NestedScrollView.
   */
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final MaterialButton familyAddChildButton;

  @NonNull
  public final TextInputEditText familyChildEmailField;

  @NonNull
  public final TextInputLayout familyChildEmailLayout;

  /**
   * The three container fields are declared as LinearLayout, so code that fills them can use that
   * class's API directly; bind enforces the type when it assigns the looked-up view.
   */
  @NonNull
  public final LinearLayout familyChildLinksContainer;

  @NonNull
  public final MaterialButton familyGrantBackgroundPermissionButton;

  @NonNull
  public final MaterialButton familyGrantPermissionsButton;

  @NonNull
  public final ProgressBar familyLoadingIndicator;

  @NonNull
  public final MaterialButton familyOpenLocationSettingsButton;

  @NonNull
  public final LinearLayout familyParentLinksContainer;

  @NonNull
  public final LinearLayout familyPendingInvitesContainer;

  @NonNull
  public final MaterialButton familyRefreshButton;

  @NonNull
  public final MaterialCardView familySharingCard;

  @NonNull
  public final TextView familySharingStatusText;

  @NonNull
  public final TextView familyStatusText;

  /**
   * Private and called only from bind after all fourteen lookups succeed, so no instance can hold
   * a null view; each field is assigned once and never changes.
   */
  private FragmentFamilyBinding(@NonNull NestedScrollView rootView,
      @NonNull MaterialButton familyAddChildButton,
      @NonNull TextInputEditText familyChildEmailField,
      @NonNull TextInputLayout familyChildEmailLayout,
      @NonNull LinearLayout familyChildLinksContainer,
      @NonNull MaterialButton familyGrantBackgroundPermissionButton,
      @NonNull MaterialButton familyGrantPermissionsButton,
      @NonNull ProgressBar familyLoadingIndicator,
      @NonNull MaterialButton familyOpenLocationSettingsButton,
      @NonNull LinearLayout familyParentLinksContainer,
      @NonNull LinearLayout familyPendingInvitesContainer, @NonNull MaterialButton familyRefreshButton,
      @NonNull MaterialCardView familySharingCard, @NonNull TextView familySharingStatusText,
      @NonNull TextView familyStatusText) {
    this.rootView = rootView;
    this.familyAddChildButton = familyAddChildButton;
    this.familyChildEmailField = familyChildEmailField;
    this.familyChildEmailLayout = familyChildEmailLayout;
    this.familyChildLinksContainer = familyChildLinksContainer;
    this.familyGrantBackgroundPermissionButton = familyGrantBackgroundPermissionButton;
    this.familyGrantPermissionsButton = familyGrantPermissionsButton;
    this.familyLoadingIndicator = familyLoadingIndicator;
    this.familyOpenLocationSettingsButton = familyOpenLocationSettingsButton;
    this.familyParentLinksContainer = familyParentLinksContainer;
    this.familyPendingInvitesContainer = familyPendingInvitesContainer;
    this.familyRefreshButton = familyRefreshButton;
    this.familySharingCard = familySharingCard;
    this.familySharingStatusText = familySharingStatusText;
    this.familyStatusText = familyStatusText;
  }

  /**
   * Returns the same NestedScrollView that bind cast from its argument, typed narrower than
   * ViewBinding's View.
   */
  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  /**
   * Same as inflate with a null parent and no attachment: the returned root has no parent until
   * the caller adds it.
   */
  @NonNull
  public static FragmentFamilyBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentFamilyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is never delegated to the inflater, because an attaching inflate returns the
    // parent rather than the layout root, and bind must receive the root.
    View root = inflater.inflate(R.layout.fragment_family, parent, false);
    // This branch dereferences parent, so passing true requires a non-null parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Lookups run in the order below and stop at the first miss. Example: a layout lacking only
   * familyRefreshButton passes ten lookups, breaks on the eleventh with id still
   * R.id.familyRefreshButton, and the last three ids are never checked.
   */
  @NonNull
  public static FragmentFamilyBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.familyAddChildButton;
      // findChildViewById is generic, so the cast to the declared local type happens at this
      // assignment; a view of another class under this id throws ClassCastException instead of
      // reaching the missing-view path.
      MaterialButton familyAddChildButton = ViewBindings.findChildViewById(rootView, id);
      if (familyAddChildButton == null) {
        break missingId;
      }

      id = R.id.familyChildEmailField;
      TextInputEditText familyChildEmailField = ViewBindings.findChildViewById(rootView, id);
      if (familyChildEmailField == null) {
        break missingId;
      }

      id = R.id.familyChildEmailLayout;
      TextInputLayout familyChildEmailLayout = ViewBindings.findChildViewById(rootView, id);
      if (familyChildEmailLayout == null) {
        break missingId;
      }

      id = R.id.familyChildLinksContainer;
      LinearLayout familyChildLinksContainer = ViewBindings.findChildViewById(rootView, id);
      if (familyChildLinksContainer == null) {
        break missingId;
      }

      id = R.id.familyGrantBackgroundPermissionButton;
      MaterialButton familyGrantBackgroundPermissionButton = ViewBindings.findChildViewById(rootView, id);
      if (familyGrantBackgroundPermissionButton == null) {
        break missingId;
      }

      id = R.id.familyGrantPermissionsButton;
      MaterialButton familyGrantPermissionsButton = ViewBindings.findChildViewById(rootView, id);
      if (familyGrantPermissionsButton == null) {
        break missingId;
      }

      id = R.id.familyLoadingIndicator;
      ProgressBar familyLoadingIndicator = ViewBindings.findChildViewById(rootView, id);
      if (familyLoadingIndicator == null) {
        break missingId;
      }

      id = R.id.familyOpenLocationSettingsButton;
      MaterialButton familyOpenLocationSettingsButton = ViewBindings.findChildViewById(rootView, id);
      if (familyOpenLocationSettingsButton == null) {
        break missingId;
      }

      id = R.id.familyParentLinksContainer;
      LinearLayout familyParentLinksContainer = ViewBindings.findChildViewById(rootView, id);
      if (familyParentLinksContainer == null) {
        break missingId;
      }

      id = R.id.familyPendingInvitesContainer;
      LinearLayout familyPendingInvitesContainer = ViewBindings.findChildViewById(rootView, id);
      if (familyPendingInvitesContainer == null) {
        break missingId;
      }

      id = R.id.familyRefreshButton;
      MaterialButton familyRefreshButton = ViewBindings.findChildViewById(rootView, id);
      if (familyRefreshButton == null) {
        break missingId;
      }

      id = R.id.familySharingCard;
      MaterialCardView familySharingCard = ViewBindings.findChildViewById(rootView, id);
      if (familySharingCard == null) {
        break missingId;
      }

      id = R.id.familySharingStatusText;
      TextView familySharingStatusText = ViewBindings.findChildViewById(rootView, id);
      if (familySharingStatusText == null) {
        break missingId;
      }

      id = R.id.familyStatusText;
      TextView familyStatusText = ViewBindings.findChildViewById(rootView, id);
      if (familyStatusText == null) {
        break missingId;
      }

      // Casting the argument assumes the layout's root is a NestedScrollView; another root type
      // throws ClassCastException here even when all fourteen children were found.
      return new FragmentFamilyBinding((NestedScrollView) rootView, familyAddChildButton,
          familyChildEmailField, familyChildEmailLayout, familyChildLinksContainer,
          familyGrantBackgroundPermissionButton, familyGrantPermissionsButton,
          familyLoadingIndicator, familyOpenLocationSettingsButton, familyParentLinksContainer,
          familyPendingInvitesContainer, familyRefreshButton, familySharingCard,
          familySharingStatusText, familyStatusText);
    }
    // Only a break reaches this line; the resource name turns the numeric id into readable
    // package:type/name text for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // Failing here ensures a binding is either complete or never returned.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Gives typed access to the register screen's views once its layout has been inflated or handed
 * over. Either inflate overload builds the view tree from the fragment_register layout and passes
 * the root to bind. bind finds each of 21 required child views by id in a fixed order and stores
 * them, with the NestedScrollView root, in public final fields. If an id is absent, the lookup
 * stops at the first one missing and a NullPointerException names it, so callers get either a
 * fully populated binding or none.
 */
package io.alsabex.fluxs.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import io.alsabex.fluxs.R;

/**
 * Instances come only from bind, which either fills every field or throws, so a built binding
 * never holds a null view reference.
 */
public final class FragmentRegisterBinding implements ViewBinding {
  /**
   * The same object bind received, typed as NestedScrollView because bind casts it before
   * construction.
   */
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final MaterialButton registerBackButton;

  @NonNull
  public final ImageView registerBrandOrbitalImage;

  @NonNull
  public final ImageView registerBrandWordmarkImage;

  @NonNull
  public final TextInputEditText registerCodeField;

  @NonNull
  public final TextInputLayout registerCodeLayout;

  @NonNull
  public final TextView registerCodeTimerText;

  @NonNull
  public final TextInputEditText registerEmailField;

  @NonNull
  public final TextInputLayout registerEmailLayout;

  @NonNull
  public final TextInputEditText registerNameField;

  @NonNull
  public final TextInputLayout registerNameLayout;

  @NonNull
  public final TextInputEditText registerPasswordConfirmField;

  @NonNull
  public final TextInputLayout registerPasswordConfirmLayout;

  @NonNull
  public final TextInputEditText registerPasswordField;

  @NonNull
  public final TextInputLayout registerPasswordLayout;

  @NonNull
  public final TextInputEditText registerPhoneField;

  @NonNull
  public final TextInputLayout registerPhoneLayout;

  @NonNull
  public final MaterialButton registerResendCodeButton;

  @NonNull
  public final TextView registerStatusText;

  @NonNull
  public final MaterialButton registerSubmitButton;

  @NonNull
  public final TextInputEditText registerUsernameField;

  @NonNull
  public final TextInputLayout registerUsernameLayout;

  /**
   * Takes the root plus each child in the same order as the fields; bind is the only caller here
   * and has already checked every argument against null.
   */
  private FragmentRegisterBinding(@NonNull NestedScrollView rootView,
      @NonNull MaterialButton registerBackButton,
      @NonNull ImageView registerBrandOrbitalImage, @NonNull ImageView registerBrandWordmarkImage,
      @NonNull TextInputEditText registerCodeField, @NonNull TextInputLayout registerCodeLayout,
      @NonNull TextView registerCodeTimerText, @NonNull TextInputEditText registerEmailField,
      @NonNull TextInputLayout registerEmailLayout, @NonNull TextInputEditText registerNameField,
      @NonNull TextInputLayout registerNameLayout,
      @NonNull TextInputEditText registerPasswordConfirmField,
      @NonNull TextInputLayout registerPasswordConfirmLayout,
      @NonNull TextInputEditText registerPasswordField,
      @NonNull TextInputLayout registerPasswordLayout,
      @NonNull TextInputEditText registerPhoneField, @NonNull TextInputLayout registerPhoneLayout,
      @NonNull MaterialButton registerResendCodeButton, @NonNull TextView registerStatusText,
      @NonNull MaterialButton registerSubmitButton, @NonNull TextInputEditText registerUsernameField,
      @NonNull TextInputLayout registerUsernameLayout) {
    this.rootView = rootView;
    this.registerBackButton = registerBackButton;
    this.registerBrandOrbitalImage = registerBrandOrbitalImage;
    this.registerBrandWordmarkImage = registerBrandWordmarkImage;
    this.registerCodeField = registerCodeField;
    this.registerCodeLayout = registerCodeLayout;
    this.registerCodeTimerText = registerCodeTimerText;
    this.registerEmailField = registerEmailField;
    this.registerEmailLayout = registerEmailLayout;
    this.registerNameField = registerNameField;
    this.registerNameLayout = registerNameLayout;
    this.registerPasswordConfirmField = registerPasswordConfirmField;
    this.registerPasswordConfirmLayout = registerPasswordConfirmLayout;
    this.registerPasswordField = registerPasswordField;
    this.registerPasswordLayout = registerPasswordLayout;
    this.registerPhoneField = registerPhoneField;
    this.registerPhoneLayout = registerPhoneLayout;
    this.registerResendCodeButton = registerResendCodeButton;
    this.registerStatusText = registerStatusText;
    this.registerSubmitButton = registerSubmitButton;
    this.registerUsernameField = registerUsernameField;
    this.registerUsernameLayout = registerUsernameLayout;
  }

  /**
   * Returns the stored root without any lookup, so repeated calls yield the same instance.
   */
  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  /**
   * With a null parent the inflater has no parent to build layout params from, so the root's
   * layout_ attributes from the XML are not applied, and the result is attached nowhere.
   */
  @NonNull
  public static FragmentRegisterBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentRegisterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, even when attachToParent is true, so inflate returns the
    // layout root rather than the parent; a non-null parent still supplies the root's layout
    // params.
    View root = inflater.inflate(R.layout.fragment_register, parent, false);
    // Attaching is done by hand after inflation, so parent must be non-null on this path or
    // addView throws a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attach, so a missing view fails only after the root has already been
    // added to parent.
    return bind(root);
  }

  /**
   * Also usable directly on a view inflated elsewhere, provided it is a NestedScrollView
   * containing all 21 ids.
   */
  @NonNull
  public static FragmentRegisterBinding bind(@NonNull View rootView) {
    // Looks up every required child view; the first missing id breaks out and is reported.
    int id;
    // The labeled block gives a single failure exit: each null check leaves with break, which
    // skips the return, while id still holds the value just looked up.
    missingId: {
      // id is set before each lookup so the message after the block can name this exact view. For
      // example, if registerCodeField is absent, the block is left with id equal to
      // R.id.registerCodeField, and the lookups after it never run.
      id = R.id.registerBackButton;
      // findChildViewById searches rootView's descendants; its generic result is cast to the local
      // type, so a view with this id but another class raises ClassCastException instead of the
      // missing-id message.
      MaterialButton registerBackButton = ViewBindings.findChildViewById(rootView, id);
      if (registerBackButton == null) {
        break missingId;
      }

      id = R.id.registerBrandOrbitalImage;
      ImageView registerBrandOrbitalImage = ViewBindings.findChildViewById(rootView, id);
      if (registerBrandOrbitalImage == null) {
        break missingId;
      }

      id = R.id.registerBrandWordmarkImage;
      ImageView registerBrandWordmarkImage = ViewBindings.findChildViewById(rootView, id);
      if (registerBrandWordmarkImage == null) {
        break missingId;
      }

      id = R.id.registerCodeField;
      TextInputEditText registerCodeField = ViewBindings.findChildViewById(rootView, id);
      if (registerCodeField == null) {
        break missingId;
      }

      id = R.id.registerCodeLayout;
      TextInputLayout registerCodeLayout = ViewBindings.findChildViewById(rootView, id);
      if (registerCodeLayout == null) {
        break missingId;
      }

      id = R.id.registerCodeTimerText;
      TextView registerCodeTimerText = ViewBindings.findChildViewById(rootView, id);
      if (registerCodeTimerText == null) {
        break missingId;
      }

      id = R.id.registerEmailField;
      TextInputEditText registerEmailField = ViewBindings.findChildViewById(rootView, id);
      if (registerEmailField == null) {
        break missingId;
      }

      id = R.id.registerEmailLayout;
      TextInputLayout registerEmailLayout = ViewBindings.findChildViewById(rootView, id);
      if (registerEmailLayout == null) {
        break missingId;
      }

      id = R.id.registerNameField;
      TextInputEditText registerNameField = ViewBindings.findChildViewById(rootView, id);
      if (registerNameField == null) {
        break missingId;
      }

      id = R.id.registerNameLayout;
      TextInputLayout registerNameLayout = ViewBindings.findChildViewById(rootView, id);
      if (registerNameLayout == null) {
        break missingId;
      }

      id = R.id.registerPasswordConfirmField;
      TextInputEditText registerPasswordConfirmField = ViewBindings.findChildViewById(rootView, id);
      if (registerPasswordConfirmField == null) {
        break missingId;
      }

      id = R.id.registerPasswordConfirmLayout;
      TextInputLayout registerPasswordConfirmLayout = ViewBindings.findChildViewById(rootView, id);
      if (registerPasswordConfirmLayout == null) {
        break missingId;
      }

      id = R.id.registerPasswordField;
      TextInputEditText registerPasswordField = ViewBindings.findChildViewById(rootView, id);
      if (registerPasswordField == null) {
        break missingId;
      }

      id = R.id.registerPasswordLayout;
      TextInputLayout registerPasswordLayout = ViewBindings.findChildViewById(rootView, id);
      if (registerPasswordLayout == null) {
        break missingId;
      }

      id = R.id.registerPhoneField;
      TextInputEditText registerPhoneField = ViewBindings.findChildViewById(rootView, id);
      if (registerPhoneField == null) {
        break missingId;
      }

      id = R.id.registerPhoneLayout;
      TextInputLayout registerPhoneLayout = ViewBindings.findChildViewById(rootView, id);
      if (registerPhoneLayout == null) {
        break missingId;
      }

      id = R.id.registerResendCodeButton;
      MaterialButton registerResendCodeButton = ViewBindings.findChildViewById(rootView, id);
      if (registerResendCodeButton == null) {
        break missingId;
      }

      id = R.id.registerStatusText;
      TextView registerStatusText = ViewBindings.findChildViewById(rootView, id);
      if (registerStatusText == null) {
        break missingId;
      }

      id = R.id.registerSubmitButton;
      MaterialButton registerSubmitButton = ViewBindings.findChildViewById(rootView, id);
      if (registerSubmitButton == null) {
        break missingId;
      }

      id = R.id.registerUsernameField;
      TextInputEditText registerUsernameField = ViewBindings.findChildViewById(rootView, id);
      if (registerUsernameField == null) {
        break missingId;
      }

      // This is the last of the 21 checks; only when it passes does control reach the constructor
      // call below.
      id = R.id.registerUsernameLayout;
      TextInputLayout registerUsernameLayout = ViewBindings.findChildViewById(rootView, id);
      if (registerUsernameLayout == null) {
        break missingId;
      }

      // The root is cast only after every child has been found, so a root of another type throws
      // ClassCastException here rather than at the start.
      return new FragmentRegisterBinding((NestedScrollView) rootView, registerBackButton,
          registerBrandOrbitalImage, registerBrandWordmarkImage, registerCodeField,
          registerCodeLayout, registerCodeTimerText, registerEmailField, registerEmailLayout,
          registerNameField, registerNameLayout, registerPasswordConfirmField,
          registerPasswordConfirmLayout, registerPasswordField, registerPasswordLayout,
          registerPhoneField, registerPhoneLayout, registerResendCodeButton, registerStatusText,
          registerSubmitButton, registerUsernameField, registerUsernameLayout);
    }
    // getResourceName gives the full name, e.g. "io.alsabex.fluxs:id/registerCodeField",
    // which makes the failing layout easy to find.
    String missingId = rootView.getResources().getResourceName(id);
    // Reached only through a break; if several views are absent, only the first in lookup order is
    // named, and later ones surface on subsequent calls.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

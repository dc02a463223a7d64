/*
 * Binds the fragment_profile layout, whose root must be a NestedScrollView, and holds a reference
 * to each of its 25 named child views. Both inflate overloads inflate the layout without attaching
 * it, optionally add it to a parent by hand, and then pass the new root to bind. bind looks up
 * every view by id in a fixed order and builds the binding only if all of them are found. If any
 * one is missing it throws before any binding exists, so callers either get every field filled or
 * get nothing. Nothing here is changed after construction, and the binding keeps no state beyond
 * these view references.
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
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import io.alsabex.fluxs.R;

public final class FragmentProfileBinding implements ViewBinding {
    /**
     * Root of the inflated tree, kept private and exposed through getRoot; bind casts the view it
     * is given to NestedScrollView when it stores it here.
     */
    @NonNull
    private final NestedScrollView rootView;

    /**
     * Each public view field is final and is set once by the private constructor, which only bind
     * calls after all 25 lookups succeed, so a caller holding a binding never sees a null view
     * here.
     */
    @NonNull
    public final MaterialCardView profileAccountSwitcherCard;

    @NonNull
    public final TextView profileActiveAccountText;

    @NonNull
    public final MaterialButton profileAddAccountButton;

    @NonNull
    public final MaterialButton profileAvatarButton;

    @NonNull
    public final ImageView profileAvatarImage;

    @NonNull
    public final TextView profileAvatarInitialsText;

    @NonNull
    public final TextInputEditText profileCurrentPasswordField;

    @NonNull
    public final TextInputLayout profileCurrentPasswordLayout;

    @NonNull
    public final TextView profileEmailText;

    @NonNull
    public final TextInputEditText profileNameField;

    @NonNull
    public final TextInputLayout profileNameLayout;

    @NonNull
    public final TextInputEditText profileNewPasswordConfirmField;

    @NonNull
    public final TextInputLayout profileNewPasswordConfirmLayout;

    @NonNull
    public final TextInputEditText profileNewPasswordField;

    @NonNull
    public final TextInputLayout profileNewPasswordLayout;

    @NonNull
    public final MaterialButton profilePasswordButton;

    @NonNull
    public final TextInputEditText profilePhoneField;

    @NonNull
    public final TextInputLayout profilePhoneLayout;

    @NonNull
    public final MaterialButton profileSaveButton;

    @NonNull
    public final TextView profileStatusLabelText;

    @NonNull
    public final ImageView profileStatusMediaImage;

    @NonNull
    public final TextView profileStatusText;

    @NonNull
    public final MaterialButton profileSwitchAccountButton;

    @NonNull
    public final TextInputEditText profileUsernameField;

    @NonNull
    public final TextInputLayout profileUsernameLayout;

    /**
     * Private, so bind is the only way to build an instance; the arguments follow the field
     * declaration order, and swapping two of the same type (for example two MaterialButton values)
     * would compile but wire the wrong views.
     */
    private FragmentProfileBinding(@NonNull NestedScrollView rootView,
            @NonNull MaterialCardView profileAccountSwitcherCard,
            @NonNull TextView profileActiveAccountText,
            @NonNull MaterialButton profileAddAccountButton,
            @NonNull MaterialButton profileAvatarButton, @NonNull ImageView profileAvatarImage,
            @NonNull TextView profileAvatarInitialsText,
            @NonNull TextInputEditText profileCurrentPasswordField,
            @NonNull TextInputLayout profileCurrentPasswordLayout,
            @NonNull TextView profileEmailText, @NonNull TextInputEditText profileNameField,
            @NonNull TextInputLayout profileNameLayout,
            @NonNull TextInputEditText profileNewPasswordConfirmField,
            @NonNull TextInputLayout profileNewPasswordConfirmLayout,
            @NonNull TextInputEditText profileNewPasswordField,
            @NonNull TextInputLayout profileNewPasswordLayout,
            @NonNull MaterialButton profilePasswordButton,
            @NonNull TextInputEditText profilePhoneField,
            @NonNull TextInputLayout profilePhoneLayout, @NonNull MaterialButton profileSaveButton,
            @NonNull TextView profileStatusLabelText,
            @NonNull ImageView profileStatusMediaImage, @NonNull TextView profileStatusText,
            @NonNull MaterialButton profileSwitchAccountButton,
            @NonNull TextInputEditText profileUsernameField,
            @NonNull TextInputLayout profileUsernameLayout) {
        this.rootView = rootView;
        this.profileAccountSwitcherCard = profileAccountSwitcherCard;
        this.profileActiveAccountText = profileActiveAccountText;
        this.profileAddAccountButton = profileAddAccountButton;
        this.profileAvatarButton = profileAvatarButton;
        this.profileAvatarImage = profileAvatarImage;
        this.profileAvatarInitialsText = profileAvatarInitialsText;
        this.profileCurrentPasswordField = profileCurrentPasswordField;
        this.profileCurrentPasswordLayout = profileCurrentPasswordLayout;
        this.profileEmailText = profileEmailText;
        this.profileNameField = profileNameField;
        this.profileNameLayout = profileNameLayout;
        this.profileNewPasswordConfirmField = profileNewPasswordConfirmField;
        this.profileNewPasswordConfirmLayout = profileNewPasswordConfirmLayout;
        this.profileNewPasswordField = profileNewPasswordField;
        this.profileNewPasswordLayout = profileNewPasswordLayout;
        this.profilePasswordButton = profilePasswordButton;
        this.profilePhoneField = profilePhoneField;
        this.profilePhoneLayout = profilePhoneLayout;
        this.profileSaveButton = profileSaveButton;
        this.profileStatusLabelText = profileStatusLabelText;
        this.profileStatusMediaImage = profileStatusMediaImage;
        this.profileStatusText = profileStatusText;
        this.profileSwitchAccountButton = profileSwitchAccountButton;
        this.profileUsernameField = profileUsernameField;
        this.profileUsernameLayout = profileUsernameLayout;
    }

    /**
     * Returns the same rootView instance on every call; it is what a fragment would hand back as
     * its content view.
     */
    @Override
    @NonNull
    public NestedScrollView getRoot() {
        return rootView;
    }

    /**
     * Shortcut for inflating with no parent and no attachment, so the layout root gets no layout
     * params from a parent.
     */
    @NonNull
    public static FragmentProfileBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * When attachToParent is true, parent must be non-null, because it is used directly in
     * parent.addView.
     */
    @NonNull
    public static FragmentProfileBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing false here keeps the return value as the layout's own root; with true,
        // LayoutInflater returns the parent instead, and bind would then search and cast the wrong
        // view. The parent is still used to build layout params for the root.
        View root = inflater.inflate(R.layout.fragment_profile, parent, false);
        // Attaching by hand after inflation gives the same end result as letting the inflater
        // attach, while root still refers to the layout root.
        if (attachToParent) {
            parent.addView(root);
        }
        // The root goes through the same lookups as any external bind call, so a missing view
        // fails here too, after the root may already have been added to parent.
        return bind(root);
    }

    /**
     * Builds a binding from an already inflated tree. rootView must be a NestedScrollView and must
     * contain all 25 ids, or an exception is thrown.
     */
    @NonNull
    public static FragmentProfileBinding bind(@NonNull View rootView) {
        // Leaves the block with id set to the first view that could not be found.
        int id;
        // The labeled block works as a single exit for every failed lookup: each break skips the
        // return and falls through to the exception, with id still holding the id that failed.
        missingId: {
            // id is assigned before each lookup so that, on failure, the exception names that
            // exact view. The lookups run in field order, so only the first missing view is
            // reported. For example, if both profileNameField and profileSaveButton are absent,
            // the message names profileNameField.
            id = R.id.profileAccountSwitcherCard;
            // The lookup searches under rootView by id and returns null when nothing matches. The
            // result is assigned to the declared type without a check, so a view with the right id
            // but the wrong class fails with a ClassCastException rather than a null.
            MaterialCardView profileAccountSwitcherCard = ViewBindings.findChildViewById(rootView, id);
            if (profileAccountSwitcherCard == null) {
                break missingId;
            }

            id = R.id.profileActiveAccountText;
            TextView profileActiveAccountText = ViewBindings.findChildViewById(rootView, id);
            if (profileActiveAccountText == null) {
                break missingId;
            }

            id = R.id.profileAddAccountButton;
            MaterialButton profileAddAccountButton = ViewBindings.findChildViewById(rootView, id);
            if (profileAddAccountButton == null) {
                break missingId;
            }

            id = R.id.profileAvatarButton;
            MaterialButton profileAvatarButton = ViewBindings.findChildViewById(rootView, id);
            if (profileAvatarButton == null) {
                break missingId;
            }

            id = R.id.profileAvatarImage;
            ImageView profileAvatarImage = ViewBindings.findChildViewById(rootView, id);
            if (profileAvatarImage == null) {
                break missingId;
            }

            id = R.id.profileAvatarInitialsText;
            TextView profileAvatarInitialsText = ViewBindings.findChildViewById(rootView, id);
            if (profileAvatarInitialsText == null) {
                break missingId;
            }

            // Each input is looked up twice, once as the text field and once as its
            // TextInputLayout under a separate id, and both are required; removing either one from
            // the layout makes bind throw.
            id = R.id.profileCurrentPasswordField;
            TextInputEditText profileCurrentPasswordField = ViewBindings.findChildViewById(rootView, id);
            if (profileCurrentPasswordField == null) {
                break missingId;
            }

            id = R.id.profileCurrentPasswordLayout;
            TextInputLayout profileCurrentPasswordLayout = ViewBindings.findChildViewById(rootView, id);
            if (profileCurrentPasswordLayout == null) {
                break missingId;
            }

            id = R.id.profileEmailText;
            TextView profileEmailText = ViewBindings.findChildViewById(rootView, id);
            if (profileEmailText == null) {
                break missingId;
            }

            id = R.id.profileNameField;
            TextInputEditText profileNameField = ViewBindings.findChildViewById(rootView, id);
            if (profileNameField == null) {
                break missingId;
            }

            id = R.id.profileNameLayout;
            TextInputLayout profileNameLayout = ViewBindings.findChildViewById(rootView, id);
            if (profileNameLayout == null) {
                break missingId;
            }

            id = R.id.profileNewPasswordConfirmField;
            TextInputEditText profileNewPasswordConfirmField = ViewBindings.findChildViewById(rootView, id);
            if (profileNewPasswordConfirmField == null) {
                break missingId;
            }

            id = R.id.profileNewPasswordConfirmLayout;
            TextInputLayout profileNewPasswordConfirmLayout = ViewBindings.findChildViewById(rootView, id);
            if (profileNewPasswordConfirmLayout == null) {
                break missingId;
            }

            id = R.id.profileNewPasswordField;
            TextInputEditText profileNewPasswordField = ViewBindings.findChildViewById(rootView, id);
            if (profileNewPasswordField == null) {
                break missingId;
            }

            id = R.id.profileNewPasswordLayout;
            TextInputLayout profileNewPasswordLayout = ViewBindings.findChildViewById(rootView, id);
            if (profileNewPasswordLayout == null) {
                break missingId;
            }

            id = R.id.profilePasswordButton;
            MaterialButton profilePasswordButton = ViewBindings.findChildViewById(rootView, id);
            if (profilePasswordButton == null) {
                break missingId;
            }

            id = R.id.profilePhoneField;
            TextInputEditText profilePhoneField = ViewBindings.findChildViewById(rootView, id);
            if (profilePhoneField == null) {
                break missingId;
            }

            id = R.id.profilePhoneLayout;
            TextInputLayout profilePhoneLayout = ViewBindings.findChildViewById(rootView, id);
            if (profilePhoneLayout == null) {
                break missingId;
            }

            id = R.id.profileSaveButton;
            MaterialButton profileSaveButton = ViewBindings.findChildViewById(rootView, id);
            if (profileSaveButton == null) {
                break missingId;
            }

            id = R.id.profileStatusLabelText;
            TextView profileStatusLabelText = ViewBindings.findChildViewById(rootView, id);
            if (profileStatusLabelText == null) {
                break missingId;
            }

            id = R.id.profileStatusMediaImage;
            ImageView profileStatusMediaImage = ViewBindings.findChildViewById(rootView, id);
            if (profileStatusMediaImage == null) {
                break missingId;
            }

            id = R.id.profileStatusText;
            TextView profileStatusText = ViewBindings.findChildViewById(rootView, id);
            if (profileStatusText == null) {
                break missingId;
            }

            id = R.id.profileSwitchAccountButton;
            MaterialButton profileSwitchAccountButton = ViewBindings.findChildViewById(rootView, id);
            if (profileSwitchAccountButton == null) {
                break missingId;
            }

            id = R.id.profileUsernameField;
            TextInputEditText profileUsernameField = ViewBindings.findChildViewById(rootView, id);
            if (profileUsernameField == null) {
                break missingId;
            }

            // This is the last lookup, so passing this check means all 25 views were found and the
            // constructor below receives no nulls.
            id = R.id.profileUsernameLayout;
            TextInputLayout profileUsernameLayout = ViewBindings.findChildViewById(rootView, id);
            if (profileUsernameLayout == null) {
                break missingId;
            }

            // The cast throws ClassCastException if the layout root is any type other than
            // NestedScrollView, even when every child view is present.
            return new FragmentProfileBinding((NestedScrollView) rootView, profileAccountSwitcherCard,
                    profileActiveAccountText, profileAddAccountButton, profileAvatarButton,
                    profileAvatarImage, profileAvatarInitialsText, profileCurrentPasswordField,
                    profileCurrentPasswordLayout, profileEmailText, profileNameField,
                    profileNameLayout, profileNewPasswordConfirmField,
                    profileNewPasswordConfirmLayout, profileNewPasswordField, profileNewPasswordLayout,
                    profilePasswordButton, profilePhoneField, profilePhoneLayout, profileSaveButton,
                    profileStatusLabelText, profileStatusMediaImage, profileStatusText,
                    profileSwitchAccountButton, profileUsernameField, profileUsernameLayout);
        }
        // Only reached through a break. getResourceName turns the numeric id into a readable
        // package:type/entry name, such as io.alsabex.fluxs:id/profilePhoneLayout, so the message
        // shows the id used in the layout rather than a number.
        String missingId = rootView.getResources().getResourceName(id);
        // A NullPointerException is thrown instead of returning null, which keeps the method's
        // @NonNull return contract.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}

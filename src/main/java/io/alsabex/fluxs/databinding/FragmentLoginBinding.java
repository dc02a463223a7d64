/*
 * Holds typed references to the views of the fragment_login layout: two images, two text input
 * layouts, two edit fields, a status text and four buttons. inflate inflates the layout without
 * attaching it, optionally adds it to a parent, and passes the root to bind. bind looks up each
 * child by id and throws on the first one it cannot find. Otherwise it builds an immutable binding
 * around a NestedScrollView root.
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

public final class FragmentLoginBinding implements ViewBinding {
    @NonNull
    private final NestedScrollView rootView;

    @NonNull
    public final ImageView loginBrandOrbitalImage;

    @NonNull
    public final ImageView loginBrandWordmarkImage;

    /**
     * loginField and loginFieldLayout are looked up independently, and the same holds for the
     * password pair. bind only requires each id to exist and does not check that a field sits
     * inside its layout.
     */
    @NonNull
    public final TextInputEditText loginField;

    @NonNull
    public final TextInputLayout loginFieldLayout;

    @NonNull
    public final TextView loginStatusText;

    @NonNull
    public final TextInputEditText passwordField;

    @NonNull
    public final TextInputLayout passwordFieldLayout;

    @NonNull
    public final MaterialButton registerButton;

    @NonNull
    public final MaterialButton signInButton;

    @NonNull
    public final MaterialButton vkLoginButton;

    @NonNull
    public final MaterialButton yandexLoginButton;

    /**
     * Reachable only from bind, so every argument has already been found non-null.
     */
    private FragmentLoginBinding(
        @NonNull NestedScrollView rootView,
        @NonNull ImageView loginBrandOrbitalImage,
        @NonNull ImageView loginBrandWordmarkImage,
        @NonNull TextInputEditText loginField,
        @NonNull TextInputLayout loginFieldLayout,
        @NonNull TextView loginStatusText,
        @NonNull TextInputEditText passwordField,
        @NonNull TextInputLayout passwordFieldLayout,
        @NonNull MaterialButton registerButton,
        @NonNull MaterialButton signInButton,
        @NonNull MaterialButton vkLoginButton,
        @NonNull MaterialButton yandexLoginButton
    ) {
        this.rootView = rootView;
        this.loginBrandOrbitalImage = loginBrandOrbitalImage;
        this.loginBrandWordmarkImage = loginBrandWordmarkImage;
        this.loginField = loginField;
        this.loginFieldLayout = loginFieldLayout;
        this.loginStatusText = loginStatusText;
        this.passwordField = passwordField;
        this.passwordFieldLayout = passwordFieldLayout;
        this.registerButton = registerButton;
        this.signInButton = signInButton;
        this.vkLoginButton = vkLoginButton;
        this.yandexLoginButton = yandexLoginButton;
    }

    @Override
    @NonNull
    public NestedScrollView getRoot() {
        // Returns the same root instance that was passed to bind.
        return rootView;
    }

    @NonNull
    public static FragmentLoginBinding inflate(@NonNull LayoutInflater inflater) {
        // No parent is supplied, so the root gets no container layout params and is left detached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentLoginBinding inflate(
        @NonNull LayoutInflater inflater,
        @Nullable ViewGroup parent,
        boolean attachToParent
    ) {
        // Attach stays false so the returned view is the layout's root, not parent, and that root
        // is what bind receives. A true attachToParent with a null parent fails at addView.
        View root = inflater.inflate(R.layout.fragment_login, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * rootView must be a NestedScrollView with all required ids present below it. Otherwise a
     * ClassCastException results, or a NullPointerException naming the first missing id.
     */
    @NonNull
    public static FragmentLoginBinding bind(@NonNull View rootView) {
        // Each lookup records its id so the first missing view can be reported.
        int id;
        // Any break skips the return and falls through to the error path, with id holding the
        // lookup that failed.
        missingId: {
            // Checks follow the alphabetical order of the field names. If both loginField and
            // signInButton are absent, the message reports loginField, because it is checked
            // first.
            id = R.id.loginBrandOrbitalImage;
            ImageView loginBrandOrbitalImage = ViewBindings.findChildViewById(rootView, id);
            if (loginBrandOrbitalImage == null) {
                break missingId;
            }

            id = R.id.loginBrandWordmarkImage;
            ImageView loginBrandWordmarkImage = ViewBindings.findChildViewById(rootView, id);
            if (loginBrandWordmarkImage == null) {
                break missingId;
            }

            id = R.id.loginField;
            TextInputEditText loginField = ViewBindings.findChildViewById(rootView, id);
            if (loginField == null) {
                break missingId;
            }

            id = R.id.loginFieldLayout;
            TextInputLayout loginFieldLayout = ViewBindings.findChildViewById(rootView, id);
            if (loginFieldLayout == null) {
                break missingId;
            }

            id = R.id.loginStatusText;
            TextView loginStatusText = ViewBindings.findChildViewById(rootView, id);
            if (loginStatusText == null) {
                break missingId;
            }

            id = R.id.passwordField;
            TextInputEditText passwordField = ViewBindings.findChildViewById(rootView, id);
            if (passwordField == null) {
                break missingId;
            }

            id = R.id.passwordFieldLayout;
            TextInputLayout passwordFieldLayout = ViewBindings.findChildViewById(rootView, id);
            if (passwordFieldLayout == null) {
                break missingId;
            }

            id = R.id.registerButton;
            MaterialButton registerButton = ViewBindings.findChildViewById(rootView, id);
            if (registerButton == null) {
                break missingId;
            }

            id = R.id.signInButton;
            MaterialButton signInButton = ViewBindings.findChildViewById(rootView, id);
            if (signInButton == null) {
                break missingId;
            }

            id = R.id.vkLoginButton;
            MaterialButton vkLoginButton = ViewBindings.findChildViewById(rootView, id);
            if (vkLoginButton == null) {
                break missingId;
            }

            id = R.id.yandexLoginButton;
            MaterialButton yandexLoginButton = ViewBindings.findChildViewById(rootView, id);
            if (yandexLoginButton == null) {
                break missingId;
            }

            // The cast runs only after all lookups, so a wrong root type surfaces only once every
            // child has been found.
            return new FragmentLoginBinding((NestedScrollView) rootView, loginBrandOrbitalImage,
                    loginBrandWordmarkImage, loginField, loginFieldLayout, loginStatusText, passwordField,
                    passwordFieldLayout, registerButton, signInButton, vkLoginButton, yandexLoginButton);
        }
        // getResourceName gives the full package:type/entry name, such as one ending in
        // id/signInButton, for the exception message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}

/*
 * Holds the contacts layout: its root LinearLayout plus two progress bars, a permission button and
 * card, a recycler list, a search field with its wrapper, and a status line. inflate creates the
 * tree and passes the root to bind, which resolves each child by id in field order. The binding is
 * constructed only once all eight are found; otherwise bind throws, naming the first missing id.
 * getRoot returns the same root view that was passed to bind.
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import io.alsabex.fluxs.R;

public final class FragmentContactsBinding implements ViewBinding {
  /**
   * bind casts its argument to LinearLayout, so the layout file's outermost element must be one.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ProgressBar contactsLoadMoreIndicator;

  @NonNull
  public final ProgressBar contactsLoadingIndicator;

  @NonNull
  public final MaterialButton contactsPermissionButton;

  @NonNull
  public final MaterialCardView contactsPermissionCard;

  @NonNull
  public final RecyclerView contactsRecyclerView;

  @NonNull
  public final TextInputEditText contactsSearchInput;

  @NonNull
  public final TextInputLayout contactsSearchInputLayout;

  @NonNull
  public final TextView contactsStatusText;

  /**
   * Stores every argument as given; being private, it is reached only through bind, after its null
   * checks.
   */
  private FragmentContactsBinding(@NonNull LinearLayout rootView,
      @NonNull ProgressBar contactsLoadMoreIndicator,
      @NonNull ProgressBar contactsLoadingIndicator,
      @NonNull MaterialButton contactsPermissionButton,
      @NonNull MaterialCardView contactsPermissionCard,
      @NonNull RecyclerView contactsRecyclerView, @NonNull TextInputEditText contactsSearchInput,
      @NonNull TextInputLayout contactsSearchInputLayout, @NonNull TextView contactsStatusText) {
    this.rootView = rootView;
    this.contactsLoadMoreIndicator = contactsLoadMoreIndicator;
    this.contactsLoadingIndicator = contactsLoadingIndicator;
    this.contactsPermissionButton = contactsPermissionButton;
    this.contactsPermissionCard = contactsPermissionCard;
    this.contactsRecyclerView = contactsRecyclerView;
    this.contactsSearchInput = contactsSearchInput;
    this.contactsSearchInputLayout = contactsSearchInputLayout;
    this.contactsStatusText = contactsStatusText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentContactsBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attaching, so the returned root is free and has no layout params from a
    // parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentContactsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so inflate returns the layout root itself; any attaching is done by
    // addView below, and the value returned is the same root either way.
    View root = inflater.inflate(R.layout.fragment_contacts, parent, false);
    // A null parent combined with attachToParent true fails on this call, so callers must pass a
    // parent whenever they ask for attachment.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentContactsBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is not found.
    int id;
    // Lookups stop at the first null; if both indicators and the permission button resolve but the
    // permission card does not, id still equals R.id.contactsPermissionCard and the later views
    // are never searched.
    missingId: {
      id = R.id.contactsLoadMoreIndicator;
      ProgressBar contactsLoadMoreIndicator = ViewBindings.findChildViewById(rootView, id);
      if (contactsLoadMoreIndicator == null) {
        break missingId;
      }

      id = R.id.contactsLoadingIndicator;
      ProgressBar contactsLoadingIndicator = ViewBindings.findChildViewById(rootView, id);
      if (contactsLoadingIndicator == null) {
        break missingId;
      }

      id = R.id.contactsPermissionButton;
      MaterialButton contactsPermissionButton = ViewBindings.findChildViewById(rootView, id);
      if (contactsPermissionButton == null) {
        break missingId;
      }

      id = R.id.contactsPermissionCard;
      MaterialCardView contactsPermissionCard = ViewBindings.findChildViewById(rootView, id);
      if (contactsPermissionCard == null) {
        break missingId;
      }

      id = R.id.contactsRecyclerView;
      RecyclerView contactsRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (contactsRecyclerView == null) {
        break missingId;
      }

      id = R.id.contactsSearchInput;
      TextInputEditText contactsSearchInput = ViewBindings.findChildViewById(rootView, id);
      if (contactsSearchInput == null) {
        break missingId;
      }

      id = R.id.contactsSearchInputLayout;
      TextInputLayout contactsSearchInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (contactsSearchInputLayout == null) {
        break missingId;
      }

      id = R.id.contactsStatusText;
      TextView contactsStatusText = ViewBindings.findChildViewById(rootView, id);
      if (contactsStatusText == null) {
        break missingId;
      }

      // Every local is non-null here, which is what the @NonNull fields promise to callers.
      return new FragmentContactsBinding((LinearLayout) rootView, contactsLoadMoreIndicator,
          contactsLoadingIndicator, contactsPermissionButton, contactsPermissionCard,
          contactsRecyclerView, contactsSearchInput, contactsSearchInputLayout,
          contactsStatusText);
    }
    // The id becomes its resource name, so the message shows which view the layout lacks; bind
    // signals this with a NullPointerException and never returns null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Wraps the create-group layout in typed fields. inflate builds R.layout.fragment_create_group and
 * hands its root to bind. bind looks up eleven descendant views by id and passes them, with the
 * LinearLayout root, to the private constructor. Callers then reach the title and subtitle texts,
 * the name and search inputs, the member list, the counter and status texts, the progress bar and
 * the button directly, with no further id lookups. A binding exists only when every listed id was
 * found; otherwise bind throws before anything is built.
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
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import io.alsabex.fluxs.R;

public final class FragmentCreateGroupBinding implements ViewBinding {
  /**
   * Kept private and reached only through getRoot, which hands it back already typed as
   * LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Every public view field is final and was checked non-null in bind before the constructor ran,
   * so callers can use them without null checks.
   */
  @NonNull
  public final MaterialButton groupCreateButton;

  @NonNull
  public final ProgressBar groupLoadingIndicator;

  @NonNull
  public final RecyclerView groupMembersRecyclerView;

  @NonNull
  public final TextInputEditText groupNameInput;

  @NonNull
  public final TextInputLayout groupNameInputLayout;

  @NonNull
  public final TextInputEditText groupSearchInput;

  @NonNull
  public final TextInputLayout groupSearchInputLayout;

  @NonNull
  public final TextView groupSelectedCountText;

  @NonNull
  public final TextView groupStatusText;

  @NonNull
  public final TextView groupSubtitleText;

  @NonNull
  public final TextView groupTitleText;

  private FragmentCreateGroupBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton groupCreateButton, @NonNull ProgressBar groupLoadingIndicator,
      @NonNull RecyclerView groupMembersRecyclerView, @NonNull TextInputEditText groupNameInput,
      @NonNull TextInputLayout groupNameInputLayout, @NonNull TextInputEditText groupSearchInput,
      @NonNull TextInputLayout groupSearchInputLayout, @NonNull TextView groupSelectedCountText,
      @NonNull TextView groupStatusText, @NonNull TextView groupSubtitleText,
      @NonNull TextView groupTitleText) {
    this.rootView = rootView;
    this.groupCreateButton = groupCreateButton;
    this.groupLoadingIndicator = groupLoadingIndicator;
    this.groupMembersRecyclerView = groupMembersRecyclerView;
    this.groupNameInput = groupNameInput;
    this.groupNameInputLayout = groupNameInputLayout;
    this.groupSearchInput = groupSearchInput;
    this.groupSearchInputLayout = groupSearchInputLayout;
    this.groupSelectedCountText = groupSelectedCountText;
    this.groupStatusText = groupStatusText;
    this.groupSubtitleText = groupSubtitleText;
    this.groupTitleText = groupTitleText;
  }

  /**
   * Narrows ViewBinding's View return type to LinearLayout; it is the same object bind cast from
   * its argument.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Passes a null parent and false, so the returned root has no parent and no parent-derived
   * layout params; the caller must add it to a hierarchy itself.
   */
  @NonNull
  public static FragmentCreateGroupBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentCreateGroupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is given so the inflater can build layout params for the root, but attachment is
    // always left off here: an attaching inflate returns the parent instead of the layout root,
    // and bind would then search and cast the wrong view.
    View root = inflater.inflate(R.layout.fragment_create_group, parent, false);
    // parent is dereferenced here, so a caller passing true must also pass a non-null parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Each lookup reassigns id before searching, so a break leaves id at the id that failed.
   * Example: if both groupStatusText and groupTitleText are absent, the ninth lookup breaks, id
   * stays R.id.groupStatusText, and groupTitleText is never searched for.
   */
  @NonNull
  public static FragmentCreateGroupBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.groupCreateButton;
      MaterialButton groupCreateButton = ViewBindings.findChildViewById(rootView, id);
      if (groupCreateButton == null) {
        break missingId;
      }

      id = R.id.groupLoadingIndicator;
      ProgressBar groupLoadingIndicator = ViewBindings.findChildViewById(rootView, id);
      if (groupLoadingIndicator == null) {
        break missingId;
      }

      id = R.id.groupMembersRecyclerView;
      RecyclerView groupMembersRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (groupMembersRecyclerView == null) {
        break missingId;
      }

      id = R.id.groupNameInput;
      TextInputEditText groupNameInput = ViewBindings.findChildViewById(rootView, id);
      if (groupNameInput == null) {
        break missingId;
      }

      id = R.id.groupNameInputLayout;
      TextInputLayout groupNameInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (groupNameInputLayout == null) {
        break missingId;
      }

      id = R.id.groupSearchInput;
      TextInputEditText groupSearchInput = ViewBindings.findChildViewById(rootView, id);
      if (groupSearchInput == null) {
        break missingId;
      }

      id = R.id.groupSearchInputLayout;
      TextInputLayout groupSearchInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (groupSearchInputLayout == null) {
        break missingId;
      }

      id = R.id.groupSelectedCountText;
      TextView groupSelectedCountText = ViewBindings.findChildViewById(rootView, id);
      if (groupSelectedCountText == null) {
        break missingId;
      }

      id = R.id.groupStatusText;
      TextView groupStatusText = ViewBindings.findChildViewById(rootView, id);
      if (groupStatusText == null) {
        break missingId;
      }

      id = R.id.groupSubtitleText;
      TextView groupSubtitleText = ViewBindings.findChildViewById(rootView, id);
      if (groupSubtitleText == null) {
        break missingId;
      }

      id = R.id.groupTitleText;
      TextView groupTitleText = ViewBindings.findChildViewById(rootView, id);
      if (groupTitleText == null) {
        break missingId;
      }

      // The cast assumes the layout's root is a LinearLayout; any other root type fails here with
      // ClassCastException rather than the missing-view message.
      return new FragmentCreateGroupBinding((LinearLayout) rootView, groupCreateButton,
          groupLoadingIndicator, groupMembersRecyclerView, groupNameInput, groupNameInputLayout,
          groupSearchInput, groupSearchInputLayout, groupSelectedCountText, groupStatusText,
          groupSubtitleText, groupTitleText);
    }
    // Reached only through a break; getResourceName turns the numeric id into its
    // package:type/name form so the message names the view.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here means no partly filled binding is ever returned to a caller.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

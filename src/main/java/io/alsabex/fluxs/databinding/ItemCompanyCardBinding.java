/*
 * Gives typed access to the views of the item_company_card layout, whose root is a
 * MaterialCardView. Both inflate overloads end in bind, which looks up twenty-five child views by
 * id, one by one in alphabetical order of their field names. It builds the binding through the
 * private constructor only if all of them exist; otherwise it throws a NullPointerException naming
 * the first missing id. Besides text and image views it holds a TabLayout and four LinearLayout
 * containers, each declared beside a header text and an empty text of the same prefix. Unlike the
 * other two bindings, the card root has no public field of its own.
 */
package io.alsabex.fluxs.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.tabs.TabLayout;

import io.alsabex.fluxs.R;

public final class ItemCompanyCardBinding implements ViewBinding {
  /**
   * The inflated card. Only getRoot exposes it, because no public field refers to the root.
   */
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final TextView companyAddressText;

  @NonNull
  public final ImageView companyAvatarImage;

  @NonNull
  public final TextView companyAvatarInitialsText;

  /**
   * One of four LinearLayout containers (channels, groups, members, offers). Each is declared with
   * an EmptyText and a HeaderText of the same prefix, and bind requires all twelve of these views.
   */
  @NonNull
  public final LinearLayout companyChannelsContainer;

  @NonNull
  public final TextView companyChannelsEmptyText;

  @NonNull
  public final TextView companyChannelsHeaderText;

  /**
   * The only TabLayout in the binding. Like every other public field, it is found as a child of
   * the root, never as the root itself.
   */
  @NonNull
  public final TabLayout companyContoursTabs;

  @NonNull
  public final TextView companyCountsText;

  @NonNull
  public final TextView companyDescriptionText;

  @NonNull
  public final LinearLayout companyGroupsContainer;

  @NonNull
  public final TextView companyGroupsEmptyText;

  @NonNull
  public final TextView companyGroupsHeaderText;

  @NonNull
  public final TextView companyHoursText;

  @NonNull
  public final TextView companyLegalNameText;

  @NonNull
  public final LinearLayout companyMembersContainer;

  @NonNull
  public final TextView companyMembersEmptyText;

  @NonNull
  public final TextView companyMembersHeaderText;

  @NonNull
  public final LinearLayout companyOffersContainer;

  @NonNull
  public final TextView companyOffersEmptyText;

  @NonNull
  public final TextView companyOffersHeaderText;

  @NonNull
  public final TextView companyOwnerText;

  @NonNull
  public final TextView companyOwnershipBadgeText;

  @NonNull
  public final TextView companyRequisitesText;

  @NonNull
  public final TextView companyRoleText;

  @NonNull
  public final TextView companyTitleText;

  /**
   * Private: bind is the only caller, and it passes the twenty-five children after the root, in
   * the order the fields are declared.
   */
  private ItemCompanyCardBinding(@NonNull MaterialCardView rootView,
      @NonNull TextView companyAddressText, @NonNull ImageView companyAvatarImage,
      @NonNull TextView companyAvatarInitialsText,
      @NonNull LinearLayout companyChannelsContainer,
      @NonNull TextView companyChannelsEmptyText, @NonNull TextView companyChannelsHeaderText,
      @NonNull TabLayout companyContoursTabs, @NonNull TextView companyCountsText,
      @NonNull TextView companyDescriptionText, @NonNull LinearLayout companyGroupsContainer,
      @NonNull TextView companyGroupsEmptyText, @NonNull TextView companyGroupsHeaderText,
      @NonNull TextView companyHoursText, @NonNull TextView companyLegalNameText,
      @NonNull LinearLayout companyMembersContainer,
      @NonNull TextView companyMembersEmptyText, @NonNull TextView companyMembersHeaderText,
      @NonNull LinearLayout companyOffersContainer, @NonNull TextView companyOffersEmptyText,
      @NonNull TextView companyOffersHeaderText, @NonNull TextView companyOwnerText,
      @NonNull TextView companyOwnershipBadgeText, @NonNull TextView companyRequisitesText,
      @NonNull TextView companyRoleText, @NonNull TextView companyTitleText) {
    // Each field is final, so once built the binding never points at a different view.
    this.rootView = rootView;
    this.companyAddressText = companyAddressText;
    this.companyAvatarImage = companyAvatarImage;
    this.companyAvatarInitialsText = companyAvatarInitialsText;
    this.companyChannelsContainer = companyChannelsContainer;
    this.companyChannelsEmptyText = companyChannelsEmptyText;
    this.companyChannelsHeaderText = companyChannelsHeaderText;
    this.companyContoursTabs = companyContoursTabs;
    this.companyCountsText = companyCountsText;
    this.companyDescriptionText = companyDescriptionText;
    this.companyGroupsContainer = companyGroupsContainer;
    this.companyGroupsEmptyText = companyGroupsEmptyText;
    this.companyGroupsHeaderText = companyGroupsHeaderText;
    this.companyHoursText = companyHoursText;
    this.companyLegalNameText = companyLegalNameText;
    this.companyMembersContainer = companyMembersContainer;
    this.companyMembersEmptyText = companyMembersEmptyText;
    this.companyMembersHeaderText = companyMembersHeaderText;
    this.companyOffersContainer = companyOffersContainer;
    this.companyOffersEmptyText = companyOffersEmptyText;
    this.companyOffersHeaderText = companyOffersHeaderText;
    this.companyOwnerText = companyOwnerText;
    this.companyOwnershipBadgeText = companyOwnershipBadgeText;
    this.companyRequisitesText = companyRequisitesText;
    this.companyRoleText = companyRoleText;
    this.companyTitleText = companyTitleText;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  /**
   * Inflates without a parent. With a null parent the inflater cannot turn the root's layout
   * attributes into LayoutParams, so the container that later receives the root supplies them.
   */
  @NonNull
  public static ItemCompanyCardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCompanyCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets the inflater build LayoutParams suited to that
    // parent without adding the view. addView below performs the attachment, and throws if
    // attachToParent is true with a null parent.
    View root = inflater.inflate(R.layout.item_company_card, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs on the same root either way, so attaching has no effect on which views are found.
    return bind(root);
  }

  @NonNull
  public static ItemCompanyCardBinding bind(@NonNull View rootView) {
    // Each lookup stores its id first, so a missing view can be named in the exception.
    int id;
    // Leaving this block by any break skips the return and reaches the error lines with id set to
    // the view that failed. For example, if companyHoursText is absent, twelve lookups succeed and
    // id holds R.id.companyHoursText.
    missingId: {
      id = R.id.companyAddressText;
      // The target type comes from the variable. A view with this id but another class throws
      // ClassCastException instead of taking the missing-view path.
      TextView companyAddressText = ViewBindings.findChildViewById(rootView, id);
      if (companyAddressText == null) {
        break missingId;
      }

      id = R.id.companyAvatarImage;
      ImageView companyAvatarImage = ViewBindings.findChildViewById(rootView, id);
      if (companyAvatarImage == null) {
        break missingId;
      }

      id = R.id.companyAvatarInitialsText;
      TextView companyAvatarInitialsText = ViewBindings.findChildViewById(rootView, id);
      if (companyAvatarInitialsText == null) {
        break missingId;
      }

      id = R.id.companyChannelsContainer;
      LinearLayout companyChannelsContainer = ViewBindings.findChildViewById(rootView, id);
      if (companyChannelsContainer == null) {
        break missingId;
      }

      id = R.id.companyChannelsEmptyText;
      TextView companyChannelsEmptyText = ViewBindings.findChildViewById(rootView, id);
      if (companyChannelsEmptyText == null) {
        break missingId;
      }

      id = R.id.companyChannelsHeaderText;
      TextView companyChannelsHeaderText = ViewBindings.findChildViewById(rootView, id);
      if (companyChannelsHeaderText == null) {
        break missingId;
      }

      id = R.id.companyContoursTabs;
      // Same lookup as for the text views, typed as a TabLayout through the assignment.
      TabLayout companyContoursTabs = ViewBindings.findChildViewById(rootView, id);
      if (companyContoursTabs == null) {
        break missingId;
      }

      id = R.id.companyCountsText;
      TextView companyCountsText = ViewBindings.findChildViewById(rootView, id);
      if (companyCountsText == null) {
        break missingId;
      }

      id = R.id.companyDescriptionText;
      TextView companyDescriptionText = ViewBindings.findChildViewById(rootView, id);
      if (companyDescriptionText == null) {
        break missingId;
      }

      id = R.id.companyGroupsContainer;
      LinearLayout companyGroupsContainer = ViewBindings.findChildViewById(rootView, id);
      if (companyGroupsContainer == null) {
        break missingId;
      }

      id = R.id.companyGroupsEmptyText;
      TextView companyGroupsEmptyText = ViewBindings.findChildViewById(rootView, id);
      if (companyGroupsEmptyText == null) {
        break missingId;
      }

      id = R.id.companyGroupsHeaderText;
      TextView companyGroupsHeaderText = ViewBindings.findChildViewById(rootView, id);
      if (companyGroupsHeaderText == null) {
        break missingId;
      }

      id = R.id.companyHoursText;
      TextView companyHoursText = ViewBindings.findChildViewById(rootView, id);
      if (companyHoursText == null) {
        break missingId;
      }

      id = R.id.companyLegalNameText;
      TextView companyLegalNameText = ViewBindings.findChildViewById(rootView, id);
      if (companyLegalNameText == null) {
        break missingId;
      }

      id = R.id.companyMembersContainer;
      LinearLayout companyMembersContainer = ViewBindings.findChildViewById(rootView, id);
      if (companyMembersContainer == null) {
        break missingId;
      }

      id = R.id.companyMembersEmptyText;
      TextView companyMembersEmptyText = ViewBindings.findChildViewById(rootView, id);
      if (companyMembersEmptyText == null) {
        break missingId;
      }

      id = R.id.companyMembersHeaderText;
      TextView companyMembersHeaderText = ViewBindings.findChildViewById(rootView, id);
      if (companyMembersHeaderText == null) {
        break missingId;
      }

      id = R.id.companyOffersContainer;
      LinearLayout companyOffersContainer = ViewBindings.findChildViewById(rootView, id);
      if (companyOffersContainer == null) {
        break missingId;
      }

      id = R.id.companyOffersEmptyText;
      TextView companyOffersEmptyText = ViewBindings.findChildViewById(rootView, id);
      if (companyOffersEmptyText == null) {
        break missingId;
      }

      id = R.id.companyOffersHeaderText;
      TextView companyOffersHeaderText = ViewBindings.findChildViewById(rootView, id);
      if (companyOffersHeaderText == null) {
        break missingId;
      }

      id = R.id.companyOwnerText;
      TextView companyOwnerText = ViewBindings.findChildViewById(rootView, id);
      if (companyOwnerText == null) {
        break missingId;
      }

      id = R.id.companyOwnershipBadgeText;
      TextView companyOwnershipBadgeText = ViewBindings.findChildViewById(rootView, id);
      if (companyOwnershipBadgeText == null) {
        break missingId;
      }

      id = R.id.companyRequisitesText;
      TextView companyRequisitesText = ViewBindings.findChildViewById(rootView, id);
      if (companyRequisitesText == null) {
        break missingId;
      }

      id = R.id.companyRoleText;
      TextView companyRoleText = ViewBindings.findChildViewById(rootView, id);
      if (companyRoleText == null) {
        break missingId;
      }

      id = R.id.companyTitleText;
      TextView companyTitleText = ViewBindings.findChildViewById(rootView, id);
      if (companyTitleText == null) {
        break missingId;
      }

      // Reached only after all twenty-five lookups succeed. The root is cast only here, so a root
      // that is not a MaterialCardView passes every lookup and then fails with ClassCastException.
      return new ItemCompanyCardBinding((MaterialCardView) rootView, companyAddressText,
          companyAvatarImage, companyAvatarInitialsText, companyChannelsContainer,
          companyChannelsEmptyText, companyChannelsHeaderText, companyContoursTabs,
          companyCountsText, companyDescriptionText, companyGroupsContainer,
          companyGroupsEmptyText, companyGroupsHeaderText, companyHoursText, companyLegalNameText,
          companyMembersContainer, companyMembersEmptyText, companyMembersHeaderText,
          companyOffersContainer, companyOffersEmptyText, companyOffersHeaderText, companyOwnerText,
          companyOwnershipBadgeText, companyRequisitesText, companyRoleText, companyTitleText);
    }
    // Resolves the id left by the failed lookup to its full resource name (package, type and
    // entry). A layout missing several views still yields one message, naming only the first in
    // the order above.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Holds typed references to the views of the fragment_home layout so callers can reach them
 * without repeated lookups. Callers get an instance from one of the inflate overloads, which
 * inflate the layout and pass the new root to bind. They can also call bind directly on a root
 * that is already inflated. bind looks up each required child by id, stops at the first one it
 * cannot find and throws, and otherwise hands every view to the private constructor. The root must
 * be a NestedScrollView, which getRoot returns for attaching to a fragment or parent.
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
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.tabs.TabLayout;

import io.alsabex.fluxs.R;

/**
 * Every view field is final and is filled once from bind, so a binding always reflects the view
 * tree it was built from. A newly inflated tree needs a fresh bind.
 */
public final class FragmentHomeBinding implements ViewBinding {
    /**
     * Kept private and exposed only through getRoot, which narrows the ViewBinding return type to
     * NestedScrollView.
     */
    @NonNull
    private final NestedScrollView rootView;

    @NonNull
    public final LinearLayout conversationListContainer;

    @NonNull
    public final MaterialCardView directContactsInviteInfoCard;

    @NonNull
    public final MaterialCardView familyLocationCard;

    @NonNull
    public final TextView hiddenChatsText;

    @NonNull
    public final MaterialButton joinChannelByInviteButton;

    @NonNull
    public final ProgressBar loadingIndicator;

    @NonNull
    public final LinearLayout metricsRow;

    @NonNull
    public final MaterialButton openPublicChannelsCatalogButton;

    /**
     * The primary and secondary metric fields come in title, value and label groups of separate
     * TextViews, and bind requires all six to be present.
     */
    @NonNull
    public final TextView primaryMetricLabel;

    @NonNull
    public final TextView primaryMetricTitle;

    @NonNull
    public final TextView primaryMetricValue;

    @NonNull
    public final TextView secondaryMetricLabel;

    @NonNull
    public final TextView secondaryMetricTitle;

    @NonNull
    public final TextView secondaryMetricValue;

    @NonNull
    public final TextView sectionDescription;

    @NonNull
    public final AppCompatImageButton sectionHeaderMenuButton;

    @NonNull
    public final TextView sectionHeading;

    @NonNull
    public final TabLayout sectionTabs;

    @NonNull
    public final LinearLayout siteFilterListContainer;

    @NonNull
    public final MaterialCardView siteFiltersPanel;

    @NonNull
    public final TextView statusText;

    @NonNull
    public final TextView userSummaryText;

    private FragmentHomeBinding(
        @NonNull NestedScrollView rootView,
        @NonNull LinearLayout conversationListContainer,
        @NonNull MaterialCardView directContactsInviteInfoCard,
        @NonNull MaterialCardView familyLocationCard,
        @NonNull TextView hiddenChatsText,
        @NonNull MaterialButton joinChannelByInviteButton,
        @NonNull ProgressBar loadingIndicator,
        @NonNull LinearLayout metricsRow,
        @NonNull MaterialButton openPublicChannelsCatalogButton,
        @NonNull TextView primaryMetricLabel,
        @NonNull TextView primaryMetricTitle,
        @NonNull TextView primaryMetricValue,
        @NonNull TextView secondaryMetricLabel,
        @NonNull TextView secondaryMetricTitle,
        @NonNull TextView secondaryMetricValue,
        @NonNull TextView sectionDescription,
        @NonNull AppCompatImageButton sectionHeaderMenuButton,
        @NonNull TextView sectionHeading,
        @NonNull TabLayout sectionTabs,
        @NonNull LinearLayout siteFilterListContainer,
        @NonNull MaterialCardView siteFiltersPanel,
        @NonNull TextView statusText,
        @NonNull TextView userSummaryText
    ) {
        // Plain stores in parameter order; no lookups or checks happen here.
        this.rootView = rootView;
        this.conversationListContainer = conversationListContainer;
        this.directContactsInviteInfoCard = directContactsInviteInfoCard;
        this.familyLocationCard = familyLocationCard;
        this.hiddenChatsText = hiddenChatsText;
        this.joinChannelByInviteButton = joinChannelByInviteButton;
        this.loadingIndicator = loadingIndicator;
        this.metricsRow = metricsRow;
        this.openPublicChannelsCatalogButton = openPublicChannelsCatalogButton;
        this.primaryMetricLabel = primaryMetricLabel;
        this.primaryMetricTitle = primaryMetricTitle;
        this.primaryMetricValue = primaryMetricValue;
        this.secondaryMetricLabel = secondaryMetricLabel;
        this.secondaryMetricTitle = secondaryMetricTitle;
        this.secondaryMetricValue = secondaryMetricValue;
        this.sectionDescription = sectionDescription;
        this.sectionHeaderMenuButton = sectionHeaderMenuButton;
        this.sectionHeading = sectionHeading;
        this.sectionTabs = sectionTabs;
        this.siteFilterListContainer = siteFilterListContainer;
        this.siteFiltersPanel = siteFiltersPanel;
        this.statusText = statusText;
        this.userSummaryText = userSummaryText;
    }

    @Override
    @NonNull
    public NestedScrollView getRoot() {
        // Returns the same root on every call: the view passed to bind, cast to NestedScrollView.
        return rootView;
    }

    /**
     * Inflates without a parent, so the layout's root gets no layout params from a container and
     * is not attached; the caller must add getRoot to a hierarchy itself.
     */
    @NonNull
    public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * When parent is given, it supplies layout params for the root, and attachToParent decides
     * whether the root is then added to it. Passing true with a null parent fails at addView with
     * a NullPointerException.
     */
    @NonNull
    public static FragmentHomeBinding inflate(
        @NonNull LayoutInflater inflater,
        @Nullable ViewGroup parent,
        boolean attachToParent
    ) {
        // Inflating with attach set to false, then adding the view by hand, makes the returned
        // view the layout's own root rather than parent. bind needs that root for its cast and its
        // lookups.
        View root = inflater.inflate(R.layout.fragment_home, parent, false);
        if (attachToParent) {
            // Adding happens before bind runs, so if bind then throws, root remains attached to
            // parent.
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * rootView must be the root of fragment_home or an equivalent tree. Every listed id must be
     * found under it, and rootView itself must be a NestedScrollView; otherwise a
     * NullPointerException or a ClassCastException results.
     */
    @NonNull
    public static FragmentHomeBinding bind(@NonNull View rootView) {
        // Each lookup records its id so the first missing view can be reported.
        int id;
        // Any failed lookup breaks out of this labeled block and jumps straight to the error path
        // below, with id still holding the missing view's id. Only the path where every lookup
        // succeeds reaches the return.
        missingId: {
            // Lookups run in the alphabetical order of the field names. If, say, both metricsRow
            // and statusText are absent, checking stops at metricsRow and the message names only
            // that view.
            id = R.id.conversationListContainer;
            // findChildViewById returns null when no view under the root has this id, and that
            // null is the only failure signal checked after each lookup.
            LinearLayout conversationListContainer = ViewBindings.findChildViewById(rootView, id);
            if (conversationListContainer == null) {
                break missingId;
            }

            id = R.id.directContactsInviteInfoCard;
            MaterialCardView directContactsInviteInfoCard = ViewBindings.findChildViewById(rootView, id);
            if (directContactsInviteInfoCard == null) {
                break missingId;
            }

            id = R.id.familyLocationCard;
            MaterialCardView familyLocationCard = ViewBindings.findChildViewById(rootView, id);
            if (familyLocationCard == null) {
                break missingId;
            }

            id = R.id.hiddenChatsText;
            TextView hiddenChatsText = ViewBindings.findChildViewById(rootView, id);
            if (hiddenChatsText == null) {
                break missingId;
            }

            id = R.id.joinChannelByInviteButton;
            MaterialButton joinChannelByInviteButton = ViewBindings.findChildViewById(rootView, id);
            if (joinChannelByInviteButton == null) {
                break missingId;
            }

            id = R.id.loadingIndicator;
            ProgressBar loadingIndicator = ViewBindings.findChildViewById(rootView, id);
            if (loadingIndicator == null) {
                break missingId;
            }

            id = R.id.metricsRow;
            LinearLayout metricsRow = ViewBindings.findChildViewById(rootView, id);
            if (metricsRow == null) {
                break missingId;
            }

            id = R.id.openPublicChannelsCatalogButton;
            MaterialButton openPublicChannelsCatalogButton = ViewBindings.findChildViewById(rootView, id);
            if (openPublicChannelsCatalogButton == null) {
                break missingId;
            }

            id = R.id.primaryMetricLabel;
            TextView primaryMetricLabel = ViewBindings.findChildViewById(rootView, id);
            if (primaryMetricLabel == null) {
                break missingId;
            }

            id = R.id.primaryMetricTitle;
            TextView primaryMetricTitle = ViewBindings.findChildViewById(rootView, id);
            if (primaryMetricTitle == null) {
                break missingId;
            }

            id = R.id.primaryMetricValue;
            TextView primaryMetricValue = ViewBindings.findChildViewById(rootView, id);
            if (primaryMetricValue == null) {
                break missingId;
            }

            id = R.id.secondaryMetricLabel;
            TextView secondaryMetricLabel = ViewBindings.findChildViewById(rootView, id);
            if (secondaryMetricLabel == null) {
                break missingId;
            }

            id = R.id.secondaryMetricTitle;
            TextView secondaryMetricTitle = ViewBindings.findChildViewById(rootView, id);
            if (secondaryMetricTitle == null) {
                break missingId;
            }

            id = R.id.secondaryMetricValue;
            TextView secondaryMetricValue = ViewBindings.findChildViewById(rootView, id);
            if (secondaryMetricValue == null) {
                break missingId;
            }

            id = R.id.sectionDescription;
            TextView sectionDescription = ViewBindings.findChildViewById(rootView, id);
            if (sectionDescription == null) {
                break missingId;
            }

            id = R.id.sectionHeaderMenuButton;
            AppCompatImageButton sectionHeaderMenuButton = ViewBindings.findChildViewById(rootView, id);
            if (sectionHeaderMenuButton == null) {
                break missingId;
            }

            id = R.id.sectionHeading;
            TextView sectionHeading = ViewBindings.findChildViewById(rootView, id);
            if (sectionHeading == null) {
                break missingId;
            }

            id = R.id.sectionTabs;
            TabLayout sectionTabs = ViewBindings.findChildViewById(rootView, id);
            if (sectionTabs == null) {
                break missingId;
            }

            id = R.id.siteFilterListContainer;
            LinearLayout siteFilterListContainer = ViewBindings.findChildViewById(rootView, id);
            if (siteFilterListContainer == null) {
                break missingId;
            }

            id = R.id.siteFiltersPanel;
            MaterialCardView siteFiltersPanel = ViewBindings.findChildViewById(rootView, id);
            if (siteFiltersPanel == null) {
                break missingId;
            }

            id = R.id.statusText;
            TextView statusText = ViewBindings.findChildViewById(rootView, id);
            if (statusText == null) {
                break missingId;
            }

            id = R.id.userSummaryText;
            TextView userSummaryText = ViewBindings.findChildViewById(rootView, id);
            if (userSummaryText == null) {
                break missingId;
            }

            // Reached only when all lookups succeeded. The cast still throws ClassCastException if
            // the root is some other view type, even though every child was found.
            return new FragmentHomeBinding((NestedScrollView) rootView, conversationListContainer,
                    directContactsInviteInfoCard, familyLocationCard, hiddenChatsText, joinChannelByInviteButton,
                    loadingIndicator, metricsRow, openPublicChannelsCatalogButton, primaryMetricLabel,
                    primaryMetricTitle, primaryMetricValue, secondaryMetricLabel, secondaryMetricTitle,
                    secondaryMetricValue, sectionDescription, sectionHeaderMenuButton, sectionHeading, sectionTabs,
                    siteFilterListContainer, siteFiltersPanel, statusText, userSummaryText);
        }
        // Turns the numeric id into its full resource name in package:type/entry form, such as one
        // ending in id/metricsRow, so the message identifies the view in the layout.
        String missingId = rootView.getResources().getResourceName(id);
        // Reported as a NullPointerException, so a caller catching the failure must catch that
        // type, not an inflation exception.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}

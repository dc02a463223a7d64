/*
 * Binds the fragment_public_channel_catalog layout, which has a NestedScrollView root, and holds
 * its five named child views. The inflate overloads inflate without attaching, add the root to a
 * parent if asked, then call bind, which looks up each view by id in turn. It returns a binding
 * only when all five are found, and otherwise throws with the name of the first missing id.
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

import io.alsabex.fluxs.R;

public final class FragmentPublicChannelCatalogBinding implements ViewBinding {
    @NonNull
    private final NestedScrollView rootView;

    /**
     * Like every public view field here, this is final and non-null, set once by the constructor
     * after bind has found all five views.
     */
    @NonNull
    public final LinearLayout catalogListContainer;

    @NonNull
    public final ProgressBar catalogLoadingIndicator;

    @NonNull
    public final MaterialButton catalogRefreshButton;

    @NonNull
    public final TextView catalogStatusText;

    @NonNull
    public final TextView catalogSummaryText;

    private FragmentPublicChannelCatalogBinding(@NonNull NestedScrollView rootView,
            @NonNull LinearLayout catalogListContainer,
            @NonNull ProgressBar catalogLoadingIndicator,
            @NonNull MaterialButton catalogRefreshButton, @NonNull TextView catalogStatusText,
            @NonNull TextView catalogSummaryText) {
        this.rootView = rootView;
        this.catalogListContainer = catalogListContainer;
        this.catalogLoadingIndicator = catalogLoadingIndicator;
        this.catalogRefreshButton = catalogRefreshButton;
        this.catalogStatusText = catalogStatusText;
        this.catalogSummaryText = catalogSummaryText;
    }

    @Override
    @NonNull
    public NestedScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentPublicChannelCatalogBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * parent may be null only when attachToParent is false, since it is dereferenced to add the
     * root.
     */
    @NonNull
    public static FragmentPublicChannelCatalogBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // false keeps the returned view as the layout root, which bind needs in order to search it
        // and cast it to NestedScrollView; with true the inflater would return the parent.
        View root = inflater.inflate(R.layout.fragment_public_channel_catalog, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentPublicChannelCatalogBinding bind(@NonNull View rootView) {
        // Leaves the block with id set to the first view that could not be found.
        int id;
        // Any failed lookup breaks out of this block with id holding the first missing view's id;
        // lookups run in field order.
        missingId: {
            id = R.id.catalogListContainer;
            LinearLayout catalogListContainer = ViewBindings.findChildViewById(rootView, id);
            if (catalogListContainer == null) {
                break missingId;
            }

            id = R.id.catalogLoadingIndicator;
            ProgressBar catalogLoadingIndicator = ViewBindings.findChildViewById(rootView, id);
            if (catalogLoadingIndicator == null) {
                break missingId;
            }

            id = R.id.catalogRefreshButton;
            MaterialButton catalogRefreshButton = ViewBindings.findChildViewById(rootView, id);
            if (catalogRefreshButton == null) {
                break missingId;
            }

            id = R.id.catalogStatusText;
            TextView catalogStatusText = ViewBindings.findChildViewById(rootView, id);
            if (catalogStatusText == null) {
                break missingId;
            }

            id = R.id.catalogSummaryText;
            TextView catalogSummaryText = ViewBindings.findChildViewById(rootView, id);
            if (catalogSummaryText == null) {
                break missingId;
            }

            // A root that is not a NestedScrollView fails this cast with ClassCastException, even
            // when all five children are present.
            return new FragmentPublicChannelCatalogBinding((NestedScrollView) rootView,
                    catalogListContainer, catalogLoadingIndicator, catalogRefreshButton,
                    catalogStatusText, catalogSummaryText);
        }
        // Turns the failed numeric id into its resource name, such as
        // io.alsabex.fluxs:id/catalogStatusText, so the error names the layout id.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}

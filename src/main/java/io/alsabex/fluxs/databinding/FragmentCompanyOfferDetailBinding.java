/*
 * Connects the fragment_company_offer_detail layout to typed references for 12 of its descendant
 * views plus its NestedScrollView root. Both inflate overloads inflate the layout and pass its
 * root to bind, which can also be called directly with a root inflated elsewhere. bind resolves
 * the 12 ids one after another and builds the binding through the private constructor only when
 * all are found. Otherwise it throws a NullPointerException naming the first missing id.
 */
package io.alsabex.fluxs.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

import io.alsabex.fluxs.R;

/**
 * Binder for the company offer detail layout.
 */
public final class FragmentCompanyOfferDetailBinding implements ViewBinding {
    /**
     * Every view field is final, set once by the constructor, and non-null because bind constructs
     * only after all 12 lookups succeeded. The declared type must match the layout element, or
     * bind throws ClassCastException.
     */
    @NonNull
    public final TextView companyOfferDetailCompanyText;

    @NonNull
    public final LinearLayout companyOfferDetailContentGroup;

    @NonNull
    public final MaterialButton companyOfferDetailCtaButton;

    @NonNull
    public final TextView companyOfferDetailDescriptionText;

    @NonNull
    public final TextView companyOfferDetailEmptyText;

    @NonNull
    public final ImageView companyOfferDetailImage;

    @NonNull
    public final MaterialCardView companyOfferDetailImageCard;

    @NonNull
    public final ProgressBar companyOfferDetailLoadingIndicator;

    @NonNull
    public final TextView companyOfferDetailPriceText;

    @NonNull
    public final MaterialButton companyOfferDetailSettingsButton;

    @NonNull
    public final TextView companyOfferDetailStatusText;

    @NonNull
    public final TextView companyOfferDetailTitleText;
    /**
     * Root of the inflated tree, not looked up by id. bind casts the view it receives to
     * NestedScrollView, so the layout's top element must be one.
     */
    @NonNull
    private final NestedScrollView rootView;

    /**
     * Reachable only from bind. Parameters follow the same order as bind's argument list. With
     * several TextView and two MaterialButton parameters, a swap there still compiles but binds
     * fields to the wrong views.
     */
    private FragmentCompanyOfferDetailBinding(@NonNull NestedScrollView rootView,
                                              @NonNull TextView companyOfferDetailCompanyText,
                                              @NonNull LinearLayout companyOfferDetailContentGroup,
                                              @NonNull MaterialButton companyOfferDetailCtaButton,
                                              @NonNull TextView companyOfferDetailDescriptionText,
                                              @NonNull TextView companyOfferDetailEmptyText,
                                              @NonNull ImageView companyOfferDetailImage,
                                              @NonNull MaterialCardView companyOfferDetailImageCard,
                                              @NonNull ProgressBar companyOfferDetailLoadingIndicator,
                                              @NonNull TextView companyOfferDetailPriceText,
                                              @NonNull MaterialButton companyOfferDetailSettingsButton,
                                              @NonNull TextView companyOfferDetailStatusText,
                                              @NonNull TextView companyOfferDetailTitleText) {
        this.rootView = rootView;
        this.companyOfferDetailCompanyText = companyOfferDetailCompanyText;
        this.companyOfferDetailContentGroup = companyOfferDetailContentGroup;
        this.companyOfferDetailCtaButton = companyOfferDetailCtaButton;
        this.companyOfferDetailDescriptionText = companyOfferDetailDescriptionText;
        this.companyOfferDetailEmptyText = companyOfferDetailEmptyText;
        this.companyOfferDetailImage = companyOfferDetailImage;
        this.companyOfferDetailImageCard = companyOfferDetailImageCard;
        this.companyOfferDetailLoadingIndicator = companyOfferDetailLoadingIndicator;
        this.companyOfferDetailPriceText = companyOfferDetailPriceText;
        this.companyOfferDetailSettingsButton = companyOfferDetailSettingsButton;
        this.companyOfferDetailStatusText = companyOfferDetailStatusText;
        this.companyOfferDetailTitleText = companyOfferDetailTitleText;
    }

    /**
     * Delegates with no parent and no attaching. The inflater therefore ignores the root element's
     * layout_* attributes, and the caller must add the root to a container itself.
     */
    @NonNull
    public static FragmentCompanyOfferDetailBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * A null parent is allowed only with attachToParent false; otherwise addView throws a
     * NullPointerException.
     */
    @NonNull
    public static FragmentCompanyOfferDetailBinding inflate(@NonNull LayoutInflater inflater,
                                                            ViewGroup parent,
                                                            boolean attachToParent) {
        // attachToRoot is always false so that inflate returns the layout's own root, which bind
        // requires, instead of parent. parent still determines the type of layout parameters
        // generated for that root.
        View root = inflater.inflate(R.layout.fragment_company_offer_detail, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        // If bind throws, a root attached just above remains in parent.
        return bind(root);
    }

    /**
     * Lookups run in alphabetical field order, each inside the success branch of the previous one,
     * so only the first missing view is detected. Example: with the first four found and
     * companyOfferDetailEmptyText absent, id becomes R.id.companyOfferDetailEmptyText. The
     * remaining seven lookups are skipped, and the throw names that entry.
     */
    @NonNull
    public static FragmentCompanyOfferDetailBinding bind(@NonNull View rootView) {
        int id;
        // findChildViewById searches below rootView, not rootView itself. The cast to the
        // variable's type happens on assignment, so a wrong view type throws ClassCastException
        // here instead of yielding null.
        TextView companyOfferDetailCompanyText = ViewBindings.findChildViewById(rootView, R.id.companyOfferDetailCompanyText);
        if (companyOfferDetailCompanyText == null) {
            id = R.id.companyOfferDetailCompanyText;
        } else {
            LinearLayout companyOfferDetailContentGroup = ViewBindings.findChildViewById(rootView, R.id.companyOfferDetailContentGroup);
            if (companyOfferDetailContentGroup == null) {
                id = R.id.companyOfferDetailContentGroup;
            } else {
                MaterialButton companyOfferDetailCtaButton = ViewBindings.findChildViewById(rootView, R.id.companyOfferDetailCtaButton);
                if (companyOfferDetailCtaButton == null) {
                    id = R.id.companyOfferDetailCtaButton;
                } else {
                    TextView companyOfferDetailDescriptionText = ViewBindings.findChildViewById(rootView, R.id.companyOfferDetailDescriptionText);
                    if (companyOfferDetailDescriptionText == null) {
                        id = R.id.companyOfferDetailDescriptionText;
                    } else {
                        TextView companyOfferDetailEmptyText = ViewBindings.findChildViewById(rootView, R.id.companyOfferDetailEmptyText);
                        if (companyOfferDetailEmptyText == null) {
                            id = R.id.companyOfferDetailEmptyText;
                        } else {
                            ImageView companyOfferDetailImage = ViewBindings.findChildViewById(rootView, R.id.companyOfferDetailImage);
                            if (companyOfferDetailImage == null) {
                                id = R.id.companyOfferDetailImage;
                            } else {
                                MaterialCardView companyOfferDetailImageCard = ViewBindings.findChildViewById(rootView, R.id.companyOfferDetailImageCard);
                                if (companyOfferDetailImageCard == null) {
                                    id = R.id.companyOfferDetailImageCard;
                                } else {
                                    ProgressBar companyOfferDetailLoadingIndicator = ViewBindings.findChildViewById(rootView, R.id.companyOfferDetailLoadingIndicator);
                                    if (companyOfferDetailLoadingIndicator == null) {
                                        id = R.id.companyOfferDetailLoadingIndicator;
                                    } else {
                                        TextView companyOfferDetailPriceText = ViewBindings.findChildViewById(rootView, R.id.companyOfferDetailPriceText);
                                        if (companyOfferDetailPriceText == null) {
                                            id = R.id.companyOfferDetailPriceText;
                                        } else {
                                            MaterialButton companyOfferDetailSettingsButton = ViewBindings.findChildViewById(rootView, R.id.companyOfferDetailSettingsButton);
                                            if (companyOfferDetailSettingsButton == null) {
                                                id = R.id.companyOfferDetailSettingsButton;
                                            } else {
                                                TextView companyOfferDetailStatusText = ViewBindings.findChildViewById(rootView, R.id.companyOfferDetailStatusText);
                                                if (companyOfferDetailStatusText == null) {
                                                    id = R.id.companyOfferDetailStatusText;
                                                } else {
                                                    TextView companyOfferDetailTitleText = ViewBindings.findChildViewById(rootView, R.id.companyOfferDetailTitleText);
                                                    if (companyOfferDetailTitleText == null) {
                                                        id = R.id.companyOfferDetailTitleText;
                                                    } else {
                                                        // Runs only when all 12 views were found. The root
                                                        // cast to NestedScrollView can still throw
                                                        // ClassCastException at this point.
                                                        return new FragmentCompanyOfferDetailBinding((NestedScrollView) rootView, companyOfferDetailCompanyText, companyOfferDetailContentGroup, companyOfferDetailCtaButton, companyOfferDetailDescriptionText, companyOfferDetailEmptyText, companyOfferDetailImage, companyOfferDetailImageCard, companyOfferDetailLoadingIndicator, companyOfferDetailPriceText, companyOfferDetailSettingsButton, companyOfferDetailStatusText, companyOfferDetailTitleText);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // getResourceName turns the integer id into its package:id/entryName form for the message.
        throw new NullPointerException("Missing required view with ID: ".concat(
                rootView.getResources().getResourceName(id)
        ));
    }

    /**
     * Returns the root given to bind, the same instance on every call.
     */
    @Override
    @NonNull
    public NestedScrollView getRoot() {
        return rootView;
    }
}

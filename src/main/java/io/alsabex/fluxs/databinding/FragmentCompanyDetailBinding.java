/*
 * Connects the fragment_company_detail layout to typed references for 31 of its descendant views
 * plus its NestedScrollView root. Callers either inflate the layout through one of the two inflate
 * overloads, both of which end in bind, or pass an already inflated root straight to bind. bind
 * looks each view up by resource id in a fixed order. It calls the private constructor only after
 * every lookup has returned a view, so a binding it returns never holds a null reference.
 * Otherwise it throws a NullPointerException naming the first id it could not find. getRoot hands
 * back the root so the caller can display or attach it.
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
import com.google.android.material.tabs.TabLayout;

import io.alsabex.fluxs.R;

/**
 * Binder para el layout del detalle de empresa.
 */
public final class FragmentCompanyDetailBinding implements ViewBinding {
    @NonNull
    public final TextView companyDetailAddressText;

    @NonNull
    public final TextView companyDetailAddressTitleText;

    /**
     * Declared as ImageView, so the layout element with this id may be an ImageView or any
     * subclass. If it is some other view type, bind fails with a ClassCastException at the
     * assignment instead of the missing-view NullPointerException.
     */
    @NonNull
    public final ImageView companyDetailAvatarImage;

    @NonNull
    public final TextView companyDetailAvatarInitialsText;

    @NonNull
    public final TextView companyDetailBadgeText;

    /**
     * Typed as LinearLayout. Replacing that element in the layout with another ViewGroup type,
     * such as a FrameLayout, keeps the id resolvable but makes bind throw ClassCastException, so
     * the layout and this declaration must change together.
     */
    @NonNull
    public final LinearLayout companyDetailCardContainer;

    @NonNull
    public final TextView companyDetailDescriptionText;

    @NonNull
    public final TextView companyDetailDescriptionTitleText;

    @NonNull
    public final TextView companyDetailEmptyStateText;

    /**
     * A MaterialButton field only accepts a MaterialButton or a subclass in the layout. A plain
     * Button with this id would be found by id yet rejected by the cast in bind.
     */
    @NonNull
    public final MaterialButton companyDetailExpandButton;

    @NonNull
    public final LinearLayout companyDetailExpandableContent;

    /**
     * MaterialCardView here and for companyDetailMapCard. Both ids must resolve to that type, and
     * the same cast rule in bind applies to each.
     */
    @NonNull
    public final MaterialCardView companyDetailHeaderCard;

    @NonNull
    public final TextView companyDetailHoursText;

    @NonNull
    public final TextView companyDetailHoursTitleText;

    @NonNull
    public final MaterialButton companyDetailInviteButton;

    /**
     * The ProgressBar lookup in bind accepts any ProgressBar subclass. Like the other fields, it
     * refers to the view with this id inside the one tree bind was given, for the binding's whole
     * lifetime.
     */
    @NonNull
    public final ProgressBar companyDetailLoadingIndicator;

    @NonNull
    public final MaterialCardView companyDetailMapCard;

    @NonNull
    public final ImageView companyDetailMapImage;

    @NonNull
    public final MaterialButton companyDetailMapOpenButton;

    @NonNull
    public final TextView companyDetailMapSubtitleText;

    @NonNull
    public final TextView companyDetailMapTitleText;

    @NonNull
    public final TextView companyDetailMetaText;

    @NonNull
    public final TextView companyDetailMetaTitleText;

    @NonNull
    public final TextView companyDetailRequisitesText;

    @NonNull
    public final TextView companyDetailRequisitesTitleText;

    @NonNull
    public final TextView companyDetailRoleText;

    /**
     * TabLayout comes from the Material Components library. The layout element with this id must
     * be that class or a subclass, otherwise bind throws ClassCastException before any binding is
     * built.
     */
    @NonNull
    public final TabLayout companyDetailSectionTabs;

    @NonNull
    public final MaterialButton companyDetailSettingsButton;

    @NonNull
    public final TextView companyDetailStatusText;

    @NonNull
    public final TextView companyDetailSummaryPreviewText;

    @NonNull
    public final TextView companyDetailTitleText;
    /**
     * Top of the inflated tree, kept private and exposed only through getRoot. It is not looked up
     * by id. It is the view handed to bind, cast to NestedScrollView, so the layout's root element
     * must be a NestedScrollView.
     */
    @NonNull
    private final NestedScrollView rootView;

    /**
     * Private, so bind is the only way to obtain an instance and every instance has passed all
     * lookups. The parameter list must stay in the same order as the argument list in bind. Most
     * parameters are TextView, so swapping two of them still compiles but silently binds each
     * field to the other's view.
     */
    private FragmentCompanyDetailBinding(@NonNull NestedScrollView rootView,
                                         @NonNull TextView companyDetailAddressText,
                                         @NonNull TextView companyDetailAddressTitleText,
                                         @NonNull ImageView companyDetailAvatarImage,
                                         @NonNull TextView companyDetailAvatarInitialsText,
                                         @NonNull TextView companyDetailBadgeText,
                                         @NonNull LinearLayout companyDetailCardContainer,
                                         @NonNull TextView companyDetailDescriptionText,
                                         @NonNull TextView companyDetailDescriptionTitleText,
                                         @NonNull TextView companyDetailEmptyStateText,
                                         @NonNull MaterialButton companyDetailExpandButton,
                                         @NonNull LinearLayout companyDetailExpandableContent,
                                         @NonNull MaterialCardView companyDetailHeaderCard,
                                         @NonNull TextView companyDetailHoursText,
                                         @NonNull TextView companyDetailHoursTitleText,
                                         @NonNull MaterialButton companyDetailInviteButton,
                                         @NonNull ProgressBar companyDetailLoadingIndicator,
                                         @NonNull MaterialCardView companyDetailMapCard,
                                         @NonNull ImageView companyDetailMapImage,
                                         @NonNull MaterialButton companyDetailMapOpenButton,
                                         @NonNull TextView companyDetailMapSubtitleText,
                                         @NonNull TextView companyDetailMapTitleText,
                                         @NonNull TextView companyDetailMetaText,
                                         @NonNull TextView companyDetailMetaTitleText,
                                         @NonNull TextView companyDetailRequisitesText,
                                         @NonNull TextView companyDetailRequisitesTitleText,
                                         @NonNull TextView companyDetailRoleText,
                                         @NonNull TabLayout companyDetailSectionTabs,
                                         @NonNull MaterialButton companyDetailSettingsButton,
                                         @NonNull TextView companyDetailStatusText,
                                         @NonNull TextView companyDetailSummaryPreviewText,
                                         @NonNull TextView companyDetailTitleText) {
        // Java requires every final field to be assigned exactly once before the constructor
        // returns. A field added to the class therefore needs both a parameter and an assignment
        // here; the order of these assignments has no effect.
        this.rootView = rootView;
        this.companyDetailAddressText = companyDetailAddressText;
        this.companyDetailAddressTitleText = companyDetailAddressTitleText;
        this.companyDetailAvatarImage = companyDetailAvatarImage;
        this.companyDetailAvatarInitialsText = companyDetailAvatarInitialsText;
        this.companyDetailBadgeText = companyDetailBadgeText;
        this.companyDetailCardContainer = companyDetailCardContainer;
        this.companyDetailDescriptionText = companyDetailDescriptionText;
        this.companyDetailDescriptionTitleText = companyDetailDescriptionTitleText;
        this.companyDetailEmptyStateText = companyDetailEmptyStateText;
        this.companyDetailExpandButton = companyDetailExpandButton;
        this.companyDetailExpandableContent = companyDetailExpandableContent;
        this.companyDetailHeaderCard = companyDetailHeaderCard;
        this.companyDetailHoursText = companyDetailHoursText;
        this.companyDetailHoursTitleText = companyDetailHoursTitleText;
        this.companyDetailInviteButton = companyDetailInviteButton;
        this.companyDetailLoadingIndicator = companyDetailLoadingIndicator;
        this.companyDetailMapCard = companyDetailMapCard;
        this.companyDetailMapImage = companyDetailMapImage;
        this.companyDetailMapOpenButton = companyDetailMapOpenButton;
        this.companyDetailMapSubtitleText = companyDetailMapSubtitleText;
        this.companyDetailMapTitleText = companyDetailMapTitleText;
        this.companyDetailMetaText = companyDetailMetaText;
        this.companyDetailMetaTitleText = companyDetailMetaTitleText;
        this.companyDetailRequisitesText = companyDetailRequisitesText;
        this.companyDetailRequisitesTitleText = companyDetailRequisitesTitleText;
        this.companyDetailRoleText = companyDetailRoleText;
        this.companyDetailSectionTabs = companyDetailSectionTabs;
        this.companyDetailSettingsButton = companyDetailSettingsButton;
        this.companyDetailStatusText = companyDetailStatusText;
        this.companyDetailSummaryPreviewText = companyDetailSummaryPreviewText;
        this.companyDetailTitleText = companyDetailTitleText;
    }

    /**
     * Same as inflate(inflater, null, false). With no parent, LayoutInflater has nothing to build
     * layout parameters from. The layout_width, layout_height and margin attributes on the
     * layout's root element are therefore dropped, and the returned root is not attached anywhere.
     */
    @NonNull
    public static FragmentCompanyDetailBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * parent may be null only when attachToParent is false. With attachToParent true and a null
     * parent, addView below throws a NullPointerException after the layout has already been
     * inflated.
     */
    @NonNull
    public static FragmentCompanyDetailBinding inflate(@NonNull LayoutInflater inflater,
                                                       ViewGroup parent,
                                                       boolean attachToParent) {
        // The inflater is always told not to attach. With attachToRoot true it would return parent
        // instead of the inflated root, and bind would then be searching and casting the parent.
        // Passing parent anyway lets the inflater create layout parameters for the root that match
        // the parent's type.
        View root = inflater.inflate(R.layout.fragment_company_detail, parent, false);
        if (attachToParent) {
            // Attaching here, after inflation, appends the root as the parent's last child, using
            // the layout parameters built during inflation.
            parent.addView(root);
        }
        // bind may still throw if the layout resource lacks any required view, even though
        // inflation succeeded. In that case a root attached just above stays in parent.
        return bind(root);
    }

    /**
     * Precondition: rootView must be a NestedScrollView whose descendants include a view of the
     * declared type for each of the 31 ids. The lookups run in a fixed order, the alphabetical
     * order of the field names, each nested in the success branch of the previous one. The first
     * missing id stops the search, and later ids are never checked.
     */
    @NonNull
    public static FragmentCompanyDetailBinding bind(@NonNull View rootView) {
        // Holds the resource id of the first view not found. Every null branch assigns it and
        // falls out of the nesting to the throw at the end. The only path that skips all
        // assignments returns early, which satisfies Java's definite-assignment rule for this
        // uninitialized local.
        int id;
        // findChildViewById searches the subtrees of rootView's children, not rootView itself, and
        // returns null when nothing matches. Its return type is inferred from the variable, so the
        // cast to TextView happens on this assignment. A view of another type with this id throws
        // ClassCastException here rather than reaching the null check.
        TextView companyDetailAddressText = ViewBindings.findChildViewById(rootView, R.id.companyDetailAddressText);
        // Example: if the layout lacks only companyDetailAddressText, this branch sets id to
        // R.id.companyDetailAddressText. None of the other 30 lookups run, and control falls
        // straight to the throw.
        if (companyDetailAddressText == null) {
            id = R.id.companyDetailAddressText;
        } else {
            TextView companyDetailAddressTitleText = ViewBindings.findChildViewById(rootView, R.id.companyDetailAddressTitleText);
            if (companyDetailAddressTitleText == null) {
                id = R.id.companyDetailAddressTitleText;
            } else {
                ImageView companyDetailAvatarImage = ViewBindings.findChildViewById(rootView, R.id.companyDetailAvatarImage);
                if (companyDetailAvatarImage == null) {
                    id = R.id.companyDetailAvatarImage;
                } else {
                    TextView companyDetailAvatarInitialsText = ViewBindings.findChildViewById(rootView, R.id.companyDetailAvatarInitialsText);
                    if (companyDetailAvatarInitialsText == null) {
                        id = R.id.companyDetailAvatarInitialsText;
                    } else {
                        TextView companyDetailBadgeText = ViewBindings.findChildViewById(rootView, R.id.companyDetailBadgeText);
                        if (companyDetailBadgeText == null) {
                            id = R.id.companyDetailBadgeText;
                        } else {
                            // Sixth lookup and the first LinearLayout. If the five before it
                            // succeeded and this one is missing, id becomes
                            // R.id.companyDetailCardContainer and the remaining 25 lookups are
                            // skipped.
                            LinearLayout companyDetailCardContainer = ViewBindings.findChildViewById(rootView, R.id.companyDetailCardContainer);
                            if (companyDetailCardContainer == null) {
                                id = R.id.companyDetailCardContainer;
                            } else {
                                TextView companyDetailDescriptionText = ViewBindings.findChildViewById(rootView, R.id.companyDetailDescriptionText);
                                if (companyDetailDescriptionText == null) {
                                    id = R.id.companyDetailDescriptionText;
                                } else {
                                    TextView companyDetailDescriptionTitleText = ViewBindings.findChildViewById(rootView, R.id.companyDetailDescriptionTitleText);
                                    if (companyDetailDescriptionTitleText == null) {
                                        id = R.id.companyDetailDescriptionTitleText;
                                    } else {
                                        TextView companyDetailEmptyStateText = ViewBindings.findChildViewById(rootView, R.id.companyDetailEmptyStateText);
                                        if (companyDetailEmptyStateText == null) {
                                            id = R.id.companyDetailEmptyStateText;
                                        } else {
                                            // Each lookup sits in the else branch of the one
                                            // before it. Adding a required view therefore means
                                            // inserting one more lookup-and-check into this chain
                                            // and passing the new local to the constructor in
                                            // bind's final call.
                                            MaterialButton companyDetailExpandButton = ViewBindings.findChildViewById(rootView, R.id.companyDetailExpandButton);
                                            if (companyDetailExpandButton == null) {
                                                id = R.id.companyDetailExpandButton;
                                            } else {
                                                LinearLayout companyDetailExpandableContent = ViewBindings.findChildViewById(rootView, R.id.companyDetailExpandableContent);
                                                if (companyDetailExpandableContent == null) {
                                                    id = R.id.companyDetailExpandableContent;
                                                } else {
                                                    MaterialCardView companyDetailHeaderCard = ViewBindings.findChildViewById(rootView, R.id.companyDetailHeaderCard);
                                                    if (companyDetailHeaderCard == null) {
                                                        id = R.id.companyDetailHeaderCard;
                                                    } else {
                                                        TextView companyDetailHoursText = ViewBindings.findChildViewById(rootView, R.id.companyDetailHoursText);
                                                        if (companyDetailHoursText == null) {
                                                            id = R.id.companyDetailHoursText;
                                                        } else {
                                                            TextView companyDetailHoursTitleText = ViewBindings.findChildViewById(rootView, R.id.companyDetailHoursTitleText);
                                                            if (companyDetailHoursTitleText == null) {
                                                                id = R.id.companyDetailHoursTitleText;
                                                            } else {
                                                                MaterialButton companyDetailInviteButton = ViewBindings.findChildViewById(rootView, R.id.companyDetailInviteButton);
                                                                if (companyDetailInviteButton == null) {
                                                                    id = R.id.companyDetailInviteButton;
                                                                } else {
                                                                    ProgressBar companyDetailLoadingIndicator = ViewBindings.findChildViewById(rootView, R.id.companyDetailLoadingIndicator);
                                                                    if (companyDetailLoadingIndicator == null) {
                                                                        id = R.id.companyDetailLoadingIndicator;
                                                                    } else {
                                                                        // One of the two MaterialCardView lookups, with
                                                                        // companyDetailHeaderCard. A card of a different
                                                                        // class with this id throws ClassCastException on
                                                                        // this assignment.
                                                                        MaterialCardView companyDetailMapCard = ViewBindings.findChildViewById(rootView, R.id.companyDetailMapCard);
                                                                        if (companyDetailMapCard == null) {
                                                                            id = R.id.companyDetailMapCard;
                                                                        } else {
                                                                            ImageView companyDetailMapImage = ViewBindings.findChildViewById(rootView, R.id.companyDetailMapImage);
                                                                            if (companyDetailMapImage == null) {
                                                                                id = R.id.companyDetailMapImage;
                                                                            } else {
                                                                                MaterialButton companyDetailMapOpenButton = ViewBindings.findChildViewById(rootView, R.id.companyDetailMapOpenButton);
                                                                                if (companyDetailMapOpenButton == null) {
                                                                                    id = R.id.companyDetailMapOpenButton;
                                                                                } else {
                                                                                    TextView companyDetailMapSubtitleText = ViewBindings.findChildViewById(rootView, R.id.companyDetailMapSubtitleText);
                                                                                    if (companyDetailMapSubtitleText == null) {
                                                                                        id = R.id.companyDetailMapSubtitleText;
                                                                                    } else {
                                                                                        TextView companyDetailMapTitleText = ViewBindings.findChildViewById(rootView, R.id.companyDetailMapTitleText);
                                                                                        if (companyDetailMapTitleText == null) {
                                                                                            id = R.id.companyDetailMapTitleText;
                                                                                        } else {
                                                                                            TextView companyDetailMetaText = ViewBindings.findChildViewById(rootView, R.id.companyDetailMetaText);
                                                                                            if (companyDetailMetaText == null) {
                                                                                                id = R.id.companyDetailMetaText;
                                                                                            } else {
                                                                                                TextView companyDetailMetaTitleText = ViewBindings.findChildViewById(rootView, R.id.companyDetailMetaTitleText);
                                                                                                if (companyDetailMetaTitleText == null) {
                                                                                                    id = R.id.companyDetailMetaTitleText;
                                                                                                } else {
                                                                                                    TextView companyDetailRequisitesText = ViewBindings.findChildViewById(rootView, R.id.companyDetailRequisitesText);
                                                                                                    if (companyDetailRequisitesText == null) {
                                                                                                        id = R.id.companyDetailRequisitesText;
                                                                                                    } else {
                                                                                                        TextView companyDetailRequisitesTitleText = ViewBindings.findChildViewById(rootView, R.id.companyDetailRequisitesTitleText);
                                                                                                        if (companyDetailRequisitesTitleText == null) {
                                                                                                            id = R.id.companyDetailRequisitesTitleText;
                                                                                                        } else {
                                                                                                            TextView companyDetailRoleText = ViewBindings.findChildViewById(rootView, R.id.companyDetailRoleText);
                                                                                                            if (companyDetailRoleText == null) {
                                                                                                                id = R.id.companyDetailRoleText;
                                                                                                            } else {
                                                                                                                // The TabLayout lookup is the 27th in the chain.
                                                                                                                // After it, only four more views remain to be
                                                                                                                // checked before the binding can be built.
                                                                                                                TabLayout companyDetailSectionTabs = ViewBindings.findChildViewById(rootView, R.id.companyDetailSectionTabs);
                                                                                                                if (companyDetailSectionTabs == null) {
                                                                                                                    id = R.id.companyDetailSectionTabs;
                                                                                                                } else {
                                                                                                                    MaterialButton companyDetailSettingsButton = ViewBindings.findChildViewById(rootView, R.id.companyDetailSettingsButton);
                                                                                                                    if (companyDetailSettingsButton == null) {
                                                                                                                        id = R.id.companyDetailSettingsButton;
                                                                                                                    } else {
                                                                                                                        TextView companyDetailStatusText = ViewBindings.findChildViewById(rootView, R.id.companyDetailStatusText);
                                                                                                                        if (companyDetailStatusText == null) {
                                                                                                                            id = R.id.companyDetailStatusText;
                                                                                                                        } else {
                                                                                                                            TextView companyDetailSummaryPreviewText = ViewBindings.findChildViewById(rootView, R.id.companyDetailSummaryPreviewText);
                                                                                                                            if (companyDetailSummaryPreviewText == null) {
                                                                                                                                id = R.id.companyDetailSummaryPreviewText;
                                                                                                                            } else {
                                                                                                                                // Last lookup. Reaching its else branch means all 31
                                                                                                                                // views were found with the expected types.
                                                                                                                                TextView companyDetailTitleText = ViewBindings.findChildViewById(rootView, R.id.companyDetailTitleText);
                                                                                                                                if (companyDetailTitleText == null) {
                                                                                                                                    id = R.id.companyDetailTitleText;
                                                                                                                                } else {
                                                                                                                                    // The cast of rootView to NestedScrollView comes
                                                                                                                                    // only after every lookup succeeded. A complete set
                                                                                                                                    // of children under a root of another type still
                                                                                                                                    // ends in ClassCastException here. Arguments follow
                                                                                                                                    // the constructor's parameter order, each local
                                                                                                                                    // going to the parameter of the same name.
                                                                                                                                    return new FragmentCompanyDetailBinding((NestedScrollView) rootView, companyDetailAddressText, companyDetailAddressTitleText, companyDetailAvatarImage, companyDetailAvatarInitialsText, companyDetailBadgeText, companyDetailCardContainer, companyDetailDescriptionText, companyDetailDescriptionTitleText, companyDetailEmptyStateText, companyDetailExpandButton, companyDetailExpandableContent, companyDetailHeaderCard, companyDetailHoursText, companyDetailHoursTitleText, companyDetailInviteButton, companyDetailLoadingIndicator, companyDetailMapCard, companyDetailMapImage, companyDetailMapOpenButton, companyDetailMapSubtitleText, companyDetailMapTitleText, companyDetailMetaText, companyDetailMetaTitleText, companyDetailRequisitesText, companyDetailRequisitesTitleText, companyDetailRoleText, companyDetailSectionTabs, companyDetailSettingsButton, companyDetailStatusText, companyDetailSummaryPreviewText, companyDetailTitleText);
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
                                }
                            }
                        }
                    }
                }
            }
        }
        // Builds the message from the resource entry name rather than the raw integer id.
        // getResourceName returns the form package:id/entryName, so the example above reports a
        // name ending in id/companyDetailAddressText. Only one id is ever reported, even when
        // several views are missing.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }

    /**
     * Returns the same root on every call: the view bind received, cast once in the final
     * constructor call. If inflate attached it, it is already a child of that parent.
     */
    @Override
    @NonNull
    public NestedScrollView getRoot() {
        return rootView;
    }
}

/*
 * Wraps an inflated main-activity view tree, whose root must be a DrawerLayout, and exposes each
 * required descendant view as a public final field. The two inflate overloads turn the
 * activity_main layout resource into a view tree and pass it to bind. bind can also wrap a tree
 * that was inflated elsewhere. bind looks up every required view by ID in a fixed order and stops
 * at the first one that is absent. It then either builds the binding through the private
 * constructor or throws a NullPointerException naming the missing ID. Once built, the binding
 * holds no mutable state: each field keeps the same view reference for the binding's lifetime.
 */
package io.alsabex.fluxs.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.textfield.TextInputLayout;

import io.alsabex.fluxs.R;

/**
 * Instances come only from the static bind method, either directly or through inflate, because the
 * constructor is private. Implementing ViewBinding lets callers handle it through getRoot like any
 * other binding.
 */
public final class ActivityMainBinding implements ViewBinding {
  /**
   * Root of the wrapped tree, kept private and returned by getRoot. bind passes the same object
   * here and into drawerLayout, so the two fields always point at one view.
   */
  @NonNull
  private final DrawerLayout rootView;

  /**
   * Every public field is final and marked non-null. bind upholds this by refusing to construct
   * the binding when any lookup returns null, so holders of a binding need no null checks on these
   * references.
   */
  @NonNull
  public final AppBarLayout appBarLayout;

  @NonNull
  public final MaterialButton bottomChatsButton;

  @NonNull
  public final MaterialButton bottomContactsButton;

  @NonNull
  public final MaterialCardView bottomDockCard;

  @NonNull
  public final MaterialButton bottomProfileButton;

  @NonNull
  public final MaterialButton bottomSettingsButton;

  /**
   * The accent area is bound as four pairs, each a MaterialCardView plus a plain View swatch. Each
   * card and each swatch is a separate required ID, so removing either half of a pair from the
   * layout makes bind throw.
   */
  @NonNull
  public final MaterialCardView drawerAccentForestCard;

  /**
   * Typed only as View, so any view class may carry this ID in the layout. Only the generic View
   * API is reachable through this field without a cast.
   */
  @NonNull
  public final View drawerAccentForestSwatch;

  @NonNull
  public final MaterialCardView drawerAccentLilacCard;

  @NonNull
  public final View drawerAccentLilacSwatch;

  @NonNull
  public final MaterialCardView drawerAccentOceanCard;

  @NonNull
  public final View drawerAccentOceanSwatch;

  @NonNull
  public final MaterialCardView drawerAccentSunsetCard;

  @NonNull
  public final View drawerAccentSunsetSwatch;

  /**
   * Bound as a GridLayout, so the layout must use that class or a subclass under this ID.
   * Otherwise the typed assignment in bind fails with a ClassCastException.
   */
  @NonNull
  public final GridLayout drawerBackgroundPreviewGrid;

  @NonNull
  public final ImageView drawerBrandOrbitalImage;

  @NonNull
  public final LinearLayout drawerBrandRow;

  @NonNull
  public final ImageView drawerBrandWordmarkImage;

  @NonNull
  public final LinearLayout drawerContactActionsRow;

  @NonNull
  public final LinearLayout drawerContactListContainer;

  @NonNull
  public final LinearLayout drawerContactsSection;

  @NonNull
  public final NestedScrollView drawerContentScrollView;

  @NonNull
  public final MaterialButton drawerCreateChannelButton;

  @NonNull
  public final MaterialButton drawerCreateGroupButton;

  @NonNull
  public final MaterialCardView drawerFamilyMenuCard;

  @NonNull
  public final TextView drawerFooterVersionText;

  @NonNull
  public final MaterialSwitch drawerForegroundChatSoundSwitch;

  @NonNull
  public final MaterialButton drawerHeaderActionButton;

  @NonNull
  public final LinearLayout drawerHeaderActionsRow;

  @NonNull
  public final MaterialCardView drawerLanguageCard;

  /**
   * The dropdown and its TextInputLayout below are two independent required IDs. bind does not
   * check that one is nested inside the other.
   */
  @NonNull
  public final AutoCompleteTextView drawerLanguageDropdown;

  @NonNull
  public final TextInputLayout drawerLanguageDropdownLayout;

  /**
   * Not filled by an ID lookup. bind assigns the root itself here, so this is the same object as
   * rootView and the value getRoot returns.
   */
  @NonNull
  public final DrawerLayout drawerLayout;

  @NonNull
  public final ProgressBar drawerLoadingIndicator;

  @NonNull
  public final MaterialButton drawerLogoutButton;

  @NonNull
  public final MaterialButton drawerOpenNotificationSettingsButton;

  @NonNull
  public final LinearLayout drawerPanel;

  @NonNull
  public final MaterialButton drawerRefreshButton;

  @NonNull
  public final LinearLayout drawerSettingsMenuSection;

  @NonNull
  public final LinearLayout drawerSettingsVisualSection;

  /**
   * Each radio button is located from the root, not through drawerSoundProfileGroup. The binding
   * therefore does not verify which group, if any, a button sits in.
   */
  @NonNull
  public final RadioButton drawerSoundAlarm;

  @NonNull
  public final MaterialCardView drawerSoundCard;

  @NonNull
  public final MaterialCardView drawerSoundMenuCard;

  @NonNull
  public final RadioButton drawerSoundNotification;

  @NonNull
  public final RadioGroup drawerSoundProfileGroup;

  @NonNull
  public final RadioButton drawerSoundRingtone;

  @NonNull
  public final RadioButton drawerSoundSilent;

  @NonNull
  public final TextView drawerSoundSummaryText;

  @NonNull
  public final TextView drawerStatusText;

  @NonNull
  public final TextView drawerSubtitleText;

  /**
   * The theme-mode buttons are bound the same way as the sound buttons, each found from the root
   * independently of drawerThemeModeGroup.
   */
  @NonNull
  public final RadioButton drawerThemeModeDark;

  @NonNull
  public final RadioGroup drawerThemeModeGroup;

  @NonNull
  public final RadioButton drawerThemeModeLight;

  @NonNull
  public final RadioButton drawerThemeModeSystem;

  @NonNull
  public final TextView drawerTitleText;

  @NonNull
  public final MaterialCardView drawerVisualMenuCard;

  @NonNull
  public final ImageView languageRestartOrbitalImage;

  @NonNull
  public final FrameLayout languageRestartOverlay;

  @NonNull
  public final ImageView languageRestartWordmarkImage;

  /**
   * Filled from the snake_case ID nav_host_fragment_content_main. Every other looked-up field uses
   * an ID spelled exactly like the field name, so renaming this field does not change which ID
   * bind searches for.
   */
  @NonNull
  public final FragmentContainerView navHostFragmentContentMain;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final ImageView toolbarBrandImage;

  @NonNull
  public final LinearLayout toolbarContentRow;

  @NonNull
  public final TextView toolbarSubtitleText;

  @NonNull
  public final TextView toolbarTitleText;

  @NonNull
  public final ImageView toolbarWordmarkImage;

  /**
   * The private constructor ensures the only path to an instance runs through the checks in bind.
   * The arguments are positional, and many neighbours share a type (runs of MaterialButton,
   * MaterialCardView and RadioButton), so a swapped pair would still compile and silently bind the
   * wrong view. A new field must be added at the same position in this parameter list, in the
   * assignments and in the constructor call in bind.
   */
  private ActivityMainBinding(@NonNull DrawerLayout rootView, @NonNull AppBarLayout appBarLayout,
      @NonNull MaterialButton bottomChatsButton, @NonNull MaterialButton bottomContactsButton,
      @NonNull MaterialCardView bottomDockCard, @NonNull MaterialButton bottomProfileButton,
      @NonNull MaterialButton bottomSettingsButton,
      @NonNull MaterialCardView drawerAccentForestCard, @NonNull View drawerAccentForestSwatch,
      @NonNull MaterialCardView drawerAccentLilacCard, @NonNull View drawerAccentLilacSwatch,
      @NonNull MaterialCardView drawerAccentOceanCard, @NonNull View drawerAccentOceanSwatch,
      @NonNull MaterialCardView drawerAccentSunsetCard, @NonNull View drawerAccentSunsetSwatch,
      @NonNull GridLayout drawerBackgroundPreviewGrid, @NonNull ImageView drawerBrandOrbitalImage,
      @NonNull LinearLayout drawerBrandRow, @NonNull ImageView drawerBrandWordmarkImage,
      @NonNull LinearLayout drawerContactActionsRow,
      @NonNull LinearLayout drawerContactListContainer, @NonNull LinearLayout drawerContactsSection,
      @NonNull NestedScrollView drawerContentScrollView,
      @NonNull MaterialButton drawerCreateChannelButton,
      @NonNull MaterialButton drawerCreateGroupButton,
      @NonNull MaterialCardView drawerFamilyMenuCard, @NonNull TextView drawerFooterVersionText,
      @NonNull MaterialSwitch drawerForegroundChatSoundSwitch,
      @NonNull MaterialButton drawerHeaderActionButton,
      @NonNull LinearLayout drawerHeaderActionsRow, @NonNull MaterialCardView drawerLanguageCard,
      @NonNull AutoCompleteTextView drawerLanguageDropdown,
      @NonNull TextInputLayout drawerLanguageDropdownLayout, @NonNull DrawerLayout drawerLayout,
      @NonNull ProgressBar drawerLoadingIndicator, @NonNull MaterialButton drawerLogoutButton,
      @NonNull MaterialButton drawerOpenNotificationSettingsButton,
      @NonNull LinearLayout drawerPanel, @NonNull MaterialButton drawerRefreshButton,
      @NonNull LinearLayout drawerSettingsMenuSection,
      @NonNull LinearLayout drawerSettingsVisualSection, @NonNull RadioButton drawerSoundAlarm,
      @NonNull MaterialCardView drawerSoundCard, @NonNull MaterialCardView drawerSoundMenuCard,
      @NonNull RadioButton drawerSoundNotification,
      @NonNull RadioGroup drawerSoundProfileGroup, @NonNull RadioButton drawerSoundRingtone,
      @NonNull RadioButton drawerSoundSilent, @NonNull TextView drawerSoundSummaryText,
      @NonNull TextView drawerStatusText, @NonNull TextView drawerSubtitleText,
      @NonNull RadioButton drawerThemeModeDark, @NonNull RadioGroup drawerThemeModeGroup,
      @NonNull RadioButton drawerThemeModeLight, @NonNull RadioButton drawerThemeModeSystem,
      @NonNull TextView drawerTitleText, @NonNull MaterialCardView drawerVisualMenuCard,
      @NonNull ImageView languageRestartOrbitalImage,
      @NonNull FrameLayout languageRestartOverlay,
      @NonNull ImageView languageRestartWordmarkImage,
      @NonNull FragmentContainerView navHostFragmentContentMain, @NonNull MaterialToolbar toolbar,
      @NonNull ImageView toolbarBrandImage, @NonNull LinearLayout toolbarContentRow,
      @NonNull TextView toolbarSubtitleText, @NonNull TextView toolbarTitleText,
      @NonNull ImageView toolbarWordmarkImage) {
    // These are plain reference copies with no validation of their own. The non-null guarantee
    // comes entirely from the lookups in bind.
    this.rootView = rootView;
    this.appBarLayout = appBarLayout;
    this.bottomChatsButton = bottomChatsButton;
    this.bottomContactsButton = bottomContactsButton;
    this.bottomDockCard = bottomDockCard;
    this.bottomProfileButton = bottomProfileButton;
    this.bottomSettingsButton = bottomSettingsButton;
    this.drawerAccentForestCard = drawerAccentForestCard;
    this.drawerAccentForestSwatch = drawerAccentForestSwatch;
    this.drawerAccentLilacCard = drawerAccentLilacCard;
    this.drawerAccentLilacSwatch = drawerAccentLilacSwatch;
    this.drawerAccentOceanCard = drawerAccentOceanCard;
    this.drawerAccentOceanSwatch = drawerAccentOceanSwatch;
    this.drawerAccentSunsetCard = drawerAccentSunsetCard;
    this.drawerAccentSunsetSwatch = drawerAccentSunsetSwatch;
    this.drawerBackgroundPreviewGrid = drawerBackgroundPreviewGrid;
    this.drawerBrandOrbitalImage = drawerBrandOrbitalImage;
    this.drawerBrandRow = drawerBrandRow;
    this.drawerBrandWordmarkImage = drawerBrandWordmarkImage;
    this.drawerContactActionsRow = drawerContactActionsRow;
    this.drawerContactListContainer = drawerContactListContainer;
    this.drawerContactsSection = drawerContactsSection;
    this.drawerContentScrollView = drawerContentScrollView;
    this.drawerCreateChannelButton = drawerCreateChannelButton;
    this.drawerCreateGroupButton = drawerCreateGroupButton;
    this.drawerFamilyMenuCard = drawerFamilyMenuCard;
    this.drawerFooterVersionText = drawerFooterVersionText;
    this.drawerForegroundChatSoundSwitch = drawerForegroundChatSoundSwitch;
    this.drawerHeaderActionButton = drawerHeaderActionButton;
    this.drawerHeaderActionsRow = drawerHeaderActionsRow;
    this.drawerLanguageCard = drawerLanguageCard;
    this.drawerLanguageDropdown = drawerLanguageDropdown;
    this.drawerLanguageDropdownLayout = drawerLanguageDropdownLayout;
    // Receives the same root reference that was stored into rootView above.
    this.drawerLayout = drawerLayout;
    this.drawerLoadingIndicator = drawerLoadingIndicator;
    this.drawerLogoutButton = drawerLogoutButton;
    this.drawerOpenNotificationSettingsButton = drawerOpenNotificationSettingsButton;
    this.drawerPanel = drawerPanel;
    this.drawerRefreshButton = drawerRefreshButton;
    this.drawerSettingsMenuSection = drawerSettingsMenuSection;
    this.drawerSettingsVisualSection = drawerSettingsVisualSection;
    this.drawerSoundAlarm = drawerSoundAlarm;
    this.drawerSoundCard = drawerSoundCard;
    this.drawerSoundMenuCard = drawerSoundMenuCard;
    this.drawerSoundNotification = drawerSoundNotification;
    this.drawerSoundProfileGroup = drawerSoundProfileGroup;
    this.drawerSoundRingtone = drawerSoundRingtone;
    this.drawerSoundSilent = drawerSoundSilent;
    this.drawerSoundSummaryText = drawerSoundSummaryText;
    this.drawerStatusText = drawerStatusText;
    this.drawerSubtitleText = drawerSubtitleText;
    this.drawerThemeModeDark = drawerThemeModeDark;
    this.drawerThemeModeGroup = drawerThemeModeGroup;
    this.drawerThemeModeLight = drawerThemeModeLight;
    this.drawerThemeModeSystem = drawerThemeModeSystem;
    this.drawerTitleText = drawerTitleText;
    this.drawerVisualMenuCard = drawerVisualMenuCard;
    this.languageRestartOrbitalImage = languageRestartOrbitalImage;
    this.languageRestartOverlay = languageRestartOverlay;
    this.languageRestartWordmarkImage = languageRestartWordmarkImage;
    this.navHostFragmentContentMain = navHostFragmentContentMain;
    this.toolbar = toolbar;
    this.toolbarBrandImage = toolbarBrandImage;
    this.toolbarContentRow = toolbarContentRow;
    this.toolbarSubtitleText = toolbarSubtitleText;
    this.toolbarTitleText = toolbarTitleText;
    this.toolbarWordmarkImage = toolbarWordmarkImage;
  }

  /**
   * Narrows the View return type of ViewBinding to DrawerLayout, so callers can use drawer methods
   * on the result without casting.
   */
  @Override
  @NonNull
  public DrawerLayout getRoot() {
    return rootView;
  }

  /**
   * Convenience overload for a detached tree: it delegates with no parent and attachToParent
   * false. With no parent, LayoutInflater creates no layout parameters from the root's layout
   * attributes, and the returned root has no parent.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent may be null only when attachToParent is false. With attachToParent true the parent is
   * dereferenced to add the view, so a null parent fails there with a NullPointerException before
   * bind runs.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToRoot false, so LayoutInflater returns the layout's own root
    // rather than the parent. A non-null parent is still used to build matching layout parameters
    // for that root.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // Adding the view by hand after inflation keeps root pointing at the DrawerLayout that bind
    // expects, whatever value attachToParent has.
    if (attachToParent) {
      parent.addView(root);
    }
    // If the fresh tree lacks a required view, bind throws here. By then the root may already have
    // been added to parent.
    return bind(root);
  }

  /**
   * Accepts any view, but the view must be a DrawerLayout whose tree holds every required ID with
   * a compatible class. Each lookup result goes into a typed local, so a view of the wrong class
   * under a required ID raises ClassCastException rather than the missing-ID error.
   */
  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Holds the ID of the lookup in progress. It is set before every lookup, so after a break it
    // names exactly the view that was not found.
    int id;
    // This labeled block is the single exit for all failed lookups: the first null result breaks
    // out and skips every later lookup. Lookups run in alphabetical order of field name, so only
    // the alphabetically first missing ID is reported. On success the block ends in a return, so
    // the code after it runs only on failure.
    missingId: {
      // findChildViewById returns null when no view in the tree under the root carries the ID. For
      // example, if the layout omitted drawerPanel, every lookup through
      // drawerOpenNotificationSettingsButton would succeed. id would then become R.id.drawerPanel,
      // that lookup would return null, and control would jump past the block.
      id = R.id.appBarLayout;
      AppBarLayout appBarLayout = ViewBindings.findChildViewById(rootView, id);
      if (appBarLayout == null) {
        break missingId;
      }

      id = R.id.bottomChatsButton;
      MaterialButton bottomChatsButton = ViewBindings.findChildViewById(rootView, id);
      if (bottomChatsButton == null) {
        break missingId;
      }

      id = R.id.bottomContactsButton;
      MaterialButton bottomContactsButton = ViewBindings.findChildViewById(rootView, id);
      if (bottomContactsButton == null) {
        break missingId;
      }

      id = R.id.bottomDockCard;
      MaterialCardView bottomDockCard = ViewBindings.findChildViewById(rootView, id);
      if (bottomDockCard == null) {
        break missingId;
      }

      id = R.id.bottomProfileButton;
      MaterialButton bottomProfileButton = ViewBindings.findChildViewById(rootView, id);
      if (bottomProfileButton == null) {
        break missingId;
      }

      id = R.id.bottomSettingsButton;
      MaterialButton bottomSettingsButton = ViewBindings.findChildViewById(rootView, id);
      if (bottomSettingsButton == null) {
        break missingId;
      }

      id = R.id.drawerAccentForestCard;
      MaterialCardView drawerAccentForestCard = ViewBindings.findChildViewById(rootView, id);
      if (drawerAccentForestCard == null) {
        break missingId;
      }

      id = R.id.drawerAccentForestSwatch;
      View drawerAccentForestSwatch = ViewBindings.findChildViewById(rootView, id);
      if (drawerAccentForestSwatch == null) {
        break missingId;
      }

      id = R.id.drawerAccentLilacCard;
      MaterialCardView drawerAccentLilacCard = ViewBindings.findChildViewById(rootView, id);
      if (drawerAccentLilacCard == null) {
        break missingId;
      }

      id = R.id.drawerAccentLilacSwatch;
      View drawerAccentLilacSwatch = ViewBindings.findChildViewById(rootView, id);
      if (drawerAccentLilacSwatch == null) {
        break missingId;
      }

      id = R.id.drawerAccentOceanCard;
      MaterialCardView drawerAccentOceanCard = ViewBindings.findChildViewById(rootView, id);
      if (drawerAccentOceanCard == null) {
        break missingId;
      }

      id = R.id.drawerAccentOceanSwatch;
      View drawerAccentOceanSwatch = ViewBindings.findChildViewById(rootView, id);
      if (drawerAccentOceanSwatch == null) {
        break missingId;
      }

      id = R.id.drawerAccentSunsetCard;
      MaterialCardView drawerAccentSunsetCard = ViewBindings.findChildViewById(rootView, id);
      if (drawerAccentSunsetCard == null) {
        break missingId;
      }

      id = R.id.drawerAccentSunsetSwatch;
      View drawerAccentSunsetSwatch = ViewBindings.findChildViewById(rootView, id);
      if (drawerAccentSunsetSwatch == null) {
        break missingId;
      }

      id = R.id.drawerBackgroundPreviewGrid;
      GridLayout drawerBackgroundPreviewGrid = ViewBindings.findChildViewById(rootView, id);
      if (drawerBackgroundPreviewGrid == null) {
        break missingId;
      }

      id = R.id.drawerBrandOrbitalImage;
      ImageView drawerBrandOrbitalImage = ViewBindings.findChildViewById(rootView, id);
      if (drawerBrandOrbitalImage == null) {
        break missingId;
      }

      id = R.id.drawerBrandRow;
      LinearLayout drawerBrandRow = ViewBindings.findChildViewById(rootView, id);
      if (drawerBrandRow == null) {
        break missingId;
      }

      id = R.id.drawerBrandWordmarkImage;
      ImageView drawerBrandWordmarkImage = ViewBindings.findChildViewById(rootView, id);
      if (drawerBrandWordmarkImage == null) {
        break missingId;
      }

      id = R.id.drawerContactActionsRow;
      LinearLayout drawerContactActionsRow = ViewBindings.findChildViewById(rootView, id);
      if (drawerContactActionsRow == null) {
        break missingId;
      }

      id = R.id.drawerContactListContainer;
      LinearLayout drawerContactListContainer = ViewBindings.findChildViewById(rootView, id);
      if (drawerContactListContainer == null) {
        break missingId;
      }

      id = R.id.drawerContactsSection;
      LinearLayout drawerContactsSection = ViewBindings.findChildViewById(rootView, id);
      if (drawerContactsSection == null) {
        break missingId;
      }

      id = R.id.drawerContentScrollView;
      NestedScrollView drawerContentScrollView = ViewBindings.findChildViewById(rootView, id);
      if (drawerContentScrollView == null) {
        break missingId;
      }

      id = R.id.drawerCreateChannelButton;
      MaterialButton drawerCreateChannelButton = ViewBindings.findChildViewById(rootView, id);
      if (drawerCreateChannelButton == null) {
        break missingId;
      }

      id = R.id.drawerCreateGroupButton;
      MaterialButton drawerCreateGroupButton = ViewBindings.findChildViewById(rootView, id);
      if (drawerCreateGroupButton == null) {
        break missingId;
      }

      id = R.id.drawerFamilyMenuCard;
      MaterialCardView drawerFamilyMenuCard = ViewBindings.findChildViewById(rootView, id);
      if (drawerFamilyMenuCard == null) {
        break missingId;
      }

      id = R.id.drawerFooterVersionText;
      TextView drawerFooterVersionText = ViewBindings.findChildViewById(rootView, id);
      if (drawerFooterVersionText == null) {
        break missingId;
      }

      // A view with this ID that is some other switch class, rather than a MaterialSwitch or a
      // subclass, passes the null check but fails at this typed assignment with a
      // ClassCastException.
      id = R.id.drawerForegroundChatSoundSwitch;
      MaterialSwitch drawerForegroundChatSoundSwitch = ViewBindings.findChildViewById(rootView, id);
      if (drawerForegroundChatSoundSwitch == null) {
        break missingId;
      }

      id = R.id.drawerHeaderActionButton;
      MaterialButton drawerHeaderActionButton = ViewBindings.findChildViewById(rootView, id);
      if (drawerHeaderActionButton == null) {
        break missingId;
      }

      id = R.id.drawerHeaderActionsRow;
      LinearLayout drawerHeaderActionsRow = ViewBindings.findChildViewById(rootView, id);
      if (drawerHeaderActionsRow == null) {
        break missingId;
      }

      id = R.id.drawerLanguageCard;
      MaterialCardView drawerLanguageCard = ViewBindings.findChildViewById(rootView, id);
      if (drawerLanguageCard == null) {
        break missingId;
      }

      id = R.id.drawerLanguageDropdown;
      AutoCompleteTextView drawerLanguageDropdown = ViewBindings.findChildViewById(rootView, id);
      if (drawerLanguageDropdown == null) {
        break missingId;
      }

      id = R.id.drawerLanguageDropdownLayout;
      TextInputLayout drawerLanguageDropdownLayout = ViewBindings.findChildViewById(rootView, id);
      if (drawerLanguageDropdownLayout == null) {
        break missingId;
      }

      // The root fills the drawerLayout slot through a cast instead of a lookup. A root that is
      // not a DrawerLayout throws ClassCastException here, after all earlier lookups have already
      // succeeded.
      DrawerLayout drawerLayout = (DrawerLayout) rootView;

      id = R.id.drawerLoadingIndicator;
      ProgressBar drawerLoadingIndicator = ViewBindings.findChildViewById(rootView, id);
      if (drawerLoadingIndicator == null) {
        break missingId;
      }

      id = R.id.drawerLogoutButton;
      MaterialButton drawerLogoutButton = ViewBindings.findChildViewById(rootView, id);
      if (drawerLogoutButton == null) {
        break missingId;
      }

      id = R.id.drawerOpenNotificationSettingsButton;
      MaterialButton drawerOpenNotificationSettingsButton = ViewBindings.findChildViewById(rootView, id);
      if (drawerOpenNotificationSettingsButton == null) {
        break missingId;
      }

      id = R.id.drawerPanel;
      LinearLayout drawerPanel = ViewBindings.findChildViewById(rootView, id);
      if (drawerPanel == null) {
        break missingId;
      }

      id = R.id.drawerRefreshButton;
      MaterialButton drawerRefreshButton = ViewBindings.findChildViewById(rootView, id);
      if (drawerRefreshButton == null) {
        break missingId;
      }

      id = R.id.drawerSettingsMenuSection;
      LinearLayout drawerSettingsMenuSection = ViewBindings.findChildViewById(rootView, id);
      if (drawerSettingsMenuSection == null) {
        break missingId;
      }

      id = R.id.drawerSettingsVisualSection;
      LinearLayout drawerSettingsVisualSection = ViewBindings.findChildViewById(rootView, id);
      if (drawerSettingsVisualSection == null) {
        break missingId;
      }

      // The sound radio buttons, their group and the sound cards are interleaved by name rather
      // than grouped. When several of them are missing, only the one that comes first
      // alphabetically is reported.
      id = R.id.drawerSoundAlarm;
      RadioButton drawerSoundAlarm = ViewBindings.findChildViewById(rootView, id);
      if (drawerSoundAlarm == null) {
        break missingId;
      }

      id = R.id.drawerSoundCard;
      MaterialCardView drawerSoundCard = ViewBindings.findChildViewById(rootView, id);
      if (drawerSoundCard == null) {
        break missingId;
      }

      id = R.id.drawerSoundMenuCard;
      MaterialCardView drawerSoundMenuCard = ViewBindings.findChildViewById(rootView, id);
      if (drawerSoundMenuCard == null) {
        break missingId;
      }

      id = R.id.drawerSoundNotification;
      RadioButton drawerSoundNotification = ViewBindings.findChildViewById(rootView, id);
      if (drawerSoundNotification == null) {
        break missingId;
      }

      id = R.id.drawerSoundProfileGroup;
      RadioGroup drawerSoundProfileGroup = ViewBindings.findChildViewById(rootView, id);
      if (drawerSoundProfileGroup == null) {
        break missingId;
      }

      id = R.id.drawerSoundRingtone;
      RadioButton drawerSoundRingtone = ViewBindings.findChildViewById(rootView, id);
      if (drawerSoundRingtone == null) {
        break missingId;
      }

      id = R.id.drawerSoundSilent;
      RadioButton drawerSoundSilent = ViewBindings.findChildViewById(rootView, id);
      if (drawerSoundSilent == null) {
        break missingId;
      }

      id = R.id.drawerSoundSummaryText;
      TextView drawerSoundSummaryText = ViewBindings.findChildViewById(rootView, id);
      if (drawerSoundSummaryText == null) {
        break missingId;
      }

      id = R.id.drawerStatusText;
      TextView drawerStatusText = ViewBindings.findChildViewById(rootView, id);
      if (drawerStatusText == null) {
        break missingId;
      }

      id = R.id.drawerSubtitleText;
      TextView drawerSubtitleText = ViewBindings.findChildViewById(rootView, id);
      if (drawerSubtitleText == null) {
        break missingId;
      }

      id = R.id.drawerThemeModeDark;
      RadioButton drawerThemeModeDark = ViewBindings.findChildViewById(rootView, id);
      if (drawerThemeModeDark == null) {
        break missingId;
      }

      id = R.id.drawerThemeModeGroup;
      RadioGroup drawerThemeModeGroup = ViewBindings.findChildViewById(rootView, id);
      if (drawerThemeModeGroup == null) {
        break missingId;
      }

      id = R.id.drawerThemeModeLight;
      RadioButton drawerThemeModeLight = ViewBindings.findChildViewById(rootView, id);
      if (drawerThemeModeLight == null) {
        break missingId;
      }

      id = R.id.drawerThemeModeSystem;
      RadioButton drawerThemeModeSystem = ViewBindings.findChildViewById(rootView, id);
      if (drawerThemeModeSystem == null) {
        break missingId;
      }

      id = R.id.drawerTitleText;
      TextView drawerTitleText = ViewBindings.findChildViewById(rootView, id);
      if (drawerTitleText == null) {
        break missingId;
      }

      id = R.id.drawerVisualMenuCard;
      MaterialCardView drawerVisualMenuCard = ViewBindings.findChildViewById(rootView, id);
      if (drawerVisualMenuCard == null) {
        break missingId;
      }

      id = R.id.languageRestartOrbitalImage;
      ImageView languageRestartOrbitalImage = ViewBindings.findChildViewById(rootView, id);
      if (languageRestartOrbitalImage == null) {
        break missingId;
      }

      id = R.id.languageRestartOverlay;
      FrameLayout languageRestartOverlay = ViewBindings.findChildViewById(rootView, id);
      if (languageRestartOverlay == null) {
        break missingId;
      }

      id = R.id.languageRestartWordmarkImage;
      ImageView languageRestartWordmarkImage = ViewBindings.findChildViewById(rootView, id);
      if (languageRestartWordmarkImage == null) {
        break missingId;
      }

      // The ID searched here is nav_host_fragment_content_main, regardless of the field's
      // camelCase name.
      id = R.id.nav_host_fragment_content_main;
      FragmentContainerView navHostFragmentContentMain = ViewBindings.findChildViewById(rootView, id);
      if (navHostFragmentContentMain == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.toolbarBrandImage;
      ImageView toolbarBrandImage = ViewBindings.findChildViewById(rootView, id);
      if (toolbarBrandImage == null) {
        break missingId;
      }

      id = R.id.toolbarContentRow;
      LinearLayout toolbarContentRow = ViewBindings.findChildViewById(rootView, id);
      if (toolbarContentRow == null) {
        break missingId;
      }

      id = R.id.toolbarSubtitleText;
      TextView toolbarSubtitleText = ViewBindings.findChildViewById(rootView, id);
      if (toolbarSubtitleText == null) {
        break missingId;
      }

      id = R.id.toolbarTitleText;
      TextView toolbarTitleText = ViewBindings.findChildViewById(rootView, id);
      if (toolbarTitleText == null) {
        break missingId;
      }

      // This is the last required lookup. Reaching the return below means all 65 lookups
      // succeeded, with the root covering the 66th public field.
      id = R.id.toolbarWordmarkImage;
      ImageView toolbarWordmarkImage = ViewBindings.findChildViewById(rootView, id);
      if (toolbarWordmarkImage == null) {
        break missingId;
      }

      // The root is passed twice, once as rootView and once as drawerLayout. The argument order
      // must mirror the constructor's parameter list exactly, because adjacent parameters often
      // share a type and a misplacement would compile.
      return new ActivityMainBinding((DrawerLayout) rootView, appBarLayout, bottomChatsButton,
          bottomContactsButton, bottomDockCard, bottomProfileButton, bottomSettingsButton,
          drawerAccentForestCard, drawerAccentForestSwatch, drawerAccentLilacCard,
          drawerAccentLilacSwatch, drawerAccentOceanCard, drawerAccentOceanSwatch,
          drawerAccentSunsetCard, drawerAccentSunsetSwatch, drawerBackgroundPreviewGrid,
          drawerBrandOrbitalImage, drawerBrandRow, drawerBrandWordmarkImage,
          drawerContactActionsRow, drawerContactListContainer, drawerContactsSection,
          drawerContentScrollView, drawerCreateChannelButton, drawerCreateGroupButton,
          drawerFamilyMenuCard, drawerFooterVersionText, drawerForegroundChatSoundSwitch,
          drawerHeaderActionButton, drawerHeaderActionsRow, drawerLanguageCard, drawerLanguageDropdown,
          drawerLanguageDropdownLayout, drawerLayout, drawerLoadingIndicator, drawerLogoutButton,
          drawerOpenNotificationSettingsButton, drawerPanel, drawerRefreshButton,
          drawerSettingsMenuSection, drawerSettingsVisualSection, drawerSoundAlarm, drawerSoundCard,
          drawerSoundMenuCard, drawerSoundNotification, drawerSoundProfileGroup, drawerSoundRingtone,
          drawerSoundSilent, drawerSoundSummaryText, drawerStatusText, drawerSubtitleText,
          drawerThemeModeDark, drawerThemeModeGroup, drawerThemeModeLight, drawerThemeModeSystem,
          drawerTitleText, drawerVisualMenuCard, languageRestartOrbitalImage, languageRestartOverlay,
          languageRestartWordmarkImage, navHostFragmentContentMain, toolbar, toolbarBrandImage,
          toolbarContentRow, toolbarSubtitleText, toolbarTitleText, toolbarWordmarkImage);
    }
    // Reached only through a break, so id holds the missing view's ID. getResourceName turns it
    // into a name of the form package:id/entry for the message, such as one ending in
    // id/drawerPanel in the case above.
    String missingId = rootView.getResources().getResourceName(id);
    // A NullPointerException here signals a layout that lacks a required view rather than a null
    // argument. inflate does not catch it, so it propagates to the inflate caller as well.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

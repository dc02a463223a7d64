/*
 * Binds the settings screen's layout to 32 typed view references held in public final fields.
 * Callers get an instance from either inflate overload, which builds the tree from
 * fragment_settings and passes its root to bind, or by calling bind on an existing root. bind
 * finds the children one by one in a fixed order and throws a NullPointerException at the first id
 * that yields no view. Otherwise it casts the root to NestedScrollView and hands everything to the
 * private constructor. No state besides these references is kept.
 */
package io.alsabex.fluxs.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.materialswitch.MaterialSwitch;

import io.alsabex.fluxs.R;

/**
 * Fields are never reassigned, and because bind checks every child before constructing, none of
 * them can be null in a built instance.
 */
public final class FragmentSettingsBinding implements ViewBinding {
  /**
   * The object bind received; only getRoot exposes it.
   */
  @NonNull
  private final NestedScrollView rootView;

  /**
   * There are four accent cards, each paired by name with a separate swatch view; this class holds
   * no selection state for them.
   */
  @NonNull
  public final MaterialCardView accentForestCard;

  /**
   * Declared as plain View, so the lookup accepts a view of any class under this id and cannot
   * fail on type.
   */
  @NonNull
  public final View accentForestSwatch;

  @NonNull
  public final MaterialCardView accentLilacCard;

  @NonNull
  public final View accentLilacSwatch;

  @NonNull
  public final MaterialCardView accentOceanCard;

  @NonNull
  public final View accentOceanSwatch;

  @NonNull
  public final MaterialCardView accentSunsetCard;

  @NonNull
  public final View accentSunsetSwatch;

  @NonNull
  public final RadioButton languageModeEnglish;

  /**
   * The group and its three language RadioButtons are separate fields, each found independently
   * from the root; bind does not check that the buttons sit inside this group.
   */
  @NonNull
  public final RadioGroup languageModeGroup;

  @NonNull
  public final RadioButton languageModeRussian;

  @NonNull
  public final RadioButton languageModeSystem;

  @NonNull
  public final TextView settingsAppVersionText;

  @NonNull
  public final MaterialCardView settingsBotsCard;

  @NonNull
  public final MaterialButton settingsCheckUpdateButton;

  @NonNull
  public final TextView settingsFooterVersionText;

  @NonNull
  public final MaterialSwitch settingsForegroundChatSoundSwitch;

  @NonNull
  public final MaterialButton settingsOpenNotificationSettingsButton;

  @NonNull
  public final MaterialButton settingsPrivacyPolicyButton;

  @NonNull
  public final MaterialCardView settingsPrivacyPolicyCard;

  @NonNull
  public final RadioButton settingsSoundAlarm;

  @NonNull
  public final RadioButton settingsSoundNotification;

  /**
   * The group and its four sound buttons are bound the same way as the language and theme groups,
   * with no link checked between them.
   */
  @NonNull
  public final RadioGroup settingsSoundProfileGroup;

  @NonNull
  public final RadioButton settingsSoundRingtone;

  @NonNull
  public final RadioButton settingsSoundSilent;

  @NonNull
  public final TextView settingsSoundSummaryText;

  @NonNull
  public final TextView settingsStatusText;

  @NonNull
  public final TextView settingsUpdateStatusText;

  @NonNull
  public final RadioButton themeModeDark;

  @NonNull
  public final RadioGroup themeModeGroup;

  @NonNull
  public final RadioButton themeModeLight;

  @NonNull
  public final RadioButton themeModeSystem;

  /**
   * Parameter order matches both the field order and the order in which bind finds the views; bind
   * is the only caller in this class.
   */
  private FragmentSettingsBinding(@NonNull NestedScrollView rootView,
      @NonNull MaterialCardView accentForestCard, @NonNull View accentForestSwatch,
      @NonNull MaterialCardView accentLilacCard, @NonNull View accentLilacSwatch,
      @NonNull MaterialCardView accentOceanCard, @NonNull View accentOceanSwatch,
      @NonNull MaterialCardView accentSunsetCard, @NonNull View accentSunsetSwatch,
      @NonNull RadioButton languageModeEnglish, @NonNull RadioGroup languageModeGroup,
      @NonNull RadioButton languageModeRussian, @NonNull RadioButton languageModeSystem,
      @NonNull TextView settingsAppVersionText, @NonNull MaterialCardView settingsBotsCard,
      @NonNull MaterialButton settingsCheckUpdateButton, @NonNull TextView settingsFooterVersionText,
      @NonNull MaterialSwitch settingsForegroundChatSoundSwitch,
      @NonNull MaterialButton settingsOpenNotificationSettingsButton,
      @NonNull MaterialButton settingsPrivacyPolicyButton,
      @NonNull MaterialCardView settingsPrivacyPolicyCard,
      @NonNull RadioButton settingsSoundAlarm,
      @NonNull RadioButton settingsSoundNotification,
      @NonNull RadioGroup settingsSoundProfileGroup,
      @NonNull RadioButton settingsSoundRingtone, @NonNull RadioButton settingsSoundSilent,
      @NonNull TextView settingsSoundSummaryText,
      @NonNull TextView settingsStatusText, @NonNull TextView settingsUpdateStatusText,
      @NonNull RadioButton themeModeDark, @NonNull RadioGroup themeModeGroup,
      @NonNull RadioButton themeModeLight, @NonNull RadioButton themeModeSystem) {
    this.rootView = rootView;
    this.accentForestCard = accentForestCard;
    this.accentForestSwatch = accentForestSwatch;
    this.accentLilacCard = accentLilacCard;
    this.accentLilacSwatch = accentLilacSwatch;
    this.accentOceanCard = accentOceanCard;
    this.accentOceanSwatch = accentOceanSwatch;
    this.accentSunsetCard = accentSunsetCard;
    this.accentSunsetSwatch = accentSunsetSwatch;
    this.languageModeEnglish = languageModeEnglish;
    this.languageModeGroup = languageModeGroup;
    this.languageModeRussian = languageModeRussian;
    this.languageModeSystem = languageModeSystem;
    this.settingsAppVersionText = settingsAppVersionText;
    this.settingsBotsCard = settingsBotsCard;
    this.settingsCheckUpdateButton = settingsCheckUpdateButton;
    this.settingsFooterVersionText = settingsFooterVersionText;
    this.settingsForegroundChatSoundSwitch = settingsForegroundChatSoundSwitch;
    this.settingsOpenNotificationSettingsButton = settingsOpenNotificationSettingsButton;
    this.settingsPrivacyPolicyButton = settingsPrivacyPolicyButton;
    this.settingsPrivacyPolicyCard = settingsPrivacyPolicyCard;
    this.settingsSoundAlarm = settingsSoundAlarm;
    this.settingsSoundNotification = settingsSoundNotification;
    this.settingsSoundProfileGroup = settingsSoundProfileGroup;
    this.settingsSoundRingtone = settingsSoundRingtone;
    this.settingsSoundSilent = settingsSoundSilent;
    this.settingsSoundSummaryText = settingsSoundSummaryText;
    this.settingsStatusText = settingsStatusText;
    this.settingsUpdateStatusText = settingsUpdateStatusText;
    this.themeModeDark = themeModeDark;
    this.themeModeGroup = themeModeGroup;
    this.themeModeLight = themeModeLight;
    this.themeModeSystem = themeModeSystem;
  }

  /**
   * Returns the stored root without any further lookup.
   */
  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root's layout_ attributes have nothing to build layout params
   * from and are not applied; the result is attached nowhere.
   */
  @NonNull
  public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false regardless of attachToParent, so inflate returns the layout root
    // itself; when given, parent only supplies layout params.
    View root = inflater.inflate(R.layout.fragment_settings, parent, false);
    // Attaching happens here instead, which needs a non-null parent whenever attachToParent is
    // true, or addView throws a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    // A missing view fails in bind after the root may already have been added to parent.
    return bind(root);
  }

  /**
   * Works on any root inflated from a layout containing all 32 ids, provided that root is a
   * NestedScrollView.
   */
  @NonNull
  public static FragmentSettingsBinding bind(@NonNull View rootView) {
    // Looks up every required child view; the first missing id breaks out and is reported.
    int id;
    // Success leaves through the return at the end of the block; every failed check breaks out,
    // and only then does the code after the block run.
    missingId: {
      // id is set before each lookup so the failure path can name the view not found. With
      // accentForestCard absent, id stays R.id.accentForestCard and none of the other 31 lookups
      // run.
      id = R.id.accentForestCard;
      // findChildViewById walks rootView's descendants for the id; the generic result is cast to
      // the local type, so a view of the wrong class raises ClassCastException before reaching the
      // missing-id message.
      MaterialCardView accentForestCard = ViewBindings.findChildViewById(rootView, id);
      if (accentForestCard == null) {
        break missingId;
      }

      id = R.id.accentForestSwatch;
      View accentForestSwatch = ViewBindings.findChildViewById(rootView, id);
      if (accentForestSwatch == null) {
        break missingId;
      }

      id = R.id.accentLilacCard;
      MaterialCardView accentLilacCard = ViewBindings.findChildViewById(rootView, id);
      if (accentLilacCard == null) {
        break missingId;
      }

      id = R.id.accentLilacSwatch;
      View accentLilacSwatch = ViewBindings.findChildViewById(rootView, id);
      if (accentLilacSwatch == null) {
        break missingId;
      }

      id = R.id.accentOceanCard;
      MaterialCardView accentOceanCard = ViewBindings.findChildViewById(rootView, id);
      if (accentOceanCard == null) {
        break missingId;
      }

      id = R.id.accentOceanSwatch;
      View accentOceanSwatch = ViewBindings.findChildViewById(rootView, id);
      if (accentOceanSwatch == null) {
        break missingId;
      }

      id = R.id.accentSunsetCard;
      MaterialCardView accentSunsetCard = ViewBindings.findChildViewById(rootView, id);
      if (accentSunsetCard == null) {
        break missingId;
      }

      id = R.id.accentSunsetSwatch;
      View accentSunsetSwatch = ViewBindings.findChildViewById(rootView, id);
      if (accentSunsetSwatch == null) {
        break missingId;
      }

      id = R.id.languageModeEnglish;
      RadioButton languageModeEnglish = ViewBindings.findChildViewById(rootView, id);
      if (languageModeEnglish == null) {
        break missingId;
      }

      // The group is found like any other view; finding it says nothing about the buttons looked
      // up just before and after it.
      id = R.id.languageModeGroup;
      RadioGroup languageModeGroup = ViewBindings.findChildViewById(rootView, id);
      if (languageModeGroup == null) {
        break missingId;
      }

      id = R.id.languageModeRussian;
      RadioButton languageModeRussian = ViewBindings.findChildViewById(rootView, id);
      if (languageModeRussian == null) {
        break missingId;
      }

      id = R.id.languageModeSystem;
      RadioButton languageModeSystem = ViewBindings.findChildViewById(rootView, id);
      if (languageModeSystem == null) {
        break missingId;
      }

      id = R.id.settingsAppVersionText;
      TextView settingsAppVersionText = ViewBindings.findChildViewById(rootView, id);
      if (settingsAppVersionText == null) {
        break missingId;
      }

      id = R.id.settingsBotsCard;
      MaterialCardView settingsBotsCard = ViewBindings.findChildViewById(rootView, id);
      if (settingsBotsCard == null) {
        break missingId;
      }

      id = R.id.settingsCheckUpdateButton;
      MaterialButton settingsCheckUpdateButton = ViewBindings.findChildViewById(rootView, id);
      if (settingsCheckUpdateButton == null) {
        break missingId;
      }

      id = R.id.settingsFooterVersionText;
      TextView settingsFooterVersionText = ViewBindings.findChildViewById(rootView, id);
      if (settingsFooterVersionText == null) {
        break missingId;
      }

      id = R.id.settingsForegroundChatSoundSwitch;
      MaterialSwitch settingsForegroundChatSoundSwitch = ViewBindings.findChildViewById(rootView, id);
      if (settingsForegroundChatSoundSwitch == null) {
        break missingId;
      }

      id = R.id.settingsOpenNotificationSettingsButton;
      MaterialButton settingsOpenNotificationSettingsButton = ViewBindings.findChildViewById(rootView, id);
      if (settingsOpenNotificationSettingsButton == null) {
        break missingId;
      }

      id = R.id.settingsPrivacyPolicyButton;
      MaterialButton settingsPrivacyPolicyButton = ViewBindings.findChildViewById(rootView, id);
      if (settingsPrivacyPolicyButton == null) {
        break missingId;
      }

      id = R.id.settingsPrivacyPolicyCard;
      MaterialCardView settingsPrivacyPolicyCard = ViewBindings.findChildViewById(rootView, id);
      if (settingsPrivacyPolicyCard == null) {
        break missingId;
      }

      id = R.id.settingsSoundAlarm;
      RadioButton settingsSoundAlarm = ViewBindings.findChildViewById(rootView, id);
      if (settingsSoundAlarm == null) {
        break missingId;
      }

      id = R.id.settingsSoundNotification;
      RadioButton settingsSoundNotification = ViewBindings.findChildViewById(rootView, id);
      if (settingsSoundNotification == null) {
        break missingId;
      }

      id = R.id.settingsSoundProfileGroup;
      RadioGroup settingsSoundProfileGroup = ViewBindings.findChildViewById(rootView, id);
      if (settingsSoundProfileGroup == null) {
        break missingId;
      }

      id = R.id.settingsSoundRingtone;
      RadioButton settingsSoundRingtone = ViewBindings.findChildViewById(rootView, id);
      if (settingsSoundRingtone == null) {
        break missingId;
      }

      id = R.id.settingsSoundSilent;
      RadioButton settingsSoundSilent = ViewBindings.findChildViewById(rootView, id);
      if (settingsSoundSilent == null) {
        break missingId;
      }

      id = R.id.settingsSoundSummaryText;
      TextView settingsSoundSummaryText = ViewBindings.findChildViewById(rootView, id);
      if (settingsSoundSummaryText == null) {
        break missingId;
      }

      id = R.id.settingsStatusText;
      TextView settingsStatusText = ViewBindings.findChildViewById(rootView, id);
      if (settingsStatusText == null) {
        break missingId;
      }

      id = R.id.settingsUpdateStatusText;
      TextView settingsUpdateStatusText = ViewBindings.findChildViewById(rootView, id);
      if (settingsUpdateStatusText == null) {
        break missingId;
      }

      id = R.id.themeModeDark;
      RadioButton themeModeDark = ViewBindings.findChildViewById(rootView, id);
      if (themeModeDark == null) {
        break missingId;
      }

      // The group sits between themeModeDark and themeModeLight in lookup order, so a missing
      // group is reported only if themeModeDark was found first.
      id = R.id.themeModeGroup;
      RadioGroup themeModeGroup = ViewBindings.findChildViewById(rootView, id);
      if (themeModeGroup == null) {
        break missingId;
      }

      id = R.id.themeModeLight;
      RadioButton themeModeLight = ViewBindings.findChildViewById(rootView, id);
      if (themeModeLight == null) {
        break missingId;
      }

      // This is the thirty-second and last check; passing it is the only way to reach the
      // constructor.
      id = R.id.themeModeSystem;
      RadioButton themeModeSystem = ViewBindings.findChildViewById(rootView, id);
      if (themeModeSystem == null) {
        break missingId;
      }

      // The root is cast only here, after all child lookups, so a root of another type fails with
      // ClassCastException even though every child was found.
      return new FragmentSettingsBinding((NestedScrollView) rootView, accentForestCard,
          accentForestSwatch, accentLilacCard, accentLilacSwatch, accentOceanCard, accentOceanSwatch,
          accentSunsetCard, accentSunsetSwatch, languageModeEnglish, languageModeGroup,
          languageModeRussian, languageModeSystem, settingsAppVersionText, settingsBotsCard,
          settingsCheckUpdateButton, settingsFooterVersionText, settingsForegroundChatSoundSwitch,
          settingsOpenNotificationSettingsButton, settingsPrivacyPolicyButton,
          settingsPrivacyPolicyCard, settingsSoundAlarm,
          settingsSoundNotification, settingsSoundProfileGroup, settingsSoundRingtone,
          settingsSoundSilent, settingsSoundSummaryText, settingsStatusText,
          settingsUpdateStatusText, themeModeDark, themeModeGroup, themeModeLight, themeModeSystem);
    }
    // getResourceName gives the full name, e.g. "io.alsabex.fluxs:id/themeModeGroup",
    // naming the view the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    // Only one id is reported per failure, the first missing in lookup order, so correcting it may
    // expose the next missing view on the following call.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

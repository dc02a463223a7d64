/*
 * Binds the family-location layout, rooted in a NestedScrollView, to fifteen typed fields. These
 * are text views for the titles, status, badge, accuracy, battery, provider, update time and map
 * placeholder, plus a history container, two buttons, a progress bar and a WebView. Control runs
 * from inflate to bind to the private constructor. bind checks every id before any field is set,
 * so a binding either holds all fifteen views or is never created. No state is shared between
 * instances; each binding only keeps references into the one tree it was built from.
 */
package io.alsabex.fluxs.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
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

public final class FragmentFamilyLocationBinding implements ViewBinding {
  /**
   * Kept private; getRoot returns it typed as NestedScrollView, the class bind casts its argument
   * to.
   */
  @NonNull
  private final NestedScrollView rootView;

  /**
   * Declared as LinearLayout, so code that adds history rows can use that class directly; bind
   * requires the view under this id to be one.
   */
  @NonNull
  public final LinearLayout familyHistoryContainer;

  @NonNull
  public final TextView familyHistoryTitleText;

  @NonNull
  public final TextView familyLocationAccuracyText;

  @NonNull
  public final TextView familyLocationBatteryText;

  @NonNull
  public final ProgressBar familyLocationLoadingIndicator;

  @NonNull
  public final MaterialButton familyLocationOpenMapButton;

  @NonNull
  public final TextView familyLocationProviderText;

  @NonNull
  public final MaterialButton familyLocationRefreshButton;

  @NonNull
  public final TextView familyLocationStatusBadgeText;

  @NonNull
  public final TextView familyLocationStatusText;

  @NonNull
  public final TextView familyLocationSubtitleText;

  @NonNull
  public final TextView familyLocationTitleText;

  @NonNull
  public final TextView familyLocationUpdatedText;

  /**
   * The placeholder text and the WebView are both required: bind treats neither as optional, so a
   * layout that omits either one fails to bind.
   */
  @NonNull
  public final TextView familyMapPlaceholderText;

  @NonNull
  public final WebView familyMapView;

  /**
   * Reachable only from bind, which calls it after all fifteen lookups return non-null views; each
   * field is set exactly once, so a binding never changes which views it points to.
   */
  private FragmentFamilyLocationBinding(@NonNull NestedScrollView rootView,
      @NonNull LinearLayout familyHistoryContainer, @NonNull TextView familyHistoryTitleText,
      @NonNull TextView familyLocationAccuracyText, @NonNull TextView familyLocationBatteryText,
      @NonNull ProgressBar familyLocationLoadingIndicator,
      @NonNull MaterialButton familyLocationOpenMapButton,
      @NonNull TextView familyLocationProviderText,
      @NonNull MaterialButton familyLocationRefreshButton,
      @NonNull TextView familyLocationStatusBadgeText, @NonNull TextView familyLocationStatusText,
      @NonNull TextView familyLocationSubtitleText, @NonNull TextView familyLocationTitleText,
      @NonNull TextView familyLocationUpdatedText, @NonNull TextView familyMapPlaceholderText,
      @NonNull WebView familyMapView) {
    this.rootView = rootView;
    this.familyHistoryContainer = familyHistoryContainer;
    this.familyHistoryTitleText = familyHistoryTitleText;
    this.familyLocationAccuracyText = familyLocationAccuracyText;
    this.familyLocationBatteryText = familyLocationBatteryText;
    this.familyLocationLoadingIndicator = familyLocationLoadingIndicator;
    this.familyLocationOpenMapButton = familyLocationOpenMapButton;
    this.familyLocationProviderText = familyLocationProviderText;
    this.familyLocationRefreshButton = familyLocationRefreshButton;
    this.familyLocationStatusBadgeText = familyLocationStatusBadgeText;
    this.familyLocationStatusText = familyLocationStatusText;
    this.familyLocationSubtitleText = familyLocationSubtitleText;
    this.familyLocationTitleText = familyLocationTitleText;
    this.familyLocationUpdatedText = familyLocationUpdatedText;
    this.familyMapPlaceholderText = familyMapPlaceholderText;
    this.familyMapView = familyMapView;
  }

  /**
   * Same object bind received, typed narrower than ViewBinding's View so callers need no cast.
   */
  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  /**
   * Delegates with a null parent and no attachment, so the caller receives a detached root and
   * must add it to a hierarchy itself.
   */
  @NonNull
  public static FragmentFamilyLocationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentFamilyLocationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so layout params can be built for the root; an attaching inflate
    // would return the parent instead of the layout root, which bind needs.
    View root = inflater.inflate(R.layout.fragment_family_location, parent, false);
    // Dereferences parent, so attachToParent true must come with a non-null parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Each lookup overwrites id before searching, so a break carries out exactly the id that failed.
   * Example: if only familyMapView is missing, the first fourteen lookups succeed, the fifteenth
   * breaks, and the error names the map view.
   */
  @NonNull
  public static FragmentFamilyLocationBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.familyHistoryContainer;
      LinearLayout familyHistoryContainer = ViewBindings.findChildViewById(rootView, id);
      if (familyHistoryContainer == null) {
        break missingId;
      }

      id = R.id.familyHistoryTitleText;
      TextView familyHistoryTitleText = ViewBindings.findChildViewById(rootView, id);
      if (familyHistoryTitleText == null) {
        break missingId;
      }

      id = R.id.familyLocationAccuracyText;
      TextView familyLocationAccuracyText = ViewBindings.findChildViewById(rootView, id);
      if (familyLocationAccuracyText == null) {
        break missingId;
      }

      id = R.id.familyLocationBatteryText;
      TextView familyLocationBatteryText = ViewBindings.findChildViewById(rootView, id);
      if (familyLocationBatteryText == null) {
        break missingId;
      }

      id = R.id.familyLocationLoadingIndicator;
      ProgressBar familyLocationLoadingIndicator = ViewBindings.findChildViewById(rootView, id);
      if (familyLocationLoadingIndicator == null) {
        break missingId;
      }

      id = R.id.familyLocationOpenMapButton;
      MaterialButton familyLocationOpenMapButton = ViewBindings.findChildViewById(rootView, id);
      if (familyLocationOpenMapButton == null) {
        break missingId;
      }

      id = R.id.familyLocationProviderText;
      TextView familyLocationProviderText = ViewBindings.findChildViewById(rootView, id);
      if (familyLocationProviderText == null) {
        break missingId;
      }

      id = R.id.familyLocationRefreshButton;
      MaterialButton familyLocationRefreshButton = ViewBindings.findChildViewById(rootView, id);
      if (familyLocationRefreshButton == null) {
        break missingId;
      }

      id = R.id.familyLocationStatusBadgeText;
      TextView familyLocationStatusBadgeText = ViewBindings.findChildViewById(rootView, id);
      if (familyLocationStatusBadgeText == null) {
        break missingId;
      }

      id = R.id.familyLocationStatusText;
      TextView familyLocationStatusText = ViewBindings.findChildViewById(rootView, id);
      if (familyLocationStatusText == null) {
        break missingId;
      }

      id = R.id.familyLocationSubtitleText;
      TextView familyLocationSubtitleText = ViewBindings.findChildViewById(rootView, id);
      if (familyLocationSubtitleText == null) {
        break missingId;
      }

      id = R.id.familyLocationTitleText;
      TextView familyLocationTitleText = ViewBindings.findChildViewById(rootView, id);
      if (familyLocationTitleText == null) {
        break missingId;
      }

      id = R.id.familyLocationUpdatedText;
      TextView familyLocationUpdatedText = ViewBindings.findChildViewById(rootView, id);
      if (familyLocationUpdatedText == null) {
        break missingId;
      }

      id = R.id.familyMapPlaceholderText;
      TextView familyMapPlaceholderText = ViewBindings.findChildViewById(rootView, id);
      if (familyMapPlaceholderText == null) {
        break missingId;
      }

      id = R.id.familyMapView;
      // The generic result is cast to WebView at this assignment; a view of another class under
      // this id throws ClassCastException rather than the missing-view error.
      WebView familyMapView = ViewBindings.findChildViewById(rootView, id);
      if (familyMapView == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a NestedScrollView; a different root throws
      // ClassCastException here even when every child was found.
      return new FragmentFamilyLocationBinding((NestedScrollView) rootView, familyHistoryContainer,
          familyHistoryTitleText, familyLocationAccuracyText, familyLocationBatteryText,
          familyLocationLoadingIndicator, familyLocationOpenMapButton, familyLocationProviderText,
          familyLocationRefreshButton, familyLocationStatusBadgeText, familyLocationStatusText,
          familyLocationSubtitleText, familyLocationTitleText, familyLocationUpdatedText,
          familyMapPlaceholderText, familyMapView);
    }
    // Reached only after a break; getResourceName yields the package:type/name form of the missing
    // id for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing before construction keeps any caller from ever seeing a binding with some views
    // absent.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

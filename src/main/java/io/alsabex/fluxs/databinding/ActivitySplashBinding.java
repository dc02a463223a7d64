package io.alsabex.fluxs.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.alsabex.fluxs.R;

/**
 * Typed handles to the two images of activity_splash; both are non-null once bind returns.
 */
public final class ActivitySplashBinding implements ViewBinding {
    public final ImageView splashOrbitalImage;

    public final ImageView splashWordmarkImage;

    private final FrameLayout rootView;

    private ActivitySplashBinding(FrameLayout rootView, ImageView splashOrbitalImage,
            ImageView splashWordmarkImage) {
        this.rootView = rootView;
        this.splashOrbitalImage = splashOrbitalImage;
        this.splashWordmarkImage = splashWordmarkImage;
    }

    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    public static ActivitySplashBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivitySplashBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // The parent only supplies layout params here. It is attached below so that root stays the
        // inflated layout, not the parent.
        View root = inflater.inflate(R.layout.activity_splash, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivitySplashBinding bind(View rootView) {
        int id;
        // id always holds the id being looked up, so a break reports the first missing view in
        // this order.
        missingId: {
            id = R.id.splashOrbitalImage;
            ImageView splashOrbitalImage = (ImageView) ViewBindings.findChildViewById(rootView, id);
            if (splashOrbitalImage == null) {
                break missingId;
            }

            id = R.id.splashWordmarkImage;
            ImageView splashWordmarkImage = (ImageView) ViewBindings.findChildViewById(rootView, id);
            if (splashWordmarkImage == null) {
                break missingId;
            }

            // rootView must be a FrameLayout, or this cast throws ClassCastException.
            return new ActivitySplashBinding((FrameLayout) rootView, splashOrbitalImage,
                    splashWordmarkImage);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}

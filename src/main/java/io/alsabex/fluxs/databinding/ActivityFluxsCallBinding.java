package io.alsabex.fluxs.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import io.alsabex.fluxs.R;

/**
 * Typed handles to the views of activity_fluxs_call. Every public field is non-null, because bind
 * never constructs the object unless all twelve views are found.
 */
public final class ActivityFluxsCallBinding implements ViewBinding {
    public final MaterialButton acceptButton;

    public final LinearLayout activeActionsRow;

    public final TextView callAvatarText;

    public final TextView callDebugText;

    public final TextView callStatusText;

    public final TextView callTimerText;

    public final TextView callTitleText;

    public final MaterialButton endButton;

    public final LinearLayout incomingActionsRow;

    public final MaterialButton muteButton;

    public final MaterialButton rejectButton;

    public final MaterialButton speakerButton;

    private final LinearLayout rootView;

    private ActivityFluxsCallBinding(LinearLayout rootView, MaterialButton acceptButton,
            LinearLayout activeActionsRow, TextView callAvatarText, TextView callDebugText,
            TextView callStatusText, TextView callTimerText, TextView callTitleText,
            MaterialButton endButton, LinearLayout incomingActionsRow, MaterialButton muteButton,
            MaterialButton rejectButton, MaterialButton speakerButton) {
        this.rootView = rootView;
        this.acceptButton = acceptButton;
        this.activeActionsRow = activeActionsRow;
        this.callAvatarText = callAvatarText;
        this.callDebugText = callDebugText;
        this.callStatusText = callStatusText;
        this.callTimerText = callTimerText;
        this.callTitleText = callTitleText;
        this.endButton = endButton;
        this.incomingActionsRow = incomingActionsRow;
        this.muteButton = muteButton;
        this.rejectButton = rejectButton;
        this.speakerButton = speakerButton;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * With no parent, the root gets no layout params from a container until the caller attaches
     * it.
     */
    public static ActivityFluxsCallBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivityFluxsCallBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // Inflating with attachToParent false and adding the view afterwards keeps root as the
        // inflated layout itself; with true, inflate would return the parent instead. A non-null
        // parent still supplies layout params.
        View root = inflater.inflate(R.layout.activity_fluxs_call, parent, false);
        // Passing true with a null parent throws NullPointerException at addView.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityFluxsCallBinding bind(View rootView) {
        int id;
        // Each lookup stores its id before searching, so a break leaves id naming the first view
        // in this order that was not found. Reordering the lookups changes which id the error
        // reports, not whether binding fails.
        missingId: {
            id = R.id.acceptButton;
            MaterialButton acceptButton = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
            if (acceptButton == null) {
                break missingId;
            }

            id = R.id.activeActionsRow;
            LinearLayout activeActionsRow = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (activeActionsRow == null) {
                break missingId;
            }

            id = R.id.callAvatarText;
            TextView callAvatarText = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (callAvatarText == null) {
                break missingId;
            }

            id = R.id.callDebugText;
            TextView callDebugText = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (callDebugText == null) {
                break missingId;
            }

            id = R.id.callStatusText;
            TextView callStatusText = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (callStatusText == null) {
                break missingId;
            }

            id = R.id.callTimerText;
            TextView callTimerText = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (callTimerText == null) {
                break missingId;
            }

            id = R.id.callTitleText;
            TextView callTitleText = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (callTitleText == null) {
                break missingId;
            }

            id = R.id.endButton;
            MaterialButton endButton = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
            if (endButton == null) {
                break missingId;
            }

            id = R.id.incomingActionsRow;
            LinearLayout incomingActionsRow = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (incomingActionsRow == null) {
                break missingId;
            }

            id = R.id.muteButton;
            MaterialButton muteButton = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
            if (muteButton == null) {
                break missingId;
            }

            id = R.id.rejectButton;
            MaterialButton rejectButton = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
            if (rejectButton == null) {
                break missingId;
            }

            id = R.id.speakerButton;
            MaterialButton speakerButton = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
            if (speakerButton == null) {
                break missingId;
            }

            // The cast throws ClassCastException if rootView is not a LinearLayout, for example a
            // view from another layout.
            return new ActivityFluxsCallBinding((LinearLayout) rootView, acceptButton,
                    activeActionsRow, callAvatarText, callDebugText, callStatusText, callTimerText,
                    callTitleText, endButton, incomingActionsRow, muteButton, rejectButton,
                    speakerButton);
        }
        // Reached only through a break. The resource name makes the message identify the view by
        // name rather than by a bare integer id.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}

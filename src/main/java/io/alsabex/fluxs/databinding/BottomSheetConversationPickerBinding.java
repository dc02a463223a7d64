package io.alsabex.fluxs.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.tabs.TabLayout;

import io.alsabex.fluxs.R;

/**
 * Typed handles to bottom_sheet_conversation_picker: two recyclers, a tab layout and an action
 * button. bind either fills all four or throws.
 */
public final class BottomSheetConversationPickerBinding implements ViewBinding {
    public final RecyclerView composerEmojiRecycler;

    public final MaterialButton composerPickerActionButton;

    public final TabLayout composerPickerTabs;

    public final RecyclerView composerStickerRecycler;

    private final LinearLayout rootView;

    private BottomSheetConversationPickerBinding(LinearLayout rootView,
            RecyclerView composerEmojiRecycler, MaterialButton composerPickerActionButton,
            TabLayout composerPickerTabs, RecyclerView composerStickerRecycler) {
        this.rootView = rootView;
        this.composerEmojiRecycler = composerEmojiRecycler;
        this.composerPickerActionButton = composerPickerActionButton;
        this.composerPickerTabs = composerPickerTabs;
        this.composerStickerRecycler = composerStickerRecycler;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * With no parent, the root has no layout params until the caller attaches it.
     */
    public static BottomSheetConversationPickerBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static BottomSheetConversationPickerBinding inflate(LayoutInflater inflater,
            ViewGroup parent, boolean attachToParent) {
        // Inflating unattached and adding afterwards means root is always the inflated layout,
        // never the parent, so bind searches the right tree.
        View root = inflater.inflate(R.layout.bottom_sheet_conversation_picker, parent, false);
        // Passing true with a null parent throws NullPointerException at addView.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static BottomSheetConversationPickerBinding bind(View rootView) {
        int id;
        // Lookups run in a fixed order and each sets id first. The first null breaks out with id
        // naming that view, and the later lookups do not run.
        missingId: {
            id = R.id.composerEmojiRecycler;
            RecyclerView composerEmojiRecycler = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
            if (composerEmojiRecycler == null) {
                break missingId;
            }

            id = R.id.composerPickerActionButton;
            MaterialButton composerPickerActionButton = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
            if (composerPickerActionButton == null) {
                break missingId;
            }

            id = R.id.composerPickerTabs;
            TabLayout composerPickerTabs = (TabLayout) ViewBindings.findChildViewById(rootView, id);
            if (composerPickerTabs == null) {
                break missingId;
            }

            id = R.id.composerStickerRecycler;
            RecyclerView composerStickerRecycler = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
            if (composerStickerRecycler == null) {
                break missingId;
            }

            // The cast throws ClassCastException if rootView is not a LinearLayout.
            return new BottomSheetConversationPickerBinding((LinearLayout) rootView,
                    composerEmojiRecycler, composerPickerActionButton, composerPickerTabs,
                    composerStickerRecycler);
        }
        // A missing view surfaces as NullPointerException, so callers that catch by type must
        // expect that class.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}

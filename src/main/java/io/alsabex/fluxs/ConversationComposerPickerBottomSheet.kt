/*
 * Shows a bottom sheet with two tabs: a five-column grid of emojis and a two-column grid of
 * stickers, both loaded from ComposerPickerStore. Tapping an item sends a fragment result under
 * RESULT_KEY to the parent fragment manager and then dismisses the sheet; the ACTION_* string in
 * that bundle tells the receiver what happened. The shared field selectedTabIndex drives which
 * grid is visible, the action button's label, and what the button does: on the emoji tab it opens
 * an add-emoji dialog, and on the sticker tab it sends an import request. Sticker cells pick one
 * of three previews: a static image, a muted looping video, or a generated placeholder card.
 */
package io.alsabex.fluxs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.VideoView
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.tabs.TabLayout

class ConversationComposerPickerBottomSheet : BottomSheetDialogFragment() {

    private lateinit var tabs: TabLayout
    private lateinit var actionButton: MaterialButton
    private lateinit var emojiRecycler: RecyclerView
    private lateinit var stickerRecycler: RecyclerView

    private lateinit var emojiAdapter: EmojiAdapter
    private lateinit var stickerAdapter: StickerAdapter
    /**
     * Holds TAB_EMOJI until onViewCreated reads the launch argument. The tab listener then updates
     * it, and both bindSelectedTab and the action button read it.
     */
    private var selectedTabIndex: Int = TAB_EMOJI

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        return inflater.inflate(R.layout.bottom_sheet_conversation_picker, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // When the sheet has no arguments it falls back to TAB_EMOJI. Every other value counts as
        // the sticker tab, because the checks below only compare against TAB_EMOJI.
        selectedTabIndex = arguments?.getInt(ARG_INITIAL_TAB, TAB_EMOJI) ?: TAB_EMOJI
        tabs = view.findViewById(R.id.composerPickerTabs)
        actionButton = view.findViewById(R.id.composerPickerActionButton)
        emojiRecycler = view.findViewById(R.id.composerEmojiRecycler)
        stickerRecycler = view.findViewById(R.id.composerStickerRecycler)

        // Publishes an insert-emoji result with the tapped emoji. dismissAllowingStateLoss closes
        // the sheet even if the fragment state has already been saved, where a plain dismiss would
        // throw.
        emojiAdapter = EmojiAdapter(
            ComposerPickerStore.loadEmojis(requireContext()),
        ) { emoji ->
            parentFragmentManager.setFragmentResult(
                RESULT_KEY,
                bundleOf(
                    RESULT_ACTION to ACTION_INSERT_EMOJI,
                    RESULT_EMOJI to emoji,
                ),
            )
            dismissAllowingStateLoss()
        }

        // Copies every sticker field into the result bundle as a separate string key, so the
        // result holds no reference to the ComposerStickerItem object itself.
        stickerAdapter = StickerAdapter(
            ComposerPickerStore.loadStickers(requireContext()),
        ) { sticker ->
            parentFragmentManager.setFragmentResult(
                RESULT_KEY,
                bundleOf(
                    RESULT_ACTION to ACTION_SELECT_STICKER,
                    RESULT_STICKER_ID to sticker.id,
                    RESULT_STICKER_TITLE to sticker.title,
                    RESULT_STICKER_MIME to sticker.mimeType,
                    RESULT_STICKER_SOURCE_TYPE to sticker.sourceType,
                    RESULT_STICKER_SOURCE_VALUE to sticker.sourceValue,
                    RESULT_STICKER_CATEGORY to sticker.category,
                ),
            )
            dismissAllowingStateLoss()
        }

        // Emojis use 5 columns and the wider sticker cards use 2.
        emojiRecycler.layoutManager = GridLayoutManager(requireContext(), 5)
        emojiRecycler.adapter = emojiAdapter
        stickerRecycler.layoutManager = GridLayoutManager(requireContext(), 2)
        stickerRecycler.adapter = stickerAdapter

        // Clears any tabs first so that the two tabs added next sit at positions 0 and 1. Those
        // positions must match TAB_EMOJI and TAB_STICKERS, because tab.position is stored straight
        // into selectedTabIndex.
        tabs.removeAllTabs()
        tabs.addTab(tabs.newTab().setText(R.string.conversation_picker_tab_emoji))
        tabs.addTab(tabs.newTab().setText(R.string.conversation_picker_tab_stickers))
        // The tab is selected before the listener is attached, so this initial selection does not
        // reach the listener. The bindSelectedTab call at the end of this method applies the
        // starting state instead.
        tabs.getTabAt(selectedTabIndex)?.select()
        tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                selectedTabIndex = tab.position
                bindSelectedTab()
            }

            // Reselecting the current tab changes nothing, because the visible grid already
            // matches it.
            override fun onTabUnselected(tab: TabLayout.Tab) = Unit

            override fun onTabReselected(tab: TabLayout.Tab) = Unit
        })

        // Uses the same tab state as bindSelectedTab, so the button's action always matches its
        // label.
        actionButton.setOnClickListener {
            if (selectedTabIndex == TAB_EMOJI) {
                showAddEmojiDialog()
            } else {
                parentFragmentManager.setFragmentResult(
                    RESULT_KEY,
                    bundleOf(RESULT_ACTION to ACTION_IMPORT_STICKER),
                )
                dismissAllowingStateLoss()
            }
        }
        // Required because the listener never saw the initial selection; without this call both
        // grids would keep their layout-defined visibility.
        bindSelectedTab()
    }

    /**
     * Switches visibility only and leaves both adapters' data untouched, so moving between tabs
     * keeps each grid's contents as they are.
     */
    private fun bindSelectedTab() {
        val emojiVisible = selectedTabIndex == TAB_EMOJI
        emojiRecycler.isVisible = emojiVisible
        stickerRecycler.isVisible = !emojiVisible
        actionButton.text = getString(
            if (emojiVisible) {
                R.string.conversation_picker_add_emoji
            } else {
                R.string.conversation_picker_add_sticker
            },
        )
    }

    /**
     * Collects one line of text. An empty field is passed on as an empty string rather than null.
     * The emoji list is reloaded from the store only when addEmoji returns true, and the sheet
     * stays open so the new emoji can be picked.
     */
    private fun showAddEmojiDialog() {
        val input = EditText(requireContext()).apply {
            hint = getString(R.string.conversation_picker_add_emoji_hint)
            setSingleLine()
        }
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.conversation_picker_add_emoji_title)
            .setView(input)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                if (ComposerPickerStore.addEmoji(requireContext(), input.text?.toString().orEmpty())) {
                    emojiAdapter.submitItems(ComposerPickerStore.loadEmojis(requireContext()))
                }
            }
            .show()
    }

    /**
     * Copies the initial list into a private mutable list so that submitItems can replace its
     * contents in place.
     */
    private class EmojiAdapter(
        items: List<String>,
        private val onClick: (String) -> Unit,
    ) : RecyclerView.Adapter<EmojiAdapter.EmojiViewHolder>() {
        private val values = items.toMutableList()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EmojiViewHolder {
            return EmojiViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_conversation_picker_emoji, parent, false),
            )
        }

        override fun onBindViewHolder(holder: EmojiViewHolder, position: Int) {
            val emoji = values[position]
            holder.text.text = emoji
            // The click listener is set again on every bind because holders are reused for
            // different positions.
            holder.itemView.setOnClickListener { onClick(emoji) }
        }

        override fun getItemCount(): Int = values.size

        /**
         * Replaces the whole list and redraws every cell; no per-item change is computed.
         */
        fun submitItems(items: List<String>) {
            values.clear()
            values.addAll(items)
            notifyDataSetChanged()
        }

        class EmojiViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val text: TextView = view.findViewById(R.id.composerEmojiText)
        }
    }

    private class StickerAdapter(
        items: List<ComposerStickerItem>,
        private val onClick: (ComposerStickerItem) -> Unit,
    ) : RecyclerView.Adapter<StickerAdapter.StickerViewHolder>() {
        private val values = items.toMutableList()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StickerViewHolder {
            return StickerViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_conversation_picker_sticker, parent, false),
            )
        }

        /**
         * Resets the reused holder to its default state, with the video stopped and hidden and the
         * image shown. Without this, a cell that last showed a video sticker could keep playing
         * under an image sticker.
         */
        override fun onBindViewHolder(holder: StickerViewHolder, position: Int) {
            val sticker = values[position]
            holder.video.stopPlayback()
            holder.video.isVisible = false
            holder.preview.isVisible = true

            // The Lottie JSON check comes first, so a JSON sticker never takes the video or
            // plain-image branch, whatever its mime type.
            when {
                FluxsLottieJsonSupport.isLottieJsonSticker(sticker) -> {
                    val uri = ComposerPickerStore.resolvePreviewUri(holder.itemView.context, sticker)
                    if (uri != null) {
                        holder.preview.setImageURI(uri)
                    } else {
                        holder.preview.setImageBitmap(
                            createStickerLabelBitmap(holder.itemView, sticker.title),
                        )
                    }
                }

                // Clears the image first. If no playable URI resolves, the cell is left showing an
                // empty image area.
                sticker.mimeType.startsWith("video/") -> {
                    holder.preview.setImageDrawable(null)
                    val uri = ComposerPickerStore.resolvePlayableUri(holder.itemView.context, sticker)
                    if (uri != null) {
                        holder.video.isVisible = true
                        holder.preview.isVisible = false
                        // Playback starts only once the media is prepared. It loops with both
                        // channels at volume 0.
                        holder.video.setOnPreparedListener { player ->
                            player.isLooping = true
                            player.setVolume(0f, 0f)
                            holder.video.start()
                        }
                        // On a playback error the cell falls back to the image view, which is
                        // empty because it was cleared above. Returning true marks the error as
                        // handled, so VideoView does not show its own error dialog.
                        holder.video.setOnErrorListener { _, _, _ ->
                            holder.video.stopPlayback()
                            holder.video.isVisible = false
                            holder.preview.isVisible = true
                            true
                        }
                        holder.video.setVideoURI(uri)
                    }
                }

                else -> {
                    // Any other mime type is shown as a still image from the resolved URI, or
                    // blank when none resolves.
                    val uri = ComposerPickerStore.resolvePlayableUri(holder.itemView.context, sticker)
                    if (uri != null) {
                        holder.preview.setImageURI(uri)
                    } else {
                        holder.preview.setImageDrawable(null)
                    }
                }
            }
            holder.title.text = sticker.title
            // A non-blank category wins. Otherwise the badge shows the built-in or custom label.
            holder.badge.text = when {
                sticker.category.isNotBlank() -> sticker.category
                sticker.isBuiltIn -> holder.itemView.context.getString(
                    R.string.conversation_picker_sticker_badge_builtin,
                )

                else -> holder.itemView.context.getString(
                    R.string.conversation_picker_sticker_badge_custom,
                )
            }
            holder.itemView.setOnClickListener { onClick(sticker) }
        }

        /**
         * Stops playback when a cell leaves the screen so that off-screen videos do not keep
         * running.
         */
        override fun onViewRecycled(holder: StickerViewHolder) {
            holder.video.stopPlayback()
            holder.video.isVisible = false
            holder.preview.isVisible = true
            super.onViewRecycled(holder)
        }

        override fun getItemCount(): Int = values.size

        // Draws a placeholder card for JSON stickers that have no preview image.
        private fun createStickerLabelBitmap(view: View, title: String): Bitmap {
            // The canvas is 360×232 px. The card is inset 24 px horizontally and 20 px vertically,
            // so it spans x 24–336 and y 20–212.
            val size = 360
            val height = 232
            val bitmap = Bitmap.createBitmap(size, height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            canvas.drawColor(ContextCompat.getColor(view.context, R.color.fluxs_surface_alt))

            val cardPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = ContextCompat.getColor(view.context, R.color.fluxs_surface)
                style = Paint.Style.FILL
            }
            canvas.drawRoundRect(24f, 20f, size - 24f, height - 20f, 28f, 28f, cardPaint)

            val badgePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = ContextCompat.getColor(view.context, R.color.fluxs_primary)
                style = Paint.Style.FILL
            }
            // This pill runs from x 110 to 250 (140 px wide) and from y 34 to 122, centred on x
            // 180.
            canvas.drawRoundRect(110f, 34f, size - 110f, 122f, 44f, 44f, badgePaint)

            // Keeps only the digits from the title, falling back to "1", and takes at most two.
            // For example, "Pack 2024" gives "2024" and then "20", while "Smile" gives "1".
            val integerPart = title.filter { it.isDigit() }.ifBlank { "1" }.take(2)
            val numberPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.WHITE
                textAlign = Paint.Align.CENTER
                textSize = 50f
                typeface = android.graphics.Typeface.DEFAULT_BOLD
            }
            val textBounds = Rect()
            numberPaint.getTextBounds(integerPart, 0, integerPart.length, textBounds)
            // The baseline is lowered from 90 by 35% of the measured glyph height to roughly
            // centre the digits in the pill. For example, a bound height of 36 gives 90 + 12.6 =
            // 102.6.
            canvas.drawText(
                integerPart,
                size / 2f,
                90f + (textBounds.height() * 0.35f),
                numberPaint,
            )

            val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = ContextCompat.getColor(view.context, R.color.fluxs_text)
                textAlign = Paint.Align.CENTER
                textSize = 28f
                typeface = android.graphics.Typeface.DEFAULT_BOLD
            }
            // The title is drawn centred on x 180 at baseline 172, below the pill, and is not
            // shortened to fit.
            canvas.drawText(title, size / 2f, 172f, labelPaint)

            val subtitlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = ContextCompat.getColor(view.context, R.color.fluxs_muted)
                textAlign = Paint.Align.CENTER
                textSize = 20f
            }
            canvas.drawText("JSON", size / 2f, 200f, subtitlePaint)
            return bitmap
        }

        /**
         * Looks up the four child views once per holder so that binding does not search the layout
         * again.
         */
        class StickerViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val preview: ImageView = view.findViewById(R.id.composerStickerPreviewImage)
            val video: VideoView = view.findViewById(R.id.composerStickerPreviewVideo)
            val title: TextView = view.findViewById(R.id.composerStickerTitleText)
            val badge: TextView = view.findViewById(R.id.composerStickerBadgeText)
        }
    }

    /**
     * RESULT_KEY and the RESULT_* names are the bundle keys a receiver reads back. Every result
     * carries RESULT_ACTION.
     */
    companion object {
        const val RESULT_KEY = "conversationComposerPickerResult"
        const val RESULT_ACTION = "action"
        const val RESULT_EMOJI = "emoji"
        const val RESULT_STICKER_ID = "stickerId"
        const val RESULT_STICKER_TITLE = "stickerTitle"
        const val RESULT_STICKER_MIME = "stickerMime"
        const val RESULT_STICKER_SOURCE_TYPE = "stickerSourceType"
        const val RESULT_STICKER_SOURCE_VALUE = "stickerSourceValue"
        const val RESULT_STICKER_CATEGORY = "stickerCategory"

        /**
         * These are the values placed under RESULT_ACTION. Only ACTION_INSERT_EMOJI and
         * ACTION_SELECT_STICKER carry extra payload keys.
         */
        const val ACTION_INSERT_EMOJI = "insertEmoji"
        const val ACTION_IMPORT_STICKER = "importSticker"
        const val ACTION_SELECT_STICKER = "selectSticker"

        const val TAG = "conversationComposerPickerBottomSheet"
        private const val ARG_INITIAL_TAB = "initialTab"

        /**
         * These constants must match the order in which onViewCreated adds the tabs.
         */
        const val TAB_EMOJI = 0
        const val TAB_STICKERS = 1

        /**
         * Puts the starting tab into the fragment arguments, which onViewCreated reads back.
         */
        fun newInstance(initialTab: Int = TAB_EMOJI): ConversationComposerPickerBottomSheet {
            return ConversationComposerPickerBottomSheet().apply {
                arguments = Bundle().apply {
                    putInt(ARG_INITIAL_TAB, initialTab)
                }
            }
        }
    }
}

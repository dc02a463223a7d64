/*
 * Shows one channel post with its comment thread and lets the user comment, reply, react, delete
 * and attach images or a recorded voice note. Each server call runs on a plain background thread
 * and hands its FluxsResult back through runOnUiThread, where the callback checks that the
 * fragment is still added and its binding still exists before touching views. Fragment fields
 * (comments, paging cursor, in-flight flags, reply target, pending attachments) hold the screen
 * state, and after a change the matching render method redraws from them. Audio plays through
 * ExoPlayer on the post, through MediaPlayer on comment cards and in a dialog, each driven by a
 * main-thread Handler and by runnables and listeners that share Ref holders with the companion
 * functions.
 */
package io.alsabex.fluxs

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatImageButton
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.chip.Chip
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.alsabex.fluxs.databinding.FragmentChannelPostCommentsBinding
import io.alsabex.fluxs.databinding.ItemChannelPostCommentBinding
import java.io.File
import java.util.Locale
import kotlin.concurrent.thread
import kotlin.jvm.internal.Ref

/**
 * One channel post with its comments. Opened from the chat screen with the arguments "channel",
 * "conversationId" (the channel id) and "postId".
 */
class ChannelPostCommentsFragment : Fragment() {

    /**
     * Set in onCreateView and cleared as the last step of onDestroyView, so it is non-null for the
     * whole life of the view.
     */
    private var _binding: FragmentChannelPostCommentsBinding? = null

    /**
     * Valid only between onCreateView and onDestroyView. Async callbacks check _binding before
     * using it.
     */
    private val binding
        get() = _binding!!

    /**
     * Lazy, so the arguments are read on first use; it falls back to CHANNEL when the argument is
     * absent, and it is only passed on to addMessageReaction when reacting to the post.
     */
    private val channel: ConversationChannel by lazy {
        // The screen only exists for channel posts, so a missing argument means a channel.
        arguments?.getString("channel")?.let(ConversationChannel::fromStorageKey) ?: ConversationChannel.CHANNEL
    }

    /**
     * An absent argument becomes an empty string; loadPost and loadComments return early on a
     * blank id, so nothing is then fetched from the server.
     */
    private val conversationId: String by lazy {
        arguments?.getString("conversationId").orEmpty()
    }

    /**
     * Same empty fallback as conversationId; it is also used in the names of the background
     * threads.
     */
    private val postId: String by lazy {
        arguments?.getString("postId").orEmpty()
    }

    /**
     * Drives the audio timelines of the post preview, the comment cards and the player dialog.
     */
    private val audioHandler = Handler(Looper.getMainLooper())

    /**
     * Created in onViewCreated and nulled in onDestroyView; results use adapter?. so they do
     * nothing to it once it is gone.
     */
    private var adapter: ChannelPostCommentsAdapter? = null
    /**
     * A fragment field, so it survives view recreation and onViewCreated can draw it at once while
     * the fresh loadPost runs.
     */
    private var post: ConversationMessage? = null
    /**
     * Older pages are inserted at the front and newly sent comments are appended at the end, so
     * the list runs from oldest to newest.
     */
    private val comments = mutableListOf<ChannelPostComment>()
    /**
     * Set from each successful page; together with a non-blank oldestCommentId it decides whether
     * the load-more button shows.
     */
    private var hasOlderComments = false
    /**
     * Cursor for the next older page; when the server sends none it falls back to the id of the
     * first comment held.
     */
    private var oldestCommentId: String? = null
    /**
     * Total reported by the server; the count text shows the larger of this and comments.size, so
     * a total of 3 with 5 loaded reads 5.
     */
    private var commentsCount = 0
    /**
     * From the comment page; once the post is loaded, commentsAllowed also requires the post's own
     * canComment and commentsEnabled.
     */
    private var canComment = true
    /**
     * Keeps loadComments from running two requests at once and switches the load-more button to
     * its loading label.
     */
    private var loadingComments = false
    /**
     * True while a comment upload runs; it disables input, attach, emoji and send and shows the
     * sending helper text.
     */
    private var sendingComment = false
    /**
     * Id of the comment being deleted, empty when none.
     */
    private var deletingCommentId = ""
    /**
     * Comment the next send replies to; cleared after a successful send, by the close button, or
     * when that comment is deleted.
     */
    private var replyTarget: ChannelPostComment? = null
    /**
     * Files sent with the next comment; a new recording replaces any earlier audio entry, while
     * images accumulate.
     */
    private val pendingAttachments = mutableListOf<OutgoingAttachment>()
    /**
     * Non-null exactly while recording; renderComposer and onSendButtonClick read it to turn the
     * send button into a stop button.
     */
    private var voiceRecorder: MediaRecorder? = null
    /**
     * File the active recorder writes to, cleared together with voiceRecorder in
     * stopVoiceRecording.
     */
    private var voiceRecordingFile: File? = null

    /**
     * The recorded voice note stays on disk while it is pending, so it can be listened to before
     * it is sent.
     */
    private var pendingVoiceFile: File? = null

    /**
     * Registered as a field initializer, before the fragment is created, as the Activity Result
     * API requires; an accepted image becomes a pending chip.
     */
    private val imagePicker = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (!isAdded || _binding == null || uri == null) {
            // The result may arrive after the view is gone, or with a null uri if the user backed
            // out.
            return@registerForActivityResult
        }
        // An unknown type comes back null and becomes blank.
        val mimeType = requireContext().contentResolver.getType(uri).orEmpty()
        // A blank type is let through; only a known non-image type is refused, so application/pdf
        // is rejected while an unknown type is accepted.
        if (mimeType.isNotBlank() && !mimeType.startsWith("image/")) {
            showToast(getString(R.string.conversation_channel_comments_image_only))
            return@registerForActivityResult
        }
        val attachment = FluxsChatMedia.readPickedAttachment(requireContext(), uri, "comment-image.jpg", "image/jpeg")
        // A null result means the content could not be read; nothing is added.
        if (attachment == null) {
            showToast(getString(R.string.conversation_attachment_read_error))
            return@registerForActivityResult
        }
        // Nothing here caps the number of pending images.
        pendingAttachments.add(attachment)
        renderPendingAttachments()
    }

    /**
     * Reached from startVoiceRecordingWithPermission when RECORD_AUDIO has not been granted yet.
     */
    private val recordAudioPermissionRequest =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (!isAdded || _binding == null) {
                return@registerForActivityResult
            }
            // After the system prompt the user starts the recording again from the composer menu.
            showToast(
                getString(
                    if (granted) {
                        R.string.conversation_channel_comments_voice_mode_ready
                    } else {
                        R.string.conversation_channel_comments_voice_permission_required
                    },
                ),
            )
        }

    /**
     * Only inflates; listeners and data are set up in onViewCreated.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        _binding = FragmentChannelPostCommentsBinding.inflate(inflater, container, false)
        return binding.root
    }

    /**
     * Wires the controls, redraws whatever state survived from an earlier view of this fragment,
     * then starts fresh loads of the post and of the newest comment page.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A new adapter for each view, holding the fragment so its cards can call back into it.
        val commentsAdapter = ChannelPostCommentsAdapter(this)
        adapter = commentsAdapter
        binding.channelPostCommentsList.layoutManager = LinearLayoutManager(requireContext())
        binding.channelPostCommentsList.adapter = commentsAdapter
        // The list sits inside the page's scroll view, which does the scrolling.
        binding.channelPostCommentsList.isNestedScrollingEnabled = false

        binding.channelPostCommentsBackButton.setOnClickListener {
            findNavController().popBackStack()
        }
        // Load more asks for the page before the oldest held comment; with no cursor the tap does
        // nothing.
        binding.channelPostCommentsLoadMoreButton.setOnClickListener {
            oldestCommentId?.let { loadComments(beforeCommentId = it) }
        }
        binding.channelPostCommentsSendButton.setOnClickListener {
            onSendButtonClick()
        }
        binding.channelPostCommentsAttachButton.setOnClickListener {
            showComposerMenu()
        }
        binding.channelPostCommentsEmojiPickerButton.setOnClickListener {
            showEmojiPicker()
        }
        binding.channelPostCommentsReplyClose.setOnClickListener {
            setReplyTarget(null)
        }
        // The post's action button opens the reaction picker directly; renderPost hides it when
        // the post can't be reacted to.
        binding.channelPostPreviewActionsButton.setOnClickListener {
            showReactionPicker { emoji -> reactToPost(emoji) }
        }

        // post and comments are fragment fields, so after a return from the back stack they are
        // drawn at once while the reloads run.
        post?.let(::renderPost)
        commentsAdapter.submitItems(comments)
        renderReplyPreview()
        renderPendingAttachments()
        renderCommentsState()
        // The two loads run on separate threads and either may finish first; renderPost ends with
        // renderCommentsState, so the composer also updates when the post's comment flags arrive.
        loadPost()
        loadComments(beforeCommentId = null)
    }

    /**
     * Order matters: recording stops and the adapter is detached while _binding is still set, and
     * queued timeline runnables are removed before the view goes.
     */
    override fun onDestroyView() {
        // An unfinished recording is dropped with the view.
        stopVoiceRecording(keep = false)
        // Removing the adapter detaches the comment cards, which releases their players.
        binding.channelPostCommentsList.adapter = null
        adapter = null
        // A null token removes every pending callback and message on this handler, which covers
        // the post-preview and dialog timelines.
        audioHandler.removeCallbacksAndMessages(null)
        super.onDestroyView()
        // From here on, background results see _binding == null and return without rendering.
        _binding = null
    }

    /**
     * The pending voice file outlives view recreation, so its last cleanup is tied to the fragment
     * itself.
     */
    override fun onDestroy() {
        pendingVoiceFile?.delete()
        pendingVoiceFile = null
        super.onDestroy()
    }

    /**
     * An error only shows a toast and leaves any earlier post on screen.
     */
    private fun loadPost() {
        if (conversationId.isBlank() || postId.isBlank()) {
            return
        }
        // One plain thread per request with no cancellation; a result that arrives after the
        // fragment is gone is dropped by the checks on the UI thread.
        thread(name = "fluxs-channel-post-$postId") {
            val result = FluxsRepository.getChannelPost(conversationId = conversationId, postId = postId)
            // activity is null once the fragment is detached, and then the result is discarded.
            activity?.runOnUiThread {
                if (!isAdded || _binding == null) {
                    return@runOnUiThread
                }
                when (result) {
                    is FluxsResult.Success -> renderPost(result.value)
                    is FluxsResult.Error -> showToast(
                        getString(R.string.conversation_channel_comments_load_error_prefix, result.message),
                    )
                }
            }
        }
    }

    /**
     * A null cursor loads the newest page and replaces the list; a cursor loads the page before it
     * and puts it in front.
     */
    private fun loadComments(beforeCommentId: String?) {
        // A call while a page is loading is ignored, including a load-more tap during the initial
        // load.
        if (conversationId.isBlank() || postId.isBlank() || loadingComments) {
            return
        }
        // Set before the thread starts, so the button switches to its loading label right away.
        loadingComments = true
        renderCommentsState()
        thread(name = "fluxs-channel-post-comments-$postId") {
            val result = FluxsRepository.getChannelPostComments(
                conversationId = conversationId,
                postId = postId,
                beforeCommentId = beforeCommentId,
            )
            activity?.runOnUiThread {
                // Released even when the view is gone so a later load is not blocked.
                loadingComments = false
                if (!isAdded || _binding == null) {
                    return@runOnUiThread
                }
                when (result) {
                    is FluxsResult.Success -> {
                        val page = result.value
                        // The first page replaces the whole list, including comments added locally
                        // by a send.
                        if (beforeCommentId == null) {
                            comments.clear()
                            comments.addAll(page.comments)
                        } else {
                            // For an older page, ids already held are skipped so overlapping pages
                            // don't duplicate cards: holding [c5, c6] and receiving [c3, c4, c5]
                            // gives [c3, c4, c5, c6].
                            val knownIds = comments.map { it.id }.toSet()
                            comments.addAll(0, page.comments.filter { it.id !in knownIds })
                        }
                        hasOlderComments = page.hasOlderComments
                        // The server's cursor wins; without one the oldest held comment's id is
                        // used, and with an empty list it becomes null and the load-more button
                        // hides.
                        oldestCommentId = page.oldestCommentId ?: comments.firstOrNull()?.id
                        // The server's count replaces the local one, on load-more too.
                        commentsCount = page.commentsCount
                        canComment = page.canComment
                        adapter?.submitItems(comments)
                    }
                    is FluxsResult.Error -> showToast(
                        getString(R.string.conversation_channel_comments_load_error_prefix, result.message),
                    )
                }
                // Runs on both outcomes, so the loading labels are cleared either way.
                renderCommentsState()
            }
        }
    }

    /**
     * Stores the post and redraws the whole preview; called when the post loads, with a reaction
     * result, and to reset the chips after a failed reaction.
     */
    private fun renderPost(value: ConversationMessage) {
        post = value
        FluxsAvatarLoader.bind(
            binding.channelPostPreviewAvatarImage,
            binding.channelPostPreviewAvatarInitials,
            value.authorLabel,
            value.authorAvatarUrl,
        )
        binding.channelPostPreviewAuthorText.text = value.authorLabel
        binding.channelPostPreviewTimeText.text = value.timeLabel
        binding.channelPostPreviewTimeText.visibility = if (value.timeLabel.isBlank()) View.GONE else View.VISIBLE
        // A news post shows its title above the body.
        val bodyText = listOf(value.newsTitle, value.body).filter { it.isNotBlank() }.joinToString("\n\n")
        // A news post titled "Update" with a blank body shows just "Update", because blank parts
        // are dropped before joining.
        binding.channelPostPreviewBodyText.text = bodyText
        binding.channelPostPreviewBodyText.visibility = if (bodyText.isBlank()) View.GONE else View.VISIBLE

        // Re-rendering removes the old attachment views, which releases their players.
        binding.channelPostPreviewAttachments.removeAllViews()
        // Audio gets the ExoPlayer card; everything else goes through createAttachmentView, which
        // gives an image preview or an open button.
        value.attachments.forEach { attachment ->
            binding.channelPostPreviewAttachments.addView(
                if (isAudioAttachment(attachment)) createAudioAttachmentView(attachment) else createAttachmentView(attachment),
            )
        }
        binding.channelPostPreviewAttachments.visibility =
            if (value.attachments.isEmpty()) View.GONE else View.VISIBLE

        // Passing null when the post can't be reacted to makes every chip read-only; otherwise
        // each chip calls reactToPost with its emoji.
        renderReactions(
            binding.channelPostPreviewReactionsContainer,
            value.reactions,
            if (value.canReact) ::reactToPost else null,
        )
        binding.channelPostPreviewActionsButton.visibility = if (value.canReact) View.VISIBLE else View.GONE

        binding.channelPostSourceChannelLinkText.text = value.sourceChannelTitle
        binding.channelPostSourceChannelLinkText.visibility =
            if (value.sourceChannelTitle.isBlank()) View.GONE else View.VISIBLE
        // With no web URL the click listener is set to null, so the title is shown but does
        // nothing.
        binding.channelPostSourceChannelLinkText.setOnClickListener(
            if (value.webUrl.isBlank()) null else View.OnClickListener { openExternalUrl(value.webUrl) },
        )
        // The post's canComment and commentsEnabled feed commentsAllowed, so the composer has to
        // be redrawn here.
        renderCommentsState()
    }

    /**
     * Count text, load-more button and composer all follow the list and the flags in flight.
     */
    private fun renderCommentsState() {
        // The first matching case wins: loading with nothing held, then empty with no server
        // count, then the count, which is never lower than the number shown (count 0 with 2 loaded
        // shows 2).
        binding.channelPostCommentsCountText.text = when {
            loadingComments && comments.isEmpty() -> getString(R.string.conversation_channel_comments_loading)
            comments.isEmpty() && commentsCount <= 0 -> getString(R.string.conversation_channel_comments_empty)
            else -> getString(
                R.string.conversation_channel_comments_count_format,
                commentsCount.coerceAtLeast(comments.size),
            )
        }
        // Both conditions are needed, since hasOlderComments without a cursor would give a button
        // that does nothing.
        binding.channelPostCommentsLoadMoreButton.visibility =
            if (hasOlderComments && !oldestCommentId.isNullOrBlank()) View.VISIBLE else View.GONE
        // During a load the button stays visible, only disabled and relabelled.
        binding.channelPostCommentsLoadMoreButton.isEnabled = !loadingComments
        binding.channelPostCommentsLoadMoreButton.text = getString(
            if (loadingComments) R.string.conversation_channel_comments_loading else R.string.conversation_channel_comments_load_more,
        )
        renderComposer()
    }

    /**
     * Before the post loads, only the page flag counts; afterwards the post must also allow
     * comments and have them enabled.
     */
    private fun commentsAllowed(): Boolean {
        val current = post
        return canComment && (current == null || (current.canComment && current.commentsEnabled))
    }

    private fun renderComposer() {
        val allowed = commentsAllowed()
        val recording = voiceRecorder != null
        val busy = sendingComment
        binding.channelPostCommentsInput.isEnabled = allowed && !busy
        binding.channelPostCommentsAttachButton.isEnabled = allowed && !busy
        // The emoji button is the only control also disabled while recording; send stays enabled
        // so it can stop the recording.
        binding.channelPostCommentsEmojiPickerButton.isEnabled = allowed && !busy && !recording
        binding.channelPostCommentsSendButton.isEnabled = allowed && !busy
        // The button reads as stop while recording and as send voice when a note is pending;
        // sending treats the voice note like any other pending attachment.
        binding.channelPostCommentsSendButton.text = getString(
            when {
                recording -> R.string.conversation_channel_comments_voice_stop
                pendingVoiceFile != null -> R.string.conversation_channel_comments_voice_send
                else -> R.string.conversation_channel_comments_send
            },
        )
        // Only the first matching state is shown: closed beats sending, sending beats deleting,
        // deleting beats recording.
        binding.channelPostCommentsInputLayout.helperText = when {
            !allowed -> getString(R.string.conversation_channel_comments_closed_status)
            busy -> getString(R.string.conversation_channel_comments_send_loading)
            deletingCommentId.isNotBlank() -> getString(R.string.conversation_channel_comments_delete_loading)
            recording -> getString(R.string.conversation_channel_comments_voice_recording)
            pendingVoiceFile != null -> getString(R.string.conversation_channel_comments_voice_send_ready)
            else -> null
        }
    }

    /**
     * The third item toggles recording; the recording state is captured when the menu opens, so
     * the tap acts on that snapshot.
     */
    private fun showComposerMenu() {
        val recording = voiceRecorder != null
        val labels = arrayOf(
            getString(R.string.conversation_channel_comments_add_image),
            getString(R.string.conversation_channel_comments_add_emoji),
            getString(
                if (recording) R.string.conversation_channel_comments_voice_stop else R.string.conversation_channel_comments_voice_start,
            ),
        )
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.conversation_channel_comments_composer_menu)
            .setItems(labels) { _, which ->
                when (which) {
                    // Indices follow the labels array: 0 is image, 1 is emoji, anything else is
                    // the voice item.
                    0 -> imagePicker.launch("image/*")
                    1 -> showEmojiPicker()
                    else -> if (recording) stopVoiceRecording(keep = true) else startVoiceRecordingWithPermission()
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * Offers the same emoji set as the reactions, but inserts the chosen one into the comment
     * text.
     */
    private fun showEmojiPicker() {
        val emojis = FluxsRepository.supportedMessageReactions
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.conversation_channel_comments_emoji_title)
            .setItems(emojis.toTypedArray()) { _, which ->
                insertIntoInput(emojis[which])
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * Replaces the selection, or inserts at the cursor when nothing is selected, then moves the
     * cursor past the inserted text.
     */
    private fun insertIntoInput(text: String) {
        val input = binding.channelPostCommentsInput
        val editable = input.text ?: return
        // selectionStart is -1 when there is no selection; clamping start to 0 and end to at least
        // start gives 0..0 in that case, so the emoji goes in at the beginning.
        val start = input.selectionStart.coerceAtLeast(0)
        val end = input.selectionEnd.coerceAtLeast(start)
        editable.replace(start, end, text)
        // Clamped to the text length so setSelection never gets an index past the end.
        input.setSelection((start + text.length).coerceAtMost(editable.length))
        input.requestFocus()
    }

    /**
     * Shared by the post's action button and the comment menu; the callback decides what receives
     * the reaction.
     */
    private fun showReactionPicker(onPicked: (String) -> Unit) {
        val emojis = FluxsRepository.supportedMessageReactions
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.conversation_channel_comments_reaction)
            .setItems(emojis.toTypedArray()) { _, which ->
                onPicked(emojis[which])
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * Reply appears only while commenting is allowed and delete only for comments marked
     * deletable; reaction is always offered.
     */
    private fun showCommentActions(comment: ChannelPostComment) {
        val actions = buildList {
            if (commentsAllowed()) {
                add(R.string.conversation_channel_comments_reply)
            }
            add(R.string.conversation_channel_comments_reaction)
            if (comment.canDelete) {
                add(R.string.conversation_channel_comments_delete)
            }
        }
        // The list varies in length, so the tapped entry is matched by its string resource id
        // rather than by position.
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.conversation_channel_comments_actions)
            .setItems(actions.map { getString(it) }.toTypedArray()) { _, which ->
                when (actions[which]) {
                    R.string.conversation_channel_comments_reply -> setReplyTarget(comment)
                    R.string.conversation_channel_comments_reaction -> showReactionPicker { emoji -> reactToComment(comment, emoji) }
                    R.string.conversation_channel_comments_delete -> confirmDeleteComment(comment)
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * Null clears the reply; a comment also focuses the input for typing the reply.
     */
    private fun setReplyTarget(comment: ChannelPostComment?) {
        replyTarget = comment
        renderReplyPreview()
        if (comment != null) {
            binding.channelPostCommentsInput.requestFocus()
        }
    }

    private fun renderReplyPreview() {
        val target = replyTarget
        binding.channelPostCommentsReplyPreview.visibility = if (target == null) View.GONE else View.VISIBLE
        binding.channelPostCommentsReplyAuthor.text = target?.authorLabel.orEmpty()
        // A comment without text is quoted by its first attachment's name.
        binding.channelPostCommentsReplyBody.text = target?.let { comment ->
            comment.body.ifBlank { comment.attachments.firstOrNull()?.name.orEmpty() }
        }.orEmpty()
    }

    /**
     * Rebuilds all chips from pendingAttachments on every call.
     */
    private fun renderPendingAttachments() {
        val container = binding.channelPostCommentsAttachments
        container.removeAllViews()
        pendingAttachments.toList().forEach { attachment ->
            val chip = Chip(requireContext()).apply {
                text = attachment.fileName
                isCloseIconVisible = true
                setOnCloseIconClickListener {
                    // Any audio chip is treated as the voice note, so closing it also deletes
                    // pendingVoiceFile.
                    pendingAttachments.remove(attachment)
                    if (attachment.mimeType.startsWith("audio/")) {
                        pendingVoiceFile?.delete()
                        pendingVoiceFile = null
                    }
                    renderPendingAttachments()
                    renderComposer()
                }
                // The pending voice note can be listened to before it is sent.
                val voiceFile = pendingVoiceFile
                if (attachment.mimeType.startsWith("audio/") && voiceFile != null) {
                    setOnClickListener { showAudioPlayerDialog(attachment.fileName, voiceFile.absolutePath) }
                }
            }
            container.addView(chip)
        }
        container.visibility = if (pendingAttachments.isEmpty()) View.GONE else View.VISIBLE
    }

    /**
     * While recording, a tap stops and keeps the recording instead of sending; the next tap sends
     * it.
     */
    private fun onSendButtonClick() {
        if (voiceRecorder != null) {
            stopVoiceRecording(keep = true)
            return
        }
        // Ignored while a send runs or when comments are closed, even though the button is
        // disabled in those states.
        if (sendingComment || !commentsAllowed()) {
            return
        }
        // The body is trimmed; a comment with only attachments, such as a lone voice note with
        // empty text, is allowed.
        val body = binding.channelPostCommentsInput.text?.toString().orEmpty().trim()
        if (body.isBlank() && pendingAttachments.isEmpty()) {
            showToast(getString(R.string.conversation_channel_comments_required))
            return
        }
        // Attachments and reply id are copied now, so changes made while the upload runs don't
        // change what is sent.
        val attachments = pendingAttachments.toList()
        val replyToCommentId = replyTarget?.id
        sendingComment = true
        renderComposer()
        thread(name = "fluxs-channel-post-comment-send-$postId") {
            val result = FluxsRepository.addChannelPostComment(
                conversationId = conversationId,
                postId = postId,
                body = body,
                attachments = attachments,
                replyToCommentId = replyToCommentId,
            )
            activity?.runOnUiThread {
                sendingComment = false
                if (!isAdded || _binding == null) {
                    return@runOnUiThread
                }
                when (result) {
                    is FluxsResult.Success -> {
                        // The result splits into the stored comment and the new total.
                        val (comment, count) = result.value
                        // Any held copy with the same id, such as one from a page loaded
                        // meanwhile, is removed before appending, so the comment shows once, at
                        // the end.
                        comments.removeAll { it.id == comment.id }
                        comments.add(comment)
                        commentsCount = count
                        binding.channelPostCommentsInput.setText("")
                        pendingAttachments.clear()
                        // The voice file is deleted only after a successful send; on error it
                        // stays pending and can be sent again.
                        pendingVoiceFile?.delete()
                        pendingVoiceFile = null
                        setReplyTarget(null)
                        renderPendingAttachments()
                        adapter?.submitItems(comments)
                        showToast(getString(R.string.conversation_channel_comments_send_success))
                        // Posted so the scroll runs after the list has laid out the new card;
                        // _binding is checked again because the view may be gone by then.
                        binding.channelPostCommentsScroll.post {
                            _binding?.channelPostCommentsScroll?.fullScroll(View.FOCUS_DOWN)
                        }
                    }
                    is FluxsResult.Error -> showToast(
                        getString(R.string.conversation_channel_comments_send_error_prefix, result.message),
                    )
                }
                renderCommentsState()
            }
        }
    }

    /**
     * Both the card's delete button and the actions menu come through this confirmation.
     */
    private fun confirmDeleteComment(comment: ChannelPostComment) {
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.conversation_channel_comments_delete_confirm_title)
            .setMessage(R.string.conversation_channel_comments_delete_confirm_message)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(R.string.conversation_channel_comments_delete) { _, _ ->
                deleteComment(comment)
            }
            .show()
    }

    /**
     * A blank id is ignored.
     */
    private fun deleteComment(comment: ChannelPostComment) {
        // One deletion at a time.
        if (deletingCommentId.isNotBlank() || comment.id.isBlank()) {
            return
        }
        // Marks the deletion in progress, which only changes the composer's helper text; the input
        // stays usable.
        deletingCommentId = comment.id
        renderComposer()
        thread(name = "fluxs-channel-post-comment-delete-${comment.id}") {
            val result = FluxsRepository.deleteChannelPostComment(
                conversationId = conversationId,
                postId = postId,
                commentId = comment.id,
            )
            activity?.runOnUiThread {
                // Cleared before the view check, so a later deletion is not blocked after
                // returning to the screen.
                deletingCommentId = ""
                if (!isAdded || _binding == null) {
                    return@runOnUiThread
                }
                when (result) {
                    is FluxsResult.Success -> {
                        comments.removeAll { it.id == comment.id }
                        // The server returns the new total, which replaces the local count.
                        commentsCount = result.value
                        // A reply to the deleted comment would quote a card that is gone, so the
                        // target is dropped.
                        if (replyTarget?.id == comment.id) {
                            setReplyTarget(null)
                        }
                        adapter?.submitItems(comments)
                        showToast(getString(R.string.conversation_channel_comments_delete_success))
                    }
                    is FluxsResult.Error -> showToast(
                        getString(R.string.conversation_channel_comments_delete_error_prefix, result.message),
                    )
                }
                renderCommentsState()
            }
        }
    }

    /**
     * Each tap starts its own request, and whichever answer arrives last is what the card shows.
     */
    private fun reactToComment(comment: ChannelPostComment, emoji: String) {
        thread(name = "fluxs-channel-post-comment-reaction-${comment.id}") {
            val result = FluxsRepository.addChannelPostCommentReaction(
                conversationId = conversationId,
                postId = postId,
                commentId = comment.id,
                emoji = emoji,
            )
            activity?.runOnUiThread {
                if (!isAdded || _binding == null) {
                    return@runOnUiThread
                }
                when (result) {
                    is FluxsResult.Success -> {
                        // The returned comment replaces the held one by id; if it was removed
                        // meanwhile, nothing is replaced but the list still redraws.
                        val index = comments.indexOfFirst { it.id == result.value.id }
                        if (index >= 0) {
                            comments[index] = result.value
                        }
                        adapter?.submitItems(comments)
                    }
                    is FluxsResult.Error -> {
                        showToast(result.message)
                        // Redraws the chips so a tapped chip shows the server's state again.
                        adapter?.submitItems(comments)
                    }
                }
            }
        }
    }

    /**
     * Uses the general message reaction call with the post id; success returns the whole updated
     * post, which is redrawn.
     */
    private fun reactToPost(emoji: String) {
        thread(name = "fluxs-channel-post-reaction-$postId") {
            val result = FluxsRepository.addMessageReaction(
                channel = channel,
                conversationId = conversationId,
                messageId = postId,
                emoji = emoji,
            )
            activity?.runOnUiThread {
                if (!isAdded || _binding == null) {
                    return@runOnUiThread
                }
                when (result) {
                    is FluxsResult.Success -> renderPost(result.value)
                    is FluxsResult.Error -> {
                        showToast(result.message)
                        // Redrawing the stored post resets the chip the user tapped to the last
                        // known state.
                        post?.let(::renderPost)
                    }
                }
            }
        }
    }

    /**
     * Used for the post and for each comment card. A null onClick gives disabled, non-checkable
     * chips; a chip is checked when the user has already reacted with that emoji.
     */
    private fun renderReactions(
        container: LinearLayout,
        reactions: List<MessageReaction>,
        onClick: ((String) -> Unit)?,
    ) {
        container.removeAllViews()
        // Zero-count entries are skipped, so a container holding only such entries is hidden.
        reactions.filter { it.count > 0 }.forEach { reaction ->
            val chip = Chip(container.context).apply {
                // Formatted with the device locale, so the count's digits follow it.
                text = String.format(Locale.getDefault(), "%s %d", reaction.emoji, reaction.count)
                isCheckable = onClick != null
                isChecked = reaction.reactedByMe
                isEnabled = onClick != null
                if (onClick != null) {
                    setOnClickListener { onClick(reaction.emoji) }
                }
            }
            container.addView(chip)
        }
        container.visibility = if (container.childCount == 0) View.GONE else View.VISIBLE
    }

    /**
     * With permission already granted, recording starts at once; otherwise only the system prompt
     * is shown.
     */
    private fun startVoiceRecordingWithPermission() {
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            startVoiceRecording()
        } else {
            recordAudioPermissionRequest.launch(Manifest.permission.RECORD_AUDIO)
        }
    }

    /**
     * A second start while recording is ignored.
     */
    private fun startVoiceRecording() {
        if (voiceRecorder != null) {
            return
        }
        val context = requireContext()
        // A timestamped name in the cache dir gives each recording its own file, so an older
        // pending note can be deleted separately.
        val file = File(context.cacheDir, "comment-voice-${System.currentTimeMillis()}.m4a")
        // A null recorder means recording could not start; no state is changed.
        val recorder = FluxsChatMedia.startVoiceRecorder(context, file)
        if (recorder == null) {
            showToast(getString(R.string.conversation_channel_comments_voice_record_error))
            return
        }
        voiceRecorder = recorder
        voiceRecordingFile = file
        renderComposer()
    }

    /**
     * With keep, the recording becomes the pending voice note (replacing an earlier one);
     * otherwise it is thrown away.
     */
    private fun stopVoiceRecording(keep: Boolean) {
        // When not recording there is nothing to stop, for either caller.
        val recorder = voiceRecorder ?: return
        val file = voiceRecordingFile
        // State is cleared before stopping, so the composer treats recording as over even if
        // stopping fails.
        voiceRecorder = null
        voiceRecordingFile = null
        val stopped = FluxsChatMedia.stopVoiceRecorder(recorder)
        // A discarded recording deletes its file; onDestroyView uses keep = false.
        if (!keep || file == null) {
            file?.delete()
            return
        }
        // The whole file is read into memory as the attachment bytes; a failed stop or an empty
        // file counts as a recording error.
        val bytes = if (stopped && file.exists()) file.readBytes() else null
        if (bytes == null || bytes.isEmpty()) {
            file.delete()
            showToast(getString(R.string.conversation_channel_comments_voice_record_error))
            renderComposer()
            return
        }
        // Any earlier audio attachment and its file are dropped before the new note is added.
        pendingAttachments.removeAll { it.mimeType.startsWith("audio/") }
        pendingVoiceFile?.delete()
        pendingVoiceFile = file
        // The MIME type is fixed to audio/mp4, matching the .m4a file name.
        pendingAttachments.add(
            OutgoingAttachment(
                fileName = file.name,
                mimeType = "audio/mp4",
                sizeBytes = bytes.size.toLong(),
                bytes = bytes,
            ),
        )
        renderPendingAttachments()
        renderComposer()
    }

    /**
     * Image attachments show a preview; other files are a button that opens the file's URL.
     * Audio is handled by the callers (ExoPlayer card here, MediaPlayer card in the adapter).
     */
    private fun createAttachmentView(attachment: MessageAttachment): View {
        val context = requireContext()
        // Sizes are in dp and converted with the screen density, so 220 dp at density 2.0 is 440
        // px high.
        val density = context.resources.displayMetrics.density
        if (attachment.isImage) {
            val heightPx = (220 * density).toInt()
            val imageView = ImageView(context).apply {
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    heightPx,
                ).apply { topMargin = (6 * density).toInt() }
                scaleType = ImageView.ScaleType.CENTER_CROP
                contentDescription = attachment.name
                setOnClickListener { openExternalUrl(attachment.url) }
            }
            // The url is stored as the view's tag, so the load callbacks touch the view only while
            // it still shows this attachment.
            imageView.tag = attachment.url
            // The request bounds the bitmap to the screen width and the preview height and asks
            // for RGB_565.
            FluxsChatImageCache.load(
                context = context.applicationContext,
                mediaUrl = attachment.url,
                request = FluxsChatImageCache.Request(
                    variant = "channel-post-comments",
                    maxWidthPx = context.resources.displayMetrics.widthPixels,
                    maxHeightPx = heightPx,
                    bitmapConfig = Bitmap.Config.RGB_565,
                ),
                onSuccess = { bitmap ->
                    if (imageView.tag == attachment.url) {
                        imageView.setImageBitmap(bitmap)
                    }
                },
                onError = {
                    if (imageView.tag == attachment.url) {
                        // A failed load hides the image view instead of leaving an empty block.
                        imageView.visibility = View.GONE
                    }
                },
            )
            return imageView
        }
        return MaterialButton(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            )
            // A file without a name gets a generic open label.
            text = attachment.name.ifBlank { getString(R.string.conversation_attachment_open_short) }
            isAllCaps = false
            setOnClickListener { openExternalUrl(attachment.url) }
        }
    }

    /**
     * Blank URLs are ignored; when no app can view the link a toast is shown instead.
     */
    private fun openExternalUrl(url: String) {
        if (url.isBlank()) {
            return
        }
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (_: ActivityNotFoundException) {
            showToast(getString(R.string.conversation_attachment_open_error))
        }
    }

    /**
     * Post audio plays inline through ExoPlayer, created on the first tap and released when the
     * card leaves the window.
     */
    private fun createAudioAttachmentView(attachment: MessageAttachment): View {
        // All state for one card lives in Ref holders shared by the timeline, click, seek and
        // detach objects, so each card has its own player.
        val context = requireContext()
        val views = FluxsChatMedia.createAudioCard(context, attachment.name, LinearLayout.LayoutParams.MATCH_PARENT, topMarginDp = 6)
        // Empty until the first tap; the click handler fills it and releaseAudioAttachmentPlayer
        // empties it.
        val player = Ref.ObjectRef<ExoPlayer?>()
        val prepared = Ref.BooleanRef()
        val preparing = Ref.BooleanRef()
        // The timeline reads this flag and leaves the thumb alone while it is set.
        val userSeeking = Ref.BooleanRef()
        // The card carries its preparing flag, so the click handler shares it with the listeners.
        views.card.tag = preparing
        // Not started here; once posted, it reposts itself every 250 ms only while the player is
        // playing.
        val syncTimeline = AudioAttachmentSyncTimeline(
            player,
            prepared,
            userSeeking,
            views.seekBar,
            views.positionView,
            this,
            views.durationView,
            audioHandler,
        )
        views.playButton.setOnClickListener(
            CreateAudioAttachmentClickListener(
                player,
                prepared,
                this,
                views.playButton,
                audioHandler,
                syncTimeline,
                userSeeking,
                context,
                views.card,
                views.seekBar,
                views.positionView,
                views.durationView,
                attachment,
            ),
        )
        views.seekBar.setOnSeekBarChangeListener(
            AudioAttachmentSeekBarListener(views.positionView, this, userSeeking, player, prepared),
        )
        views.card.addOnAttachStateChangeListener(
            AudioAttachmentDetachListener(views.card, audioHandler, syncTimeline, player, prepared, preparing),
        )
        return views.card
    }

    /**
     * Plays a local or remote audio source in a dialog with its own MediaPlayer, released when the
     * dialog closes.
     */
    private fun showAudioPlayerDialog(title: String, source: String) {
        // The only caller is the pending voice chip, which passes the file path as the source.
        val context = requireContext()
        val views = FluxsChatMedia.createAudioCard(context, title, LinearLayout.LayoutParams.MATCH_PARENT, topMarginDp = 6)
        // One MediaPlayer per dialog; the dismiss listener releases it.
        val mediaPlayer = MediaPlayer()
        val prepared = Ref.BooleanRef()
        val userSeeking = Ref.BooleanRef()
        val dialog = MaterialAlertDialogBuilder(context)
            .setTitle(R.string.conversation_attachment_audio_title)
            .setView(views.card)
            .setNegativeButton(android.R.string.cancel, null)
            .create()
        val syncTimeline = ShowAudioPlayerDialogSyncTimeline(
            prepared,
            dialog,
            userSeeking,
            views.seekBar,
            views.positionView,
            this,
            views.durationView,
            mediaPlayer,
            audioHandler,
        )
        // Play stays disabled until prepareAsync finishes and the prepared listener enables it.
        views.playButton.isEnabled = false
        views.playButton.setOnClickListener(
            ShowAudioPlayerDialogClickListener(prepared, mediaPlayer, this, views.playButton, audioHandler, syncTimeline),
        )
        views.seekBar.setOnSeekBarChangeListener(
            AudioSeekBarListener(views.positionView, this, userSeeking, prepared, mediaPlayer),
        )
        // Unlike the inline cards, the dialog doesn't start playback once prepared; the user taps
        // play.
        mediaPlayer.setOnPreparedListener { player ->
            prepared.element = true
            views.playButton.isEnabled = true
            views.seekBar.isEnabled = true
            // The duration may be unknown; -1 becomes 0 and the bar max becomes 1, so the seek bar
            // always has a range.
            val duration = player.duration.coerceAtLeast(0)
            views.seekBar.max = duration.coerceAtLeast(1)
            views.durationView.text = formatAudioDuration(duration)
        }
        // On completion the bar and the position text jump to the end.
        mediaPlayer.setOnCompletionListener {
            audioHandler.removeCallbacks(syncTimeline)
            updateAudioPlayPauseButton(views.playButton, false)
            views.seekBar.progress = views.seekBar.max
            views.positionView.text = views.durationView.text
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call the
        // completion listener.
        mediaPlayer.setOnErrorListener { _, _, _ ->
            prepared.element = false
            audioHandler.removeCallbacks(syncTimeline)
            views.playButton.isEnabled = false
            views.seekBar.isEnabled = false
            updateAudioPlayPauseButton(views.playButton, false)
            showToast(getString(R.string.conversation_attachment_audio_inline_error))
            true
        }
        // However the dialog closes, the timeline is removed and prepared cleared before the
        // player is released.
        dialog.setOnDismissListener {
            audioHandler.removeCallbacks(syncTimeline)
            prepared.element = false
            mediaPlayer.release()
        }
        // The dialog is shown first; if setting the source fails, it stays open with play disabled
        // and a toast.
        dialog.show()
        // setDataSource can throw for a missing or unreadable path; runCatching turns that into
        // the toast below.
        val started = runCatching {
            mediaPlayer.setDataSource(source)
            mediaPlayer.prepareAsync()
        }.isSuccess
        if (!started) {
            showToast(getString(R.string.conversation_attachment_audio_inline_error))
        }
    }

    /**
     * Int overload for MediaPlayer, which reports milliseconds as Int.
     */
    fun formatAudioDuration(milliseconds: Int): CharSequence = formatAudioDuration(milliseconds.toLong())

    fun formatAudioDuration(milliseconds: Long): CharSequence = FluxsChatMedia.formatAudioDuration(milliseconds)

    /**
     * Public so the helper classes and companion functions can switch the play/pause icon through
     * the fragment.
     */
    fun updateAudioPlayPauseButton(button: AppCompatImageButton, isPlaying: Boolean) {
        FluxsChatMedia.setAudioPlaying(button, isPlaying)
    }

    /**
     * requireContext throws if the fragment is not attached; the background callbacks check
     * isAdded before getting here.
     */
    private fun showToast(message: String) {
        Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Comments of the post, oldest first. Voice and other audio comments play inline through a
     * MediaPlayer per card.
     */
    class ChannelPostCommentsAdapter(
        private val fragment: ChannelPostCommentsFragment,
    ) : RecyclerView.Adapter<ChannelPostCommentsAdapter.CommentViewHolder>() {

        /**
         * A copy of the fragment's list, replaced as a whole by submitItems.
         */
        private val items = mutableListOf<ChannelPostComment>()
        /**
         * A separate handler from the fragment's audioHandler, so onDestroyView's
         * removeCallbacksAndMessages does not clear the comment card timelines.
         */
        private val uiHandler = Handler(Looper.getMainLooper())

        class CommentViewHolder(val binding: ItemChannelPostCommentBinding) : RecyclerView.ViewHolder(binding.root)

        /**
         * notifyDataSetChanged rebinds every card, so each submit rebuilds all attachment views.
         */
        fun submitItems(comments: List<ChannelPostComment>) {
            items.clear()
            items.addAll(comments)
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CommentViewHolder {
            return CommentViewHolder(
                ItemChannelPostCommentBinding.inflate(LayoutInflater.from(parent.context), parent, false),
            )
        }

        override fun getItemCount(): Int = items.size

        /**
         * Each bind redraws the whole card from the comment, including attachment views, which are
         * created anew rather than reused.
         */
        override fun onBindViewHolder(holder: CommentViewHolder, position: Int) {
            val comment = items[position]
            val itemBinding = holder.binding
            FluxsAvatarLoader.bind(
                itemBinding.commentAvatarImage,
                itemBinding.commentAvatarInitials,
                comment.authorLabel,
                comment.authorAvatarUrl,
            )
            itemBinding.commentAuthorText.text = comment.authorLabel
            itemBinding.commentTimeText.text = comment.timeLabel
            itemBinding.commentTimeText.visibility = if (comment.timeLabel.isBlank()) View.GONE else View.VISIBLE
            itemBinding.commentBodyText.text = comment.body
            itemBinding.commentBodyText.visibility = if (comment.body.isBlank()) View.GONE else View.VISIBLE

            val reply = comment.replyTo
            itemBinding.commentReplyPreview.visibility = if (reply == null) View.GONE else View.VISIBLE
            itemBinding.commentReplyAuthorText.text = reply?.authorLabel.orEmpty()
            // The quote shows only the quoted body text, which may be empty for an attachment-only
            // comment.
            itemBinding.commentReplyBodyText.text = reply?.body.orEmpty()

            // Removing the old views detaches their audio cards, which releases their players.
            itemBinding.commentAttachmentsContainer.removeAllViews()
            comment.attachments.forEach { attachment ->
                itemBinding.commentAttachmentsContainer.addView(
                    if (isAudioAttachment(attachment)) {
                        createInlineAudioAttachmentView(holder.itemView.context, attachment)
                    } else {
                        // Non-audio attachments reuse the fragment's builder.
                        fragment.createAttachmentView(attachment)
                    },
                )
            }
            itemBinding.commentAttachmentsContainer.visibility =
                if (comment.attachments.isEmpty()) View.GONE else View.VISIBLE

            // Comment chips are always clickable; the fragment sends the reaction for this
            // comment.
            fragment.renderReactions(itemBinding.commentReactionsContainer, comment.reactions) { emoji ->
                fragment.reactToComment(comment, emoji)
            }
            // Both this button and the actions menu go through the confirmation dialog.
            itemBinding.commentDeleteButton.visibility = if (comment.canDelete) View.VISIBLE else View.GONE
            itemBinding.commentDeleteButton.setOnClickListener {
                fragment.confirmDeleteComment(comment)
            }
            itemBinding.commentActionsButton.setOnClickListener {
                fragment.showCommentActions(comment)
            }
        }

        /**
         * Exposed for the companion functions, which reach the fragment only through the adapter.
         */
        fun formatDuration(milliseconds: Int): CharSequence = fragment.formatAudioDuration(milliseconds)

        /**
         * Same Ref-sharing setup as the post's ExoPlayer card, but with a MediaPlayer and the
         * adapter's own handler.
         */
        private fun createInlineAudioAttachmentView(context: Context, attachment: MessageAttachment): View {
            val views = FluxsChatMedia.createAudioCard(context, attachment.name, LinearLayout.LayoutParams.MATCH_PARENT, topMarginDp = 6)
            val mediaPlayer = Ref.ObjectRef<MediaPlayer?>()
            val prepared = Ref.BooleanRef()
            val preparing = Ref.BooleanRef()
            val userSeeking = Ref.BooleanRef()
            // The card carries its preparing flag, so the click handler shares it with the
            // detach listener.
            views.card.tag = preparing
            val syncTimeline = InlineAudioSyncTimeline(
                mediaPlayer,
                prepared,
                userSeeking,
                views.seekBar,
                views.positionView,
                this,
                views.durationView,
                uiHandler,
            )
            views.playButton.setOnClickListener(
                InlineAudioAttachmentClickListener(
                    mediaPlayer,
                    prepared,
                    this,
                    views.playButton,
                    uiHandler,
                    syncTimeline,
                    userSeeking,
                    views.card,
                    views.seekBar,
                    views.positionView,
                    views.durationView,
                    context,
                    attachment,
                ),
            )
            views.seekBar.setOnSeekBarChangeListener(
                InlineAudioSeekBarListener(views.positionView, this, userSeeking, mediaPlayer, prepared),
            )
            views.card.addOnAttachStateChangeListener(
                InlineAudioDetachListener(views.card, uiHandler, syncTimeline, mediaPlayer, prepared, preparing),
            )
            return views.card
        }

        companion object {
            /**
             * First tap creates and prepares the card's MediaPlayer, which starts once prepared;
             * later taps pause or resume it.
             */
            @JvmStatic
            fun onInlineAudioAttachmentButtonClick(
                mediaPlayerRef: Ref.ObjectRef<MediaPlayer?>,
                prepared: Ref.BooleanRef,
                adapter: ChannelPostCommentsAdapter,
                button: AppCompatImageButton,
                handler: Handler,
                syncTimeline: InlineAudioSyncTimeline,
                userSeeking: Ref.BooleanRef,
                cardView: MaterialCardView,
                seekBar: SeekBar,
                positionView: TextView,
                durationView: TextView,
                context: Context,
                attachment: MessageAttachment,
                view: View?,
            ) {
                // If the card tag holds no BooleanRef, a new flag shared with nothing else is
                // used.
                val preparing = cardView.tag as? Ref.BooleanRef ?: Ref.BooleanRef()
                val current = mediaPlayerRef.element
                if (current == null) {
                    // A tap during preparation is ignored, so only one player is created per card.
                    if (preparing.element) {
                        return
                    }
                    val player = MediaPlayer()
                    mediaPlayerRef.element = player
                    prepared.element = false
                    preparing.element = true
                    userSeeking.element = false
                    // Play is disabled until preparation finishes.
                    button.isEnabled = false
                    player.setOnPreparedListener { readyPlayer ->
                        prepared.element = true
                        preparing.element = false
                        button.isEnabled = true
                        seekBar.isEnabled = true
                        // A failure reading the duration counts as 0, and the bar max stays at
                        // least 1.
                        val duration = runCatching { readyPlayer.duration }.getOrDefault(0).coerceAtLeast(0)
                        seekBar.max = duration.coerceAtLeast(1)
                        durationView.text = adapter.formatDuration(duration)
                        // Playback starts as soon as the player is prepared, so the first tap both
                        // loads and plays.
                        readyPlayer.start()
                        adapter.fragment.updateAudioPlayPauseButton(button, true)
                        // Starts this card's timeline loop.
                        handler.post(syncTimeline)
                    }
                    player.setOnCompletionListener {
                        handler.removeCallbacks(syncTimeline)
                        adapter.fragment.updateAudioPlayPauseButton(button, false)
                        seekBar.progress = seekBar.max
                        positionView.text = durationView.text
                    }
                    // On error the player is released and the ref emptied, so the next tap builds
                    // a fresh player; the button is re-enabled for that.
                    player.setOnErrorListener { _, _, _ ->
                        releaseInlineAudioAttachmentPlayer(handler, syncTimeline, mediaPlayerRef, prepared, preparing, cardView)
                        button.isEnabled = true
                        seekBar.isEnabled = false
                        Toast.makeText(
                            context,
                            context.getString(R.string.conversation_attachment_audio_inline_error),
                            Toast.LENGTH_SHORT,
                        ).show()
                        true
                    }
                    val started = runCatching {
                        player.setDataSource(context, Uri.parse(attachment.url))
                        player.prepareAsync()
                    }.isSuccess
                    // setDataSource or prepareAsync threw; the same cleanup as an error leaves the
                    // card ready to be tapped again.
                    if (!started) {
                        releaseInlineAudioAttachmentPlayer(handler, syncTimeline, mediaPlayerRef, prepared, preparing, cardView)
                        button.isEnabled = true
                        Toast.makeText(
                            context,
                            context.getString(R.string.conversation_attachment_audio_inline_error),
                            Toast.LENGTH_SHORT,
                        ).show()
                    }
                    return
                }
                // A player exists but isn't ready yet, so taps are ignored.
                if (!prepared.element) {
                    return
                }
                // Pausing removes the timeline; resuming posts it again, because it stops
                // reposting once playback stops.
                if (current.isPlaying) {
                    current.pause()
                    handler.removeCallbacks(syncTimeline)
                    adapter.fragment.updateAudioPlayPauseButton(button, false)
                } else {
                    current.start()
                    adapter.fragment.updateAudioPlayPauseButton(button, true)
                    handler.post(syncTimeline)
                }
            }

            @JvmStatic
            fun releaseInlineAudioAttachmentPlayer(
                uiHandler: Handler,
                syncTimeline: InlineAudioSyncTimeline,
                mediaPlayer: Ref.ObjectRef<MediaPlayer?>,
                prepared: Ref.BooleanRef,
                preparing: Ref.BooleanRef,
                cardView: MaterialCardView,
            ) {
                // The timeline is removed first so it no longer runs against a released player.
                uiHandler.removeCallbacks(syncTimeline)
                // release is wrapped in runCatching so a failure there doesn't stop the reset
                // below.
                mediaPlayer.element?.let { player -> runCatching { player.release() } }
                mediaPlayer.element = null
                prepared.element = false
                // Both flags are cleared so the next tap starts a new player.
                preparing.element = false
                resetAudioCard(cardView)
            }
        }
    }

    companion object {
        /**
         * Case-insensitive, so "Audio/MPEG" counts as audio.
         */
        private fun isAudioAttachment(attachment: MessageAttachment): Boolean =
            attachment.mimeType.startsWith("audio/", ignoreCase = true)

        /**
         * A released card shows the play icon again and its seek bar is off until the next player
         * is ready.
         */
        private fun resetAudioCard(cardView: MaterialCardView) {
            // Finds the play button by its tag anywhere in the card and shows the play icon; only
            // the button is reset here.
            cardView.findViewWithTag<AppCompatImageButton>(FluxsChatMedia.AUDIO_PLAY_BUTTON_TAG)?.let { button ->
                FluxsChatMedia.setAudioPlaying(button, false)
            }
        }

        /**
         * First tap creates and prepares the card's ExoPlayer (AudioAttachmentPlayerListener
         * starts it once ready); later taps pause or resume, and a finished clip starts over.
         */
        @JvmStatic
        fun onAudioAttachmentButtonClick(
            playerRef: Ref.ObjectRef<ExoPlayer?>,
            prepared: Ref.BooleanRef,
            fragment: ChannelPostCommentsFragment,
            button: AppCompatImageButton,
            handler: Handler,
            syncTimeline: AudioAttachmentSyncTimeline,
            userSeeking: Ref.BooleanRef,
            context: Context,
            cardView: MaterialCardView,
            seekBar: SeekBar,
            positionView: TextView,
            durationView: TextView,
            attachment: MessageAttachment,
            view: View?,
        ) {
            // Same fallback flag as the inline MediaPlayer path.
            val preparing = cardView.tag as? Ref.BooleanRef ?: Ref.BooleanRef()
            val current = playerRef.element
            if (current == null) {
                if (preparing.element) {
                    return
                }
                // A new ExoPlayer is built for each card on its first tap.
                val exoPlayer = ExoPlayer.Builder(context).build()
                playerRef.element = exoPlayer
                prepared.element = false
                preparing.element = true
                userSeeking.element = false
                button.isEnabled = false
                // The listener gets the card's views and refs, including playerRef and cardView.
                exoPlayer.addListener(
                    AudioAttachmentPlayerListener(
                        prepared,
                        preparing,
                        button,
                        seekBar,
                        exoPlayer,
                        durationView,
                        fragment,
                        handler,
                        syncTimeline,
                        positionView,
                        playerRef,
                        cardView,
                    ),
                )
                // prepare() only starts loading; this tap ends with the button disabled.
                exoPlayer.setMediaItem(MediaItem.fromUri(attachment.url))
                exoPlayer.prepare()
                return
            }
            if (!prepared.element) {
                return
            }
            // Unlike the MediaPlayer paths, this only pauses or plays; the timeline and icon
            // aren't touched here.
            if (current.isPlaying) {
                current.pause()
            } else {
                // A finished clip rewinds to 0 before playing, so a tap after the end plays it
                // again.
                if (current.playbackState == Player.STATE_ENDED) {
                    current.seekTo(0L)
                }
                current.play()
            }
        }

        @JvmStatic
        fun releaseAudioAttachmentPlayer(
            uiHandler: Handler,
            syncTimeline: AudioAttachmentSyncTimeline,
            player: Ref.ObjectRef<ExoPlayer?>,
            prepared: Ref.BooleanRef,
            preparing: Ref.BooleanRef,
            cardView: MaterialCardView,
        ) {
            // Same order as the inline release: stop the timeline, release the player, then reset
            // the flags and the icon.
            uiHandler.removeCallbacks(syncTimeline)
            player.element?.release()
            player.element = null
            prepared.element = false
            preparing.element = false
            resetAudioCard(cardView)
        }

        /**
         * Pauses or resumes the dialog's player once it is prepared.
         */
        @JvmStatic
        fun onAudioPlayerDialogButtonClick(
            ready: Ref.BooleanRef,
            player: MediaPlayer,
            fragment: ChannelPostCommentsFragment,
            button: AppCompatImageButton,
            handler: Handler,
            syncTimeline: ShowAudioPlayerDialogSyncTimeline,
            view: View?,
        ) {
            // ready is the dialog's prepared flag, cleared on error and on dismiss, so taps after
            // either do nothing.
            if (!ready.element) {
                return
            }
            if (player.isPlaying) {
                player.pause()
                handler.removeCallbacks(syncTimeline)
                fragment.updateAudioPlayPauseButton(button, false)
            } else {
                player.start()
                fragment.updateAudioPlayPauseButton(button, true)
                handler.post(syncTimeline)
            }
        }
    }
}

package io.alsabex.fluxs

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import androidx.core.content.IntentCompat

/**
 * Holds what another app shared into this one (text and files from ACTION_SEND or
 * ACTION_SEND_MULTIPLE) until a chat takes it. Only the latest share is kept.
 */
object FluxsShareBridge {
    @Volatile
    private var pendingContent: PendingSharedContent? = null

    /**
     * Reads a share intent into the pending content. Other intents are ignored, and so is a share
     * that carries neither text nor a readable file. Files that can't be read are skipped.
     */
    fun importFromIntent(context: Context, intent: Intent?) {
        intent ?: return
        val action = intent.action
        if (action != Intent.ACTION_SEND && action != Intent.ACTION_SEND_MULTIPLE) {
            return
        }

        val text = sharedText(intent, multiple = action == Intent.ACTION_SEND_MULTIPLE)
        val title = intent.getStringExtra(Intent.EXTRA_SUBJECT)?.trim()
            ?: intent.getStringExtra(Intent.EXTRA_TITLE)?.trim()
            ?: ""
        val streams = if (action == Intent.ACTION_SEND_MULTIPLE) {
            IntentCompat.getParcelableArrayListExtra(intent, Intent.EXTRA_STREAM, Uri::class.java).orEmpty()
        } else {
            listOfNotNull(IntentCompat.getParcelableExtra(intent, Intent.EXTRA_STREAM, Uri::class.java))
        }
        val attachments = streams
            .distinct()
            .mapNotNull { uri -> readAttachment(context, uri, intent.type) }

        if (text.isBlank() && attachments.isEmpty()) {
            return
        }
        pendingContent = PendingSharedContent(
            text = text,
            title = title,
            attachments = attachments,
        )
    }

    fun hasPendingContent(): Boolean = pendingContent != null

    /**
     * Hands the pending content to the chat that will send it and forgets it, so it is used once.
     */
    @Synchronized
    fun consumePendingContent(): PendingSharedContent? {
        val content = pendingContent
        pendingContent = null
        return content
    }

    private fun sharedText(intent: Intent, multiple: Boolean): String {
        if (multiple) {
            intent.getCharSequenceArrayListExtra(Intent.EXTRA_TEXT)?.let { texts ->
                return texts.map { it.toString().trim() }
                    .filter { it.isNotBlank() }
                    .joinToString("\n")
            }
        }
        return intent.getCharSequenceExtra(Intent.EXTRA_TEXT)?.toString()?.trim().orEmpty()
    }

    private fun readAttachment(context: Context, uri: Uri, intentType: String?): OutgoingAttachment? {
        val resolver = context.contentResolver
        return runCatching {
            val bytes = resolver.openInputStream(uri)?.use { input -> input.readBytes() } ?: return null
            var displayName = ""
            runCatching {
                resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
                    val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    if (nameIndex >= 0 && cursor.moveToFirst()) {
                        displayName = cursor.getString(nameIndex).orEmpty()
                    }
                }
            }
            if (displayName.isBlank()) {
                displayName = uri.lastPathSegment.orEmpty().substringAfterLast('/')
            }
            // The provider's type wins; a wildcard intent type such as "image/*" says too little.
            val mimeType = resolver.getType(uri)?.takeIf { it.isNotBlank() }
                ?: intentType?.takeIf { it.isNotBlank() && !it.contains('*') }
                ?: MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    displayName.substringAfterLast('.', "").lowercase()
                )
                ?: "application/octet-stream"
            if (displayName.isBlank()) {
                val extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType) ?: "bin"
                displayName = "shared_${System.currentTimeMillis()}.$extension"
            }
            OutgoingAttachment(
                fileName = displayName,
                mimeType = mimeType,
                sizeBytes = bytes.size.toLong(),
                bytes = bytes,
            )
        }.getOrNull()
    }
}

package io.alsabex.fluxs

class FluxsCompaniesApi {

    /**
     * All fields have defaults, so a task can be built without arguments: empty text, zero counts,
     * and canOpen true.
     */
    data class CompanyTask(
        val id: String = "",
        val title: String = "",
        val subtitle: String = "",
        val description: String = "",
        val status: String = "",
        val statusLabel: String = "",
        val priority: String = "",
        val priorityLabel: String = "",
        val taskTypeLabel: String = "",
        val assigneeName: String = "",
        val lastMessagePreview: String = "",
        val lastMessageAt: String = "",
        val messagesCount: Int = 0,
        val unreadCount: Int = 0,
        val canOpen: Boolean = true
    )

    /**
     * Private to this class; keeps the HTTP status code with the raw body text.
     */
    private data class HttpResponse(val statusCode: Int, val body: String)

}

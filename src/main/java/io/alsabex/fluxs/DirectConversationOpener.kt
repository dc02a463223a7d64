package io.alsabex.fluxs

/** Adapter del callback de contactos directos hacia HomeFragment.openDirectConversation. */
internal class DirectConversationOpener(
    private val receiver: HomeFragment
) : (DirectContact) -> Unit {
    /**
     * Each invocation forwards the contact to the receiver, whose reference this instance keeps.
     */
    override fun invoke(contact: DirectContact) = receiver.openDirectConversation(contact)
}

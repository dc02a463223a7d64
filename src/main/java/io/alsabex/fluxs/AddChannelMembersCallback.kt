/*
 * Adapts a ConversationFragment into a function value, so calling it with a string list calls that
 * fragment's addChannelMembers.
 */
package io.alsabex.fluxs

import kotlin.jvm.internal.FunctionReferenceImpl

internal class AddChannelMembersCallback internal constructor(receiver: Any?) :
    FunctionReferenceImpl(1, receiver, ConversationFragment::class.java, "addChannelMembers", "addChannelMembers(Ljava/util/List;)V", 0),
    (List<String>) -> Unit {

    override fun invoke(p0: List<String>) {
        (this.receiver as ConversationFragment).addChannelMembers(p0)
    }
}

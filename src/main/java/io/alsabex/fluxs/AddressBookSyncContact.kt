/*
 * Holds one address-book entry; any omitted name, phone or email defaults to an empty string.
 */
package io.alsabex.fluxs

data class AddressBookSyncContact(
    val name: String = "",
    val phone: String = "",
    val email: String = "",
)

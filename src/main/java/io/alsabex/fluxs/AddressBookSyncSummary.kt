/*
 * Groups three required counts reporting the outcome of an address-book sync, with no defaults.
 */
package io.alsabex.fluxs

data class AddressBookSyncSummary(
    val uploadedContacts: Int,
    val matchedUsers: Int,
    val linkedUsers: Int,
)

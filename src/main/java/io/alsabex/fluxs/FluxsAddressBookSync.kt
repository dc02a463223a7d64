/*
 * Reads the device contacts provider in two passes and merges the rows into one entry per contact
 * id with name, phone and email. The phone pass creates entries; the email pass fills blank emails
 * or adds email-only entries. Entries lacking both are dropped, then duplicates and excess are
 * removed. A null cursor skips that pass.
 */
package io.alsabex.fluxs

import android.content.Context
import android.provider.ContactsContract

object FluxsAddressBookSync {
    private const val maxContacts = 2500

    fun collect(context: Context, limit: Int = maxContacts): List<AddressBookSyncContact> {
        val resolver = context.contentResolver
        // Insertion order keeps phone-pass entries, sorted by name, ahead of email-only entries.
        val byContactId = linkedMapOf<Long, AddressBookSyncContact>()
        resolver.query(
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
            arrayOf(
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER
            ),
            null,
            null,
            "${ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME} COLLATE NOCASE ASC"
        )?.use { cursor ->
            val idIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID)
            val nameIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)
            val phoneIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
            while (cursor.moveToNext()) {
                val id = cursor.getLong(idIndex)
                val existing = byContactId[id]
                // A contact with several numbers keeps its first nonblank one; a row with a blank
                // number is overwritten by a later row.
                if (existing?.phone?.isNotBlank() == true) continue
                byContactId[id] = AddressBookSyncContact(
                    name = existing?.name?.takeIf { it.isNotBlank() } ?: cursor.getString(nameIndex).orEmpty(),
                    phone = existing?.phone?.takeIf { it.isNotBlank() } ?: cursor.getString(phoneIndex).orEmpty(),
                    email = existing?.email.orEmpty()
                )
                if (byContactId.size >= limit) break
            }
        }

        resolver.query(
            ContactsContract.CommonDataKinds.Email.CONTENT_URI,
            arrayOf(
                ContactsContract.CommonDataKinds.Email.CONTACT_ID,
                ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Email.ADDRESS
            ),
            null,
            null,
            "${ContactsContract.Contacts.DISPLAY_NAME} COLLATE NOCASE ASC"
        )?.use { cursor ->
            val idIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.CONTACT_ID)
            val nameIndex = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)
            val emailIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS)
            while (cursor.moveToNext()) {
                val id = cursor.getLong(idIndex)
                val email = cursor.getString(emailIndex).orEmpty()
                val existing = byContactId[id]
                // Known contacts keep their first nonblank email and are never counted against the
                // limit.
                if (existing != null) {
                    if (existing.email.isBlank()) {
                        byContactId[id] = existing.copy(email = email)
                    }
                    continue
                }
                // The break ends the whole pass, so later rows that would fill emails of earlier
                // contacts are also skipped.
                if (byContactId.size >= limit) break
                byContactId[id] = AddressBookSyncContact(
                    name = cursor.getString(nameIndex).orEmpty(),
                    phone = "",
                    email = email
                )
            }
        }

        // With limit 0 the phone pass still stores one entry before breaking, and take(0) removes
        // it.
        return byContactId.values
            .filter { it.phone.isNotBlank() || it.email.isNotBlank() }
            .distinctBy { contact ->
                val phone = FluxsPhoneNormalizer.canonical(contact.phone).orEmpty()
                val email = contact.email.trim().lowercase()
                "$phone|$email"
            }
            .take(limit)
    }
}

package io.alsabex.fluxs

import java.util.Comparator
import java.util.Locale

/**
 * Orders DirectContact items by name, ignoring case. Any element that is not a DirectContact
 * throws ClassCastException.
 */
class ForwardTargetsNameComparator<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        val firstContact: DirectContact = a as DirectContact
        // The default locale is read on every compare, so the order can vary with the device
        // locale.
        val firstLocale: Locale = Locale.getDefault()
        val firstName: String = firstContact.name.lowercase(firstLocale)
        val secondContact: DirectContact = b as DirectContact
        val secondLocale: Locale = Locale.getDefault()
        return compareValues(firstName, secondContact.name.lowercase(secondLocale))
    }
}

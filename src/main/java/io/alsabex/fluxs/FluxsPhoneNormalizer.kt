package io.alsabex.fluxs

/**
 * Brings the many ways a phone number is written to one form: "+" and the digits with the country
 * code. Numbers written the Russian local way get the +7 code: "8 (912) 345-67-89" and
 * "912 345 67 89" both give "+79123456789".
 */
object FluxsPhoneNormalizer {
    private const val russianCountryCode = "7"
    private const val russianNationalLength = 10

    /**
     * Returns null when the text holds no digits.
     */
    fun canonical(phone: String): String? {
        val trimmed = phone.trim()
        val digits = trimmed.filter { it in '0'..'9' }
        if (digits.isEmpty()) {
            return null
        }
        val international = when {
            trimmed.startsWith("+") -> digits
            // "00" is the international call prefix: 0049... is +49...
            digits.startsWith("00") -> digits.drop(2)
            // Russian trunk prefix 8 before a ten-digit national number.
            digits.length == russianNationalLength + 1 && digits.startsWith("8") ->
                russianCountryCode + digits.drop(1)
            // A ten-digit national number without any prefix.
            digits.length == russianNationalLength && digits.startsWith("9") ->
                russianCountryCode + digits
            else -> digits
        }
        return if (international.isEmpty()) null else "+$international"
    }
}

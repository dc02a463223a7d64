/*
 * Builds the map JavaScript API script URL, adding the trimmed key and a Russian locale parameter
 * only when the key is not blank.
 */
package io.alsabex.fluxs

object FluxsYandexMapKit {
    private const val jsApiBaseUrl = "https://api-maps.yandex.ru/2.1/"

    fun hasApiKey(apiKey: String?): Boolean = !apiKey.isNullOrBlank()

    fun buildScriptUrl(apiKey: String): String {
        val trimmedApiKey = apiKey.trim()
        return if (trimmedApiKey.isBlank()) {
            jsApiBaseUrl
        } else {
            "$jsApiBaseUrl?apikey=$trimmedApiKey&lang=ru_RU"
        }
    }
}

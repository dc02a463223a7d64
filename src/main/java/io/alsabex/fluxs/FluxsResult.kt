package io.alsabex.fluxs

/** The outcome of a call to the mobile API: a value, or a message that the screen can show. */
sealed class FluxsResult<out T> {
    data class Success<T>(val value: T) : FluxsResult<T>()

    data class Error(val message: String) : FluxsResult<Nothing>()
}

package io.alsabex.fluxs

enum class ContentType {
    TEXT,
}

/*
 * Immutable record describing one update release, with optional version, download, checksum, notes
 * and fingerprint data.
 */
package io.alsabex.fluxs

data class FluxsAppUpdateRelease(
    val title: String,
    val versionCode: Long?,
    val versionName: String?,
    val available: Boolean,
    val downloadUrl: String?,
    val publishedAtMillis: Long,
    val fileName: String,
    val sizeBytes: Long,
    val sha256: String?,
    val notes: String?,
    val fingerprint: String?
)

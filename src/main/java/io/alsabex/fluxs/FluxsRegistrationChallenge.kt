package io.alsabex.fluxs

/** A registration waiting for the e-mail code: where it was sent and until when it is valid. */
data class FluxsRegistrationChallenge(
    val email: String,
    val verificationToken: String,
    val expiresAt: String,
)

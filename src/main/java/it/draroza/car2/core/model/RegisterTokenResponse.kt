/*
 * Decodes a token-registration reply; absent fields default to failure and an empty message.
 */
package it.draroza.car2.core.model

import kotlinx.serialization.Serializable

@Serializable
data class RegisterTokenResponse(
    val success: Boolean = false,
    val message: String = "",
)

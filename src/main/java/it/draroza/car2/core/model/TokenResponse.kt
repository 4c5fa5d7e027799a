/*
 * Serializable holder for a token, which decodes to null when the field is missing.
 */
package it.draroza.car2.core.model

import kotlinx.serialization.Serializable

@Serializable
data class TokenResponse(val token: String? = null)

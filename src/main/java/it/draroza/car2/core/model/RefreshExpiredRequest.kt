/*
 * Request body carrying one required token, under the JSON key expiredToken.
 */
package it.draroza.car2.core.model

import kotlinx.serialization.Serializable

@Serializable
data class RefreshExpiredRequest(
    val expiredToken: String
)

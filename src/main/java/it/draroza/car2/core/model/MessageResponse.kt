/*
 * Serializable reply where message and success both default to null when absent.
 */
package it.draroza.car2.core.model

import kotlinx.serialization.Serializable

@Serializable
data class MessageResponse(
    val message: String? = null,
    val success: Boolean? = null,
)

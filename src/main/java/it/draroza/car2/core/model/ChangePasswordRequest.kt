/*
 * Pairs the current and new password; fields serialize under their Kotlin property names.
 */
package it.draroza.car2.core.model

import kotlinx.serialization.Serializable

@Serializable
data class ChangePasswordRequest(
    val currentPassword: String,
    val newPassword: String,
)

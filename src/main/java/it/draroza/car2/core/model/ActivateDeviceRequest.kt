/*
 * Carries an activation code with the device to activate, serializable via kotlinx.serialization.
 */
package it.draroza.car2.core.model

import kotlinx.serialization.Serializable

@Serializable
data class ActivateDeviceRequest(
    val code: String,
    val device: Device,
)

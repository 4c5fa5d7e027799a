package it.draroza.car2.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Esito di attivazione dispositivo.
 */
@Serializable
data class ActivateDeviceResponse(
    val activated: Boolean = false,
    @SerialName("already_active") val alreadyActive: Boolean = false,
)

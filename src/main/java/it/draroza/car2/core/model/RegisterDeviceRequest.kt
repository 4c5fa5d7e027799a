/*
 * Request body that sends the token as device_token; platform falls back to
 * Device.PLATFORM_ANDROID when not given.
 */
package it.draroza.car2.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RegisterDeviceRequest(
    @SerialName("device_token")
    val deviceToken: String,
    val platform: String = Device.PLATFORM_ANDROID
)

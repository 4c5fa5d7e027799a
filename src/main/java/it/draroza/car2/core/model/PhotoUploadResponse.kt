/*
 * Decoded reply to a photo upload; either field may be missing on decode.
 */
package it.draroza.car2.core.model

import kotlinx.serialization.Serializable

@Serializable
data class PhotoUploadResponse(
    val message: String = "",
    val image: JobImage? = null
)

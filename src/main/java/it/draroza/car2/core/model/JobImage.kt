/*
 * Holds one image record tied to a job, as decoded by kotlinx.serialization from snake_case keys.
 */
package it.draroza.car2.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defaults let absent keys decode to 0, an empty path or null.
 */
@Serializable
data class JobImage(
    val id: Int = 0,
    @SerialName("job_id") val jobId: Int = 0,
    @SerialName("image_path") val imagePath: String = "",
    @SerialName("original_name") val originalName: String? = null,
    @SerialName("uploaded_at") val uploadedAt: String? = null,
    val notes: String? = null,
    @SerialName("uploaded_by") val uploadedBy: Int? = null,
    @SerialName("uploaded_by_name") val uploadedByName: String? = null,
)

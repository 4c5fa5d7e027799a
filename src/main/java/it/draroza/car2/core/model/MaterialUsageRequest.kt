/*
 * Serializable payload of job and material ids (keys job_id, material_id), a quantity and optional
 * notes.
 */
package it.draroza.car2.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MaterialUsageRequest(
    @SerialName("job_id") val jobId: Int,
    @SerialName("material_id") val materialId: Int,
    val quantity: Double,
    val notes: String? = null,
)

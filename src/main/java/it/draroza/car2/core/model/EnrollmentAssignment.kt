/*
 * Serializable operator-to-job assignment read from snake_case JSON keys; every field has a
 * default value.
 */
package it.draroza.car2.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class EnrollmentAssignment(
    val id: Int = 0,
    @SerialName("job_id") val jobId: Int = 0,
    @SerialName("operator_id") val operatorId: Int = 0,
    @SerialName("assigned_at") val assignedAt: String? = null,
)

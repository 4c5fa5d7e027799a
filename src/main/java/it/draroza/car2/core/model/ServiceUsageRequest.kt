/*
 * Serializable body that records a quantity of a service used on a job, with optional notes, sent
 * under snake_case id keys.
 */
package it.draroza.car2.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ServiceUsageRequest(
    @SerialName("job_id") val jobId: Int,
    @SerialName("service_id") val serviceId: Int,
    val quantity: Double,
    val notes: String? = null,
)

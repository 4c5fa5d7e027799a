/*
 * Serializable body for logging manual work time on a job, sent with job_id and work_type_id as
 * snake_case keys.
 */
package it.draroza.car2.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ManualTimeEntryRequest(
    @SerialName("job_id") val jobId: Int,
    @SerialName("work_type_id") val workTypeId: Int,
    val date: String,
    val hours: Int,
    val minutes: Int,
    val notes: String? = null,
)

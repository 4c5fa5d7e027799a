/*
 * Serializable job id with an optional work type id, which defaults to null when absent.
 */
package it.draroza.car2.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class StartWorkRequest(
    @SerialName("job_id") val jobId: Int,
    @SerialName("work_type_id") val workTypeId: Int? = null,
)

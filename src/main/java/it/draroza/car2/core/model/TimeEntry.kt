/*
 * Holds one time-tracking record decoded from JSON, where snake_case keys map onto Kotlin
 * properties through SerialName. Work and break times stay as raw strings and are not parsed here.
 * The two minute totals decode through FlexibleIntSerializer, and the break state is derived from
 * status alone.
 */
package it.draroza.car2.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so JSON lacking any key still decodes, with nullable fields
 * falling back to null.
 */
@Serializable
data class TimeEntry(
    val id: Int = 0,
    @SerialName("job_id") val jobId: Int = 0,
    @SerialName("operator_id") val operatorId: Int = 0,
    @SerialName("work_type_id") val workTypeId: Int? = null,
    @SerialName("start_work") val startWork: String = "",
    @SerialName("end_work") val endWork: String? = null,
    @SerialName("start_break") val startBreak: String? = null,
    @SerialName("end_break") val endBreak: String? = null,
    @SerialName("total_work_minutes")
    @Serializable(with = FlexibleIntSerializer::class)
    val totalWorkMinutes: Int? = null,
    @SerialName("total_break_minutes")
    @Serializable(with = FlexibleIntSerializer::class)
    val totalBreakMinutes: Int? = null,
    val notes: String? = null,
    val job: Job? = null,
    @SerialName("work_type") val workType: WorkType? = null,
    @SerialName("operator_name") val operatorName: String? = null,
    val status: String? = null,
    @SerialName("current_break_start") val currentBreakStart: String? = null,
    @SerialName("job_title") val jobTitle: String? = null,
    @SerialName("job_code") val jobCode: String? = null,
    @SerialName("work_type_name") val workTypeName: String? = null,
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("updated_at") val updatedAt: String? = null,
) {
    /**
     * This getter has no backing field, so it is not serialized. It ignores startBreak, endBreak
     * and currentBreakStart, and a null status yields false.
     */
    val isOnBreak: Boolean get() = status == SessionStatus.ON_BREAK
}

/*
 * Describes the JSON body for a time-entry update, with snake_case keys for two of its fields.
 */
package it.draroza.car2.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field is nullable and defaults to null, so callers can set any subset of them.
 */
@Serializable
data class UpdateTimeEntryRequest(
    @SerialName("work_type_id") val workTypeId: Int? = null,
    val notes: String? = null,
    @SerialName("total_work_minutes") val totalWorkMinutes: Int? = null,
)

/*
 * Holds one material usage entry for a job as a serializable record, mapping snake_case JSON keys
 * to properties and decoding quantity and both costs through FlexibleDoubleSerializer.
 */
package it.draroza.car2.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding still works when a key is missing, and the optional
 * names, unit and nested material stay null unless sent.
 */
@Serializable
data class MaterialUsage(
    val id: Int = 0,
    @SerialName("job_id") val jobId: Int = 0,
    @SerialName("material_id") val materialId: Int = 0,
    @SerialName("operator_id") val operatorId: Int = 0,
    @Serializable(FlexibleDoubleSerializer::class) val quantity: Double = 0.0,
    @SerialName("unit_cost") @Serializable(FlexibleDoubleSerializer::class) val unitCost: Double = 0.0,
    @SerialName("total_cost") @Serializable(FlexibleDoubleSerializer::class) val totalCost: Double = 0.0,
    @SerialName("used_at") val usedAt: String = "",
    val notes: String? = null,
    val material: Material? = null,
    @SerialName("material_name") val materialName: String? = null,
    @SerialName("operator_name") val operatorName: String? = null,
    @SerialName("unit_of_measure") val unitOfMeasure: String? = null
)

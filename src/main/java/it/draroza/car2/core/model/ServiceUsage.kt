/*
 * Holds one record of a service used on a job, read from and written to JSON with
 * kotlinx.serialization. Snake_case keys map to properties through SerialName, and every property
 * has a default, so a payload missing any key still decodes.
 */
package it.draroza.car2.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * totalPrice is kept as received rather than computed from quantity and unitPrice; all three
 * amounts go through FlexibleDoubleSerializer.
 */
@Serializable
data class ServiceUsage(
    val id: Int = 0,
    @SerialName("job_id") val jobId: Int = 0,
    @SerialName("service_id") val serviceId: Int = 0,
    @SerialName("operator_id") val operatorId: Int? = null,
    @Serializable(with = FlexibleDoubleSerializer::class) val quantity: Double = 0.0,
    @SerialName("unit_price") @Serializable(with = FlexibleDoubleSerializer::class) val unitPrice: Double = 0.0,
    @SerialName("total_price") @Serializable(with = FlexibleDoubleSerializer::class) val totalPrice: Double = 0.0,
    @SerialName("used_at") val usedAt: String? = null,
    val notes: String? = null,
    val service: Service? = null,
    @SerialName("service_name") val serviceName: String? = null,
    @SerialName("added_at") val addedAt: String? = null,
    @SerialName("added_by_name") val addedByName: String? = null,
    @SerialName("operator_name") val operatorName: String? = null
)

/*
 * Describes a job record decoded by kotlinx.serialization, where snake_case JSON keys map to
 * camelCase properties and absent keys fall back to the declared defaults. Two computed getters
 * derive vehicle details from the raw fields each time they are read, and hasVehicleInfo builds on
 * vehicleName.
 */
package it.draroza.car2.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// "estimated_hours", "estimated_budget_eur", "total_worked_hours" e "is_enrolled" passano per i Flexible* serializers.
@Serializable
data class Job(
    val id: Int = 0,
    @SerialName("job_code") val jobCode: String = "",
    val title: String = "",
    val description: String? = null,
    @SerialName("estimated_hours") @Serializable(with = FlexibleDoubleSerializer::class) val estimatedHours: Double = 0.0,
    @SerialName("estimated_budget_eur") @Serializable(with = FlexibleDoubleSerializer::class) val estimatedBudgetEur: Double? = null,
    val budget: JobBudget? = null,
    val status: String = JobStatus.OPEN,
    @SerialName("client_id") val clientId: Int? = null,
    val client: JobClient? = null,
    @SerialName("client_name") val clientName: String? = null,
    val operators: List<User>? = null,
    @SerialName("assigned_operators") val assignedOperators: List<String>? = null,
    @SerialName("is_enrolled") @Serializable(with = FlexibleBooleanSerializer::class) val isEnrolled: Boolean? = null,
    val images: List<JobImage>? = null,
    @SerialName("total_worked_hours") @Serializable(with = FlexibleDoubleSerializer::class) val totalWorkedHours: Double? = null,
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("updated_at") val updatedAt: String? = null,
    @SerialName("vehicle_brand") val vehicleBrand: String? = null,
    @SerialName("vehicle_model") val vehicleModel: String? = null,
    @SerialName("vehicle_plate") val vehiclePlate: String? = null,
    @SerialName("vehicle_vin") val vehicleVin: String? = null,
) {
    /** Nome leggibile del mezzo associato al job (es. "FIAT Ducato"). Null se marca e modello mancano o sono vuoti. */
    val vehicleName: String?
        get() {
            // Each value is trimmed before the emptiness check, so a brand of "  " is dropped.
            // Brand " FIAT " with a null model gives ["FIAT"].
            val parts = listOfNotNull(vehicleBrand?.trim(), vehicleModel?.trim()).filter { it.isNotEmpty() }
            // An empty list joins to "", and ifEmpty turns that into null. ["FIAT"] gives "FIAT".
            return parts.joinToString(" ").ifEmpty { null }
        }

    /**
     * A plate or VIN made only of whitespace counts as missing. A plate alone, with no brand or
     * model, is enough to return true.
     */
    val hasVehicleInfo: Boolean
        get() = vehicleName != null || !vehiclePlate.isNullOrBlank() || !vehicleVin.isNullOrBlank()
}

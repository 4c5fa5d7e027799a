/*
 * Carries a job's estimated and actual hours and costs under snake_case JSON keys, with each
 * amount decoded through FlexibleDoubleSerializer, plus a nested thresholds object.
 */
package it.draroza.car2.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent keys fall back to defaults: every amount is 0.0 except estimatedBudgetEur, which stays
 * null, so no budget and a zero budget remain distinguishable; thresholds uses its no-argument
 * constructor.
 */
@Serializable
data class JobBudget(
    @SerialName("estimated_hours")   @Serializable(with = FlexibleDoubleSerializer::class) val estimatedHours: Double = 0.0,
    @SerialName("estimated_budget_eur") @Serializable(with = FlexibleDoubleSerializer::class) val estimatedBudgetEur: Double? = null,
    @SerialName("actual_hours")      @Serializable(with = FlexibleDoubleSerializer::class) val actualHours: Double = 0.0,
    @SerialName("labor_cost")        @Serializable(with = FlexibleDoubleSerializer::class) val laborCost: Double = 0.0,
    @SerialName("material_cost")     @Serializable(with = FlexibleDoubleSerializer::class) val materialCost: Double = 0.0,
    @SerialName("service_cost")      @Serializable(with = FlexibleDoubleSerializer::class) val serviceCost: Double = 0.0,
    @SerialName("spent_eur")         @Serializable(with = FlexibleDoubleSerializer::class) val spentEur: Double = 0.0,
    val thresholds: JobBudgetThresholds = JobBudgetThresholds(),
)

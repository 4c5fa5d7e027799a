/*
 * Serializable threshold lists in hours and euros, each element decoded through
 * FlexibleDoubleSerializer; a missing key yields an empty list.
 */
package it.draroza.car2.core.model

import kotlinx.serialization.Serializable

@Serializable
data class JobBudgetThresholds(
    val hours: List<@Serializable(with = FlexibleDoubleSerializer::class) Double> = emptyList(),
    val eur: List<@Serializable(with = FlexibleDoubleSerializer::class) Double> = emptyList(),
)

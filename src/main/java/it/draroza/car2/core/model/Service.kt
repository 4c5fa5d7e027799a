/*
 * Describes a service decoded from JSON with snake_case keys, passing price and active flag
 * through custom serializers.
 */
package it.draroza.car2.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing is_active decodes as true, and a missing unit_price decodes as null.
 */
@Serializable
data class Service(
    val id: Int = 0,
    val name: String = "",
    val description: String? = null,
    @SerialName("unit_price")
    @Serializable(with = FlexibleDoubleSerializer::class)
    val unitPrice: Double? = null,
    @SerialName("is_active")
    @Serializable(with = FlexibleBooleanSerializer::class)
    val isActive: Boolean = true,
)

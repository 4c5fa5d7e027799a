/*
 * Serializable material record whose fields all have defaults, so missing JSON keys decode to
 * zero, empty or null values; unit_price decodes through a custom serializer.
 */
package it.draroza.car2.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Material(
    val id: Int = 0,
    val name: String = "",
    val description: String? = null,
    @Serializable(with = FlexibleDoubleSerializer::class)
    @SerialName("unit_price") val unitPrice: Double = 0.0,
    @SerialName("unit_of_measure") val unitOfMeasure: String = "",
    val supplier: String? = null,
)

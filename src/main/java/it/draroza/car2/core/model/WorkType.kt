package it.draroza.car2.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Tipo di intervento/lavoro. */
@Serializable
data class WorkType(
    val id: Int = 0,
    val name: String = "",
    val description: String? = null,
    @SerialName("is_active")
    @Serializable(with = FlexibleBooleanSerializer::class)
    val isActive: Boolean = true
)

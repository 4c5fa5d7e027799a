/*
 * Serializable client record; an absent id decodes as 0 and an absent full_name as null.
 */
package it.draroza.car2.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class JobClient(
    val id: Int = 0,
    @SerialName("full_name") val fullName: String? = null,
)

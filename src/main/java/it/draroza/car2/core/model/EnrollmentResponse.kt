/*
 * Enrollment reply: a message plus an optional assignment, both defaulted.
 */
package it.draroza.car2.core.model

import kotlinx.serialization.Serializable

@Serializable
data class EnrollmentResponse(
    val message: String = "",
    val assignment: EnrollmentAssignment? = null,
)

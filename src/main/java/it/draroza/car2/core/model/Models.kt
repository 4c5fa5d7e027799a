package it.draroza.car2.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Utente autenticato, e operatore in [Job.operators]: ogni campo ha un default, così si decodifica
 * anche da un oggetto parziale.
 */
@Serializable
data class User(
    @Serializable(with = FlexibleIntSerializer::class) val id: Int = 0,
    val username: String? = null,
    @SerialName("full_name") val fullName: String? = null,
    val role: String? = null,
) {
    val isAdmin: Boolean
        get() = role == "admin"

    /** Nome completo se presente, altrimenti lo username. */
    val displayName: String?
        get() = fullName?.takeIf { it.isNotBlank() } ?: username
}

/** Risposta di `auth/profile` e `auth/me`. */
@Serializable
data class UserResponse(val user: User)

/** Corpo di `auth/login`. */
@Serializable
data class LoginRequest(val username: String, val password: String, val device: Device)

/** Risposta di `auth/login`. */
@Serializable
data class LoginResponse(val token: String, val user: User)

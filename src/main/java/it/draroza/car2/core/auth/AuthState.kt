/*
 * Read-only sign-in snapshot whose defaults mean still loading and signed out.
 */
package it.draroza.car2.core.auth

import it.draroza.car2.core.model.User

data class AuthState(
    val isAuthenticated: Boolean = false,
    val isLoading: Boolean = true,
    val user: User? = null,
    val token: String? = null
) {
    /**
     * False without a user, whatever token or isAuthenticated hold.
     */
    val isAdmin: Boolean
        get() = user != null && user.isAdmin
}

/*
 * Immutable holder pairing a notification id with its title and body.
 */
package it.draroza.car2.feature.lavoro

data class ForegroundNotification(
    val id: Int,
    val title: String,
    val body: String,
)

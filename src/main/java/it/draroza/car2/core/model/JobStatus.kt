/*
 * Defines job status string codes and maps each to an Italian display label.
 */
package it.draroza.car2.core.model

object JobStatus {
    const val OPEN = "open"
    const val IN_PROGRESS = "in_progress"
    const val COMPLETED = "completed"
    const val CLOSED = "closed"

    /**
     * Unknown codes are returned unchanged.
     */
    fun label(status: String): String = when (status) {
        OPEN -> "Aperta"
        IN_PROGRESS -> "In Corso"
        COMPLETED -> "Completata"
        CLOSED -> "Chiusa"
        else -> status
    }
}

package it.draroza.car2.feature.lavoro

/**
 * Destinazione di navigazione per l'apertura da notifica push.
 *
 * - [JobDetail]: apre la schermata di dettaglio di un job con il suo `jobId`.
 * - [Main]: apre la schermata principale.
 *
 * Sealed interface per rendere esplicito ed exhaustive il branching della navigazione.
 */
sealed interface NotificationTarget {
    /**
     * The jobId is handed unchanged to onOpenJobDetail; two targets with the same id compare
     * equal.
     */
    data class JobDetail(val jobId: Int) : NotificationTarget
    data object Main : NotificationTarget
}

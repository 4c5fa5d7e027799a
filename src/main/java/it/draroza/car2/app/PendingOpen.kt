package it.draroza.car2.app

/**
 * Apertura richiesta dall'esterno, da applicare non appena la UI è pronta.
 */
sealed interface PendingOpen {

    /** Apri la schermata principale ([MainRoute]). */
    data object Main : PendingOpen

    /**
     * Apri il dettaglio della commessa [jobId].
     */
    data class JobDetail(val jobId: Int) : PendingOpen
}

package it.draroza.car2.core.azienda

/**
 * Failure of the company resolution, so the UI can distinguish
 * "company not found" from "no connection" via [kind].
 */
class AziendaException(
    val kind: Kind,
    cause: Throwable? = null,
) : Exception(kind.name, cause) {
    enum class Kind { NOT_FOUND, NETWORK, INVALID }

    val userMessage: String
        get() = when (kind) {
            Kind.NOT_FOUND -> "Codice azienda non trovato"
            Kind.NETWORK -> "Impossibile verificare il codice azienda. Controlla la connessione e riprova."
            Kind.INVALID -> "Configurazione azienda non valida"
        }
}

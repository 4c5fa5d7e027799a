package it.draroza.car2.core.device

import it.draroza.car2.core.azienda.Azienda
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Un QR di attivazione interpretato: l'app lo legge con la fotocamera al
 * posto di trascrivere a mano codice + codice azienda. Questo valore porta:
 *   - [codiceAzienda] — identifica l'azienda;
 *   - [codice] — il codice di attivazione.
 *
 * Formato: un URL
 * `https://<host>/attiva?azienda=<codice azienda>&codice=<codice di attivazione>`.
 */
data class ActivationQr(
    val codiceAzienda: String,
    val codice: String,
) {
    companion object {
        // Host accettati nel release.
        val RELEASE_HOSTS = setOf("qr.workshop.example", "counter.example", "www.counter.example")
        private val VALID_PATHS = setOf("/attiva", "/attiva/")

        /**
         * Interpreta il testo letto da un QR. `null` = non è un QR di
         * attivazione valido, da scartare.
         *
         * [allowAnyHost] accetta qualsiasi host e anche lo schema `http`.
         */
        fun parse(content: String, allowAnyHost: Boolean): ActivationQr? {
            val text = content.trim()
            // Only surrounding whitespace is dropped. Whitespace anywhere inside the text rejects
            // it.
            if (text.isEmpty() || text.any { it.isWhitespace() }) return null
            val url = text.toHttpUrlOrNull() ?: return null
            // In release only https passes. allowAnyHost also admits http, and every other scheme
            // fails.
            if (!if (allowAnyHost) url.scheme == "http" || url.scheme == "https" else url.scheme == "https") return null
            if (!allowAnyHost && url.host !in RELEASE_HOSTS) return null
            // The path must match exactly: "/attiva" with or without a trailing slash.
            if (url.encodedPath !in VALID_PATHS) return null
            // A missing azienda parameter becomes an empty string and is normalized before
            // validation.
            val codiceAzienda = Azienda.normalizeCodice(url.queryParameter("azienda").orEmpty())
            if (!Azienda.isValidCodice(codiceAzienda)) return null
            // A missing or blank codice rejects the QR. Surrounding spaces in the decoded value
            // are trimmed.
            val codice = url.queryParameter("codice")?.trim().orEmpty()
            if (codice.isEmpty()) return null
            return ActivationQr(codiceAzienda, codice)
        }
    }
}

package it.draroza.car2.core.azienda

import java.util.Locale
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * A company as resolved from the registry: its code, display name and API base URL.
 */
@Serializable
data class Azienda(
    val codice: String,
    val nome: String,
    /** Base URL of the company's API, always read from the registry. */
    val api: String,
) {
    companion object {
        private val CODICE_REGEX = Regex("[a-z0-9_-]+")

        /** Canonical form: trimmed, lowercase, no whitespace. */
        fun normalizeCodice(raw: String): String =
            raw.trim().lowercase(Locale.ROOT).filterNot { it.isWhitespace() }

        fun isValidCodice(codice: String) = codice.matches(CODICE_REGEX)

        /** http(s) only, no whitespace, non-empty host. Null if invalid. */
        fun normalizeApiUrl(raw: String): String? {
            if (raw.any { it.isWhitespace() }) return null
            val lower = raw.lowercase(Locale.ROOT)
            if (!lower.startsWith("http://") && !lower.startsWith("https://")) return null
            val parsed = raw.toHttpUrlOrNull() ?: return null
            if (parsed.host.isEmpty()) return null
            return raw.trimEnd('/')
        }

        /**
         * Parses the registry JSON — {"nome","api"} plus extras we ignore.
         * Tolerant with unknown keys, strict on a valid api URL; nome falls back to the codice.
         */
        @Throws(AziendaException::class)
        fun fromRegistry(codice: String, body: String?, json: Json): Azienda {
            val obj = try {
                json.parseToJsonElement(body.orEmpty()) as? JsonObject
            } catch (_: Exception) {
                null
            } ?: throw AziendaException(AziendaException.Kind.INVALID)
            val api = obj.stringOrNull("api")
                ?.let(::normalizeApiUrl)
                ?: throw AziendaException(AziendaException.Kind.INVALID)
            val nome = obj.stringOrNull("nome")?.trim()?.takeIf { it.isNotEmpty() } ?: codice
            return Azienda(codice = codice, nome = nome, api = api)
        }

        private fun JsonObject.stringOrNull(key: String): String? =
            (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content
    }
}

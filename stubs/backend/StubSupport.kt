// Stand-in for the company REST API and the aziende registry, which can't be had here;
// in-memory, for tests and the start command. This file: JSON, time and multipart helpers.
package stubs.backend

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** An HTTP error answered as `{"message": ...}` with [status]. */
internal class ApiError(val status: Int, message: String) : RuntimeException(message)

internal fun fail(status: Int, message: String): Nothing = throw ApiError(status, message)

// ---- JSON ----

/** Builds an object; null values are left out (the client decodes a missing key as its default). */
internal fun obj(vararg pairs: Pair<String, Any?>): JsonObject =
    JsonObject(pairs.filter { it.second != null }.associate { (k, v) -> k to v.toJson() })

internal fun Any?.toJson(): JsonElement = when (this) {
    null -> JsonNull
    is JsonElement -> this
    is String -> JsonPrimitive(this)
    is Number -> JsonPrimitive(this)
    is Boolean -> JsonPrimitive(this)
    is Collection<*> -> JsonArray(map { it.toJson() })
    else -> error("Cannot encode ${this::class}")
}

/** The primitive's text, or null when absent, JSON null, an array or an object. */
internal fun JsonObject.str(key: String): String? =
    (this[key] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content

/** Numbers may arrive as JSON numbers or as strings. */
internal fun JsonObject.int(key: String): Int? = str(key)?.trim()?.let { it.toIntOrNull() ?: it.toDoubleOrNull()?.toInt() }

internal fun JsonObject.dbl(key: String): Double? = str(key)?.trim()?.replace(',', '.')?.toDoubleOrNull()

internal fun JsonObject.bool(key: String): Boolean? = when (str(key)?.trim()?.lowercase()) {
    "true", "1", "t", "yes" -> true
    "false", "0", "f", "no" -> false
    else -> null
}

internal fun JsonObject.objects(key: String): List<JsonObject> =
    (this[key] as? JsonArray)?.mapNotNull { it as? JsonObject } ?: emptyList()

internal fun round2(d: Double): Double = Math.round(d * 100) / 100.0

// ---- time ----

private val ISO: DateTimeFormatter =
    DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)

/** e.g. "2026-12-16T08:00:00.000Z". */
internal fun Instant.iso(): String = ISO.format(this)

/** The calendar day of this instant in the system default time zone. */
internal fun Instant.localDate(): LocalDate = atZone(ZoneId.systemDefault()).toLocalDate()

internal fun parseDate(raw: String?): LocalDate =
    runCatching { LocalDate.parse(raw!!.trim()) }.getOrNull() ?: fail(400, "Data non valida (atteso yyyy-MM-dd)")

// ---- multipart/form-data ----

internal class Part(val name: String, val filename: String?, val contentType: String?, val data: ByteArray)

/** Minimal multipart/form-data parser; enough for the photo upload. */
internal fun parseMultipart(body: ByteArray, contentType: String?): List<Part> {
    val boundary = contentType?.let { Regex("boundary=\"?([^\";]+)\"?").find(it)?.groupValues?.get(1) }
        ?: fail(400, "Richiesta multipart non valida")
    val delimiter = "--$boundary".toByteArray(Charsets.ISO_8859_1)
    val nextDelimiter = "\r\n--$boundary".toByteArray(Charsets.ISO_8859_1)
    val crlf2 = "\r\n\r\n".toByteArray(Charsets.ISO_8859_1)
    val parts = mutableListOf<Part>()
    var pos = body.indexOf(delimiter, 0).takeIf { it >= 0 } ?: fail(400, "Richiesta multipart non valida")
    while (true) {
        pos += delimiter.size
        if (pos + 1 < body.size && body[pos] == '-'.code.toByte() && body[pos + 1] == '-'.code.toByte()) break
        val headerStart = pos + 2 // skip the CRLF after the delimiter
        val headerEnd = body.indexOf(crlf2, headerStart).takeIf { it >= 0 } ?: fail(400, "Richiesta multipart non valida")
        val headers = String(body, headerStart, headerEnd - headerStart, Charsets.UTF_8).split("\r\n")
        val dataEnd = body.indexOf(nextDelimiter, headerEnd + 4).takeIf { it >= 0 } ?: fail(400, "Richiesta multipart non valida")
        val disposition = headers.firstOrNull { it.lowercase().startsWith("content-disposition:") }.orEmpty()
        val type = headers.firstOrNull { it.lowercase().startsWith("content-type:") }?.substringAfter(':')?.trim()
        fun param(p: String) = Regex("""(?:^|[;\s])$p="([^"]*)"""").find(disposition)?.groupValues?.get(1)
        parts += Part(param("name").orEmpty(), param("filename"), type, body.copyOfRange(headerEnd + 4, dataEnd))
        pos = dataEnd + 2
    }
    return parts
}

private fun ByteArray.indexOf(needle: ByteArray, from: Int): Int {
    outer@ for (i in from..size - needle.size) {
        for (j in needle.indices) if (this[i + j] != needle[j]) continue@outer
        return i
    }
    return -1
}

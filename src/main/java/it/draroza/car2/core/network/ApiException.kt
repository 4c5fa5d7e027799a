package it.draroza.car2.core.network

import java.io.IOException
import java.util.concurrent.CancellationException

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

import retrofit2.HttpException

/**
 * Eccezione unica per tutti gli errori di una chiamata API, così il layer sopra (ViewModel,
 * UI) gestisce un solo tipo:
 *  - [status] null  -> errore di rete/serializzazione (nessuna risposta HTTP);
 *  - [status] valorizzato -> la risposta HTTP fallita.
 */
class ApiException(
    val status: Int?,
    val serverMessage: String?,
    cause: Throwable? = null,
) : Exception(serverMessage ?: cause?.message, cause) {
    companion object {
        /** Estrae il campo `message` dal JSON di errore; null se non presente. */
        fun parseServerMessage(json: Json, raw: String?): String? {
            if (raw.isNullOrBlank()) return null
            return try {
                val obj = json.parseToJsonElement(raw).jsonObject
                obj["message"]?.jsonPrimitive?.contentOrNull
            } catch (_: Exception) {
                null
            }
        }
    }
}

/** Status HTTP di un errore (null = errore di rete/serializzazione). */
val Throwable.httpStatus: Int?
    get() = (this as? ApiException)?.status ?: (this as? HttpException)?.code()

/**
 * Messaggio mostrabile all'utente per un errore: quello del server se presente, altrimenti
 * [fallback]. NON usare [Throwable.message] lato UI (può essere il testo tecnico di un'eccezione).
 */
fun Throwable.userMessage(fallback: String): String =
    (this as? ApiException)?.serverMessage?.takeIf { it.isNotBlank() } ?: fallback

/**
 * Esegue una chiamata API e normalizza QUALSIASI errore in [ApiException], così il layer sopra
 * gestisce un solo tipo. Gestisce:
 *  - risposta HTTP non-2xx (HttpException) -> ApiException con codice e messaggio dal corpo d'errore;
 *  - errore di rete (IOException) -> ApiException senza status;
 *  - errore di serializzazione/deserializzazione (SerializationException, IllegalArgumentException)
 *    -> ApiException senza status.
 * [json] serve solo a estrarre il messaggio dal corpo d'errore.
 * La [CancellationException] viene sempre ripropagata per non rompere la cancellazione delle coroutine.
 */
suspend inline fun <T> apiCall(
    json: Json = NetworkModule.json,
    block: suspend () -> T,
): T {
    try {
        return block()
    } catch (e: CancellationException) {
        throw e
    } catch (e: ApiException) {
        throw e
    } catch (e: HttpException) {
        val raw = try {
            e.response()?.errorBody()?.string()
        } catch (_: IOException) {
            null
        }
        throw ApiException(e.code(), ApiException.parseServerMessage(json, raw), e)
    } catch (e: IOException) {
        throw ApiException(status = null, serverMessage = null, cause = e)
    } catch (e: SerializationException) {
        throw ApiException(status = null, serverMessage = null, cause = e)
    } catch (e: IllegalArgumentException) {
        throw ApiException(status = null, serverMessage = null, cause = e)
    }
}

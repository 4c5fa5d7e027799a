/*
 * Resolves a company code over HTTP into an Azienda and reports failures as AziendaException
 * kinds. resolve builds the URL, runs the blocking call on the IO dispatcher and hands any
 * successful body to Azienda.fromRegistry.
 */
package it.draroza.car2.core.azienda

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Resolves a company code with GET `{aziendeUrl}/{codice}.json`.
 * 404 = unknown company, anything else unreadable = transport failure,
 * malformed document = INVALID — the three cases the UI must tell apart.
 */
class AziendaRegistry(
    aziendeUrl: String,
    private val client: OkHttpClient,
    private val json: Json,
) {
    private val baseUrl = aziendeUrl.trimEnd('/')

    suspend fun resolve(codice: String): Azienda = withContext(Dispatchers.IO) {
        val request = try {
            // Request.Builder.url throws IllegalArgumentException on an unparsable URL.
            Request.Builder().url("$baseUrl/$codice.json").get().build()
        } catch (e: IllegalArgumentException) {
            throw AziendaException(AziendaException.Kind.NETWORK, e)
        }
        try {
            client.newCall(request).execute().use { response ->
                when {
                    // The 404 check must come before isSuccessful, which is also false for 404.
                    response.code == 404 ->
                        throw AziendaException(AziendaException.Kind.NOT_FOUND)
                    !response.isSuccessful ->
                        throw AziendaException(AziendaException.Kind.NETWORK)
                }
                Azienda.fromRegistry(codice, response.body?.string(), json)
            }
        } catch (e: IOException) {
            // AziendaException is not an IOException, so it passes through unchanged.
            throw AziendaException(AziendaException.Kind.NETWORK, e)
        }
    }
}

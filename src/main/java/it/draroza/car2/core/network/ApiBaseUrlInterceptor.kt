package it.draroza.car2.core.network

import java.io.IOException

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Instrada ogni richiesta API sull'azienda selezionata, riscrivendo host+path base del
 * placeholder [ApiBaseUrl.PLACEHOLDER] col prefisso dell'azienda corrente.
 *
 * Le richieste il cui URL non parte dal placeholder passano invariate.
 *
 * [baseUrl] e' una lambda, letta a ogni richiesta.
 */
class ApiBaseUrlInterceptor(
    private val baseUrl: () -> String,
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val url = request.url.toString()
        if (!url.startsWith(ApiBaseUrl.PLACEHOLDER)) return chain.proceed(request)

        // Override per-richiesta: se la request porta il tag, usa quell'url al posto di
        // quello dell'azienda selezionata.
        val apiBase = request.tag(ApiBaseOverride::class.java)?.apiBaseUrl ?: baseUrl()
        val newUrl = "${apiBase.trimEnd('/')}/${url.removePrefix(ApiBaseUrl.PLACEHOLDER)}"
            .toHttpUrlOrNull() ?: throw IOException("URL base delle API non valido: $apiBase")
        return chain.proceed(request.newBuilder().url(newUrl).build())
    }
}

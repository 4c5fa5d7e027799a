package it.draroza.car2.core.network

import it.draroza.car2.core.azienda.Azienda

/**
 * Logica pura (senza Android/OkHttp) per instradare le API sull'azienda selezionata.
 *
 * Il client usa un placeholder di costruzione ([PLACEHOLDER]); [it.draroza.car2.core.network
 * .ApiBaseUrlInterceptor] sostituisce host+path base a ogni richiesta con il prefisso
 * calcolato da [effective] dall'azienda corrente (o dal fallback di build se nessuna).
 */
object ApiBaseUrl {
    /** Base fittizia alla costruzione di Retrofit: il vero host arriva dall'interceptor. */
    const val PLACEHOLDER: String = "http://azienda.invalid/"

    /** URL base effettivo: quello dell'azienda selezionata, altrimenti il fallback di build. */
    fun effective(azienda: Azienda?, buildDefault: String): String =
        (azienda?.api ?: buildDefault).trimEnd('/')

    /**
     * Base degli asset: l'URL base delle API senza lo slash finale e senza il suffisso
     * `/api`, se presente.
     */
    fun filesBase(apiBaseUrl: String): String =
        apiBaseUrl.trimEnd('/').removeSuffix("/api")
}

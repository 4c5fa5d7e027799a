package it.draroza.car2.core.network

/**
 * Override per-richiesta dell'URL base delle API: associato come `tag` di una
 * [okhttp3.Request], fa usare questo url a [ApiBaseUrlInterceptor] per quella sola
 * chiamata, ignorando quello dell'azienda selezionata.
 */
class ApiBaseOverride(val apiBaseUrl: String)

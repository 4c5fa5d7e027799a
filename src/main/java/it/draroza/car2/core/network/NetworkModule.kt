package it.draroza.car2.core.network

import it.draroza.car2.BuildConfig
import it.draroza.car2.core.auth.TokenStore

import java.util.concurrent.TimeUnit

import kotlinx.serialization.json.Json

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

/**
 * Builds the network layer's JSON configuration, OkHttp clients and Retrofit instance.
 */
object NetworkModule {

    /** Request timeout (ms) for call, connect, read and write. */
    const val TIMEOUT_MS = 10_000L

    /**
     * Upload-photo timeout (ms). The call/read/write timeouts of the dedicated upload client
     * (see [createUploadClient]) are raised to this value.
     */
    const val UPLOAD_TIMEOUT_MS = 60_000L

    /** Default API base. */
    val defaultApiBaseUrl: String = BuildConfig.API_BASE_URL.trimEnd('/')

    /** JSON configuration shared by Retrofit and manual decoding. */
    val json: Json = Json {
        ignoreUnknownKeys = true   // tolerate extra fields sent by the backend
        coerceInputValues = true   // null → default for non-nullable fields with a default
        isLenient = true
        explicitNulls = false
        encodeDefaults = true
    }

    private fun baseClientBuilder(timeoutMs: Long): OkHttpClient.Builder =
        OkHttpClient.Builder()
            .callTimeout(timeoutMs, TimeUnit.MILLISECONDS)
            .connectTimeout(timeoutMs, TimeUnit.MILLISECONDS)
            .readTimeout(timeoutMs, TimeUnit.MILLISECONDS)
            .writeTimeout(timeoutMs, TimeUnit.MILLISECONDS)

    /** A plain client with the base timeouts and no interceptors. */
    fun createRegistryClient(): OkHttpClient = baseClientBuilder(TIMEOUT_MS).build()

    private fun loggingInterceptor(): HttpLoggingInterceptor =
        HttpLoggingInterceptor().apply {
            // BASIC level, so headers (and the Authorization token) are never logged.
            level = HttpLoggingInterceptor.Level.BASIC
        }

    /** A copy of [base] with the longer upload timeouts. */
    fun createUploadClient(base: OkHttpClient): OkHttpClient =
        base.newBuilder()
            .callTimeout(UPLOAD_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .readTimeout(UPLOAD_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .writeTimeout(UPLOAD_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .build()

    /**
     * The client used by all business Retrofit calls: [ApiBaseUrlInterceptor] first, then
     * [AuthInterceptor], which gets its own plain client.
     */
    fun createOkHttpClient(
        tokenStore: TokenStore,
        apiBaseUrl: () -> String,
        onForceLogout: () -> Unit
    ): OkHttpClient {
        val refreshClient = baseClientBuilder(TIMEOUT_MS).build()
        return baseClientBuilder(TIMEOUT_MS)
            .addInterceptor(ApiBaseUrlInterceptor(apiBaseUrl))
            .addInterceptor(AuthInterceptor(
                tokenStore,
                refreshClient,
                apiBaseUrl,
                json,
                onForceLogout,
            ))
            .build()
    }

    /**
     * Single Retrofit instance; the base URL is a placeholder.
     */
    fun createRetrofit(client: OkHttpClient): Retrofit =
        Retrofit.Builder()
            .baseUrl(ApiBaseUrl.PLACEHOLDER)
            .client(client)
            .addConverterFactory(
                json.asConverterFactory("application/json".toMediaType())
            )
            .build()
}

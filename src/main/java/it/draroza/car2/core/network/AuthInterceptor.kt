package it.draroza.car2.core.network

import it.draroza.car2.core.auth.TokenStore
import it.draroza.car2.core.model.RefreshExpiredRequest
import it.draroza.car2.core.model.TokenResponse
import java.io.IOException

import kotlinx.coroutines.runBlocking
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * Allega il Bearer token e, su errore di sessione, lo rinnova: POST /auth/refresh-token
 * (token ancora valido) e, se quello risponde 401, POST /auth/refresh-token-expired
 * (token già scaduto, passato nel body). Se il rinnovo non produce un token si esegue il
 * logout forzato.
 *
 * I due casi d'errore: 401 e 403 col corpo `message` che contiene {token, sessione,
 * autenticazione} (gli altri 403 passano tal quali). Per il 403 si legge il corpo fino a 64KiB.
 *
 * Il logout forzato svuota lo store e notifica [onForceLogout]. I token-error di /auth/login
 * e dei refresh passano invariati.
 */
class AuthInterceptor(
    private val tokenStore: TokenStore,
    /** Client usato per le chiamate di refresh. */
    private val refreshClient: OkHttpClient,
    private val baseUrl: () -> String,
    private val json: Json,
    private val onForceLogout: () -> Unit,
) : Interceptor {
    // Serializza i refresh fra richieste concorrenti: chi trova già un token nuovo riusa quello.
    private val refreshLock = Any()

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()

        // L'attivazione del dispositivo passa senza token.
        if (isDeviceActivation(request)) return chain.proceed(request)

        val tokenUsed = tokenStore.currentTokenBlocking()
        val response = chain.proceed(withBearer(request, tokenUsed))

        if (!isAuthCall(request) && isTokenError(response)) {
            val fresh = synchronized(refreshLock) { obtainFreshToken(tokenUsed) }
            if (fresh != null) {
                response.close()
                return chain.proceed(withBearer(request, fresh))
            }
        }
        return response
    }

    /**
     * Ottiene un token valido dopo un errore di sessione, col lock di [refreshLock] gia'
     * tenuto. [tokenUsed] e' il token che questa richiesta ha spedito: se lo store ne ha uno
     * diverso, un'altra richiesta concorrente ha gia' fatto refresh nell'attesa del lock, e
     * va riusato quello senza rifare la chiamata.
     */
    private fun obtainFreshToken(tokenUsed: String?): String? {
        val current = tokenStore.currentTokenBlocking() ?: run {
            forceLogout()
            return null
        }
        if (tokenUsed != null && current != tokenUsed) return current
        val fresh = try {
            refreshToken(current)
        } catch (e: IOException) {
            // Senza risposta non si sa nulla della sessione: il token resta e la richiesta fallisce.
            return null
        } catch (e: Exception) {
            null
        }
        if (fresh == null) {
            forceLogout()
            return null
        }
        runBlocking { tokenStore.saveToken(fresh) }
        return fresh
    }

    /**
     * Prima /auth/refresh-token col bearer corrente (token ancora valido); se risponde 401,
     * /auth/refresh-token-expired col token nel body (token gia' scaduto). Null = nessuno dei
     * due ha prodotto un token.
     */
    private fun refreshToken(current: String): String? {
        val base = baseUrl().trimEnd('/')
        val first = Request.Builder()
            .url("$base/auth/refresh-token")
            .header("Authorization", "Bearer $current")
            .post("{}".toRequestBody(JSON_MEDIA_TYPE))
            .build()
        refreshClient.newCall(first).execute().use { response ->
            if (response.isSuccessful) return parseToken(response.body?.string())
            if (response.code != 401) return null
        }
        val body = json.encodeToString(RefreshExpiredRequest(current))
        val second = Request.Builder()
            .url("$base/auth/refresh-token-expired")
            .post(body.toRequestBody(JSON_MEDIA_TYPE))
            .build()
        refreshClient.newCall(second).execute().use { response ->
            if (response.isSuccessful) return parseToken(response.body?.string())
        }
        return null
    }

    private fun parseToken(raw: String?): String? {
        if (raw.isNullOrBlank()) return null
        return try {
            json.decodeFromString<TokenResponse>(raw).token
                ?.takeIf { it.isNotEmpty() }
        } catch (e: Exception) {
            null
        }
    }

    private fun forceLogout() {
        runBlocking { tokenStore.clear() }
        onForceLogout()
    }

    private fun isTokenError(response: Response): Boolean {
        if (response.code == 401) return true
        if (response.code != 403) return false
        val msg = ApiException.parseServerMessage(json, response.peekBody(PEEK_BYTES).string())
            ?.lowercase().orEmpty()
        return TOKEN_KEYWORDS.any { msg.contains(it) }
    }

    private fun isAuthCall(request: Request): Boolean {
        val path = request.url.encodedPath
        return path.contains("/auth/login") || path.contains("/auth/refresh-token")
    }

    private fun isDeviceActivation(request: Request): Boolean =
        request.url.encodedPath.endsWith("/devices/activate")

    private fun withBearer(request: Request, token: String?): Request =
        if (token.isNullOrEmpty()) request
        else request.newBuilder()
            .header("Authorization", "Bearer $token")
            .build()

    private companion object {
        /** Lettura minima per poter cercare "token" nel corpo di un 403. */
        const val PEEK_BYTES = 65_536L

        val JSON_MEDIA_TYPE = "application/json".toMediaType()

        val TOKEN_KEYWORDS = listOf("token", "sessione", "autenticazione")
    }
}

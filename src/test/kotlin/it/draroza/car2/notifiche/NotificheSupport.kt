package it.draroza.car2.notifiche

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import stubs.backend.Car2StubServer

private val http = OkHttpClient()

/** Calls the replacement backend's REST API directly (to seed data or read what it now holds). */
internal fun Car2StubServer.call(token: String, method: String, path: String, json: String? = null): String {
    val body = json?.toRequestBody("application/json".toMediaType())
    val request = Request.Builder().url("$apiUrl/$path").header("Authorization", "Bearer $token")
        .method(method, body).build()
    return http.newCall(request).execute().use { r ->
        val text = r.body!!.string()
        check(r.isSuccessful) { "$method $path -> ${r.code} $text" }
        text
    }
}

/*
 * Fetches jobs through Car2Api, wrapping each call in apiCall, and decodes job JSON of varying
 * shape with the injected Json. getJobs chains two sources: the available-jobs catalog first, then
 * /jobs, whose body may be a bare array or an object wrapping one. Lookups by id or QR code and
 * enrollment changes pass straight through apiCall.
 */
package it.draroza.car2.core.data

import android.util.Log
import it.draroza.car2.core.model.EnrollmentResponse
import it.draroza.car2.core.model.Job
import it.draroza.car2.core.model.MessageResponse
import it.draroza.car2.core.network.Car2Api
import it.draroza.car2.core.network.apiCall
import it.draroza.car2.core.network.httpStatus
import java.util.concurrent.CancellationException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

class JobRepository(
    private val api: Car2Api,
    private val json: Json,
) {
    /** Catalogo delle commesse disponibili; lista vuota se la risposta non è un array. */
    suspend fun getAvailableJobs(): List<Job> = apiCall {
        val element = api.getAvailableJobs()
        // A non-array catalog body becomes an empty list, which getJobs takes as the cue to fall
        // back to /jobs.
        if (element is JsonArray) decodeJobs(element) else emptyList()
    }

    suspend fun getJobs(): List<Job> {
        // Strategia: preferisci il catalogo (getAvailableJobs); se vuoto o in errore,
        // fallback a /jobs. Mai crasha su forma inattesa: ritorna lista vuota.
        var catalogError: Exception? = null
        try {
            val fromCatalog = getAvailableJobs()
            if (fromCatalog.isNotEmpty()) return fromCatalog
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            catalogError = e
        }
        try {
            return apiCall { parseJobsResponse(api.getJobs()) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "Errore caricamento commesse da /jobs: ${e.message}")
            // 403 ⇒ lista vuota invece di crashare. Qualsiasi altro errore si propaga: quello di
            // /jobs, o dopo un suo 403 quello del catalogo.
            val failure = if (e.httpStatus == 403) catalogError ?: e else e
            return if (failure.httpStatus == 403) emptyList() else throw failure
        }
    }

    suspend fun getJobById(id: Int): Job = apiCall { api.getJobById(id) }

    suspend fun getJobByQRCode(jobCode: String): Job = apiCall { api.getJobByQRCode(jobCode) }

    suspend fun enrollInJob(jobId: Int): EnrollmentResponse = apiCall { api.enrollInJob(jobId) }

    suspend fun unenrollFromJob(jobId: Int): MessageResponse = apiCall { api.unenrollFromJob(jobId) }

    private fun parseJobsResponse(data: JsonElement): List<Job> = when (data) {
        is JsonArray -> decodeJobs(data)
        is JsonObject -> {
            // Keys are tried in this order and only an array value counts: {"jobs":{}, "data":[…]}
            // decodes the data array.
            val key = listOf("jobs", "data", "commesse", "results")
                .firstOrNull { data[it] is JsonArray }
            val arr = key?.let { data[it] as? JsonArray }
            if (arr != null) decodeJobs(arr)
            else emptyList()
        }
        else -> emptyList()
    }

    /**
     * One element that does not match Job makes the whole list fail to decode instead of being
     * skipped.
     */
    private fun decodeJobs(array: JsonArray): List<Job> =
        json.decodeFromJsonElement(ListSerializer(Job.serializer()), array)

    private companion object {
        const val TAG = "JobRepository"
    }
}

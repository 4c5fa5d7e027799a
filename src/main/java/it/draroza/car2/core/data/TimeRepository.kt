/*
 * Wraps the time-tracking calls of Car2Api, building each request model from the arguments and
 * running every call through apiCall. Only the active-session lookup turns a 404 or 403
 * ApiException into null, while other failures propagate to the caller.
 */
package it.draroza.car2.core.data

import it.draroza.car2.core.model.EndWorkRequest
import it.draroza.car2.core.model.ManualTimeEntryRequest
import it.draroza.car2.core.model.StartWorkRequest
import it.draroza.car2.core.model.TimeEntry
import it.draroza.car2.core.model.UpdateTimeEntryRequest
import it.draroza.car2.core.network.ApiException
import it.draroza.car2.core.network.Car2Api
import it.draroza.car2.core.network.apiCall

class TimeRepository(private val api: Car2Api) {

    suspend fun startWork(jobId: Int, workTypeId: Int? = null): TimeEntry =
        apiCall { api.startWork(StartWorkRequest(jobId, workTypeId)) }

    suspend fun startBreak(): TimeEntry =
        apiCall { api.startBreak() }

    suspend fun endBreak(): TimeEntry =
        apiCall { api.endBreak() }

    suspend fun endWork(notes: String? = null): TimeEntry =
        apiCall { api.endWork(EndWorkRequest(notes)) }

    /**
     * A 404 or 403 yields null, so "no session" and "not allowed" both read as no active entry;
     * any other status is rethrown.
     */
    suspend fun getActiveSession(): TimeEntry? {
        return try {
            apiCall { api.getActiveSession() }
        } catch (e: ApiException) {
            if (e.status == 404 || e.status == 403) null else throw e
        }
    }

    suspend fun getOpenSessions(): List<TimeEntry> =
        apiCall { api.getOpenSessions() }

    /**
     * With allOperators false the parameter is omitted rather than sent as false.
     */
    suspend fun getJobTimeEntries(jobId: Int, allOperators: Boolean = false): List<TimeEntry> =
        apiCall { api.getJobTimeEntries(jobId, allOperators.asAllParam()) }

    /**
     * The date string is passed through unchecked, with no format validation here.
     */
    suspend fun getDailyEntries(date: String, allOperators: Boolean = false): List<TimeEntry> =
        apiCall { api.getDailyEntries(date, allOperators.asAllParam()) }

    suspend fun updateTimeEntry(id: Int, data: UpdateTimeEntryRequest): TimeEntry =
        apiCall { api.updateTimeEntry(id, data) }

    /**
     * Hours and minutes go into the request unchanged, so 0 hours and 90 minutes stays 0 and 90.
     */
    suspend fun createManualEntry(
        jobId: Int,
        workTypeId: Int,
        date: String,
        hours: Int,
        minutes: Int,
        notes: String? = null
    ): TimeEntry =
        apiCall { api.createManualEntry(ManualTimeEntryRequest(jobId, workTypeId, date, hours, minutes, notes)) }
}

// Sends "true" when set, otherwise leaves the query parameter out.
fun Boolean.asAllParam(): Boolean? = if (this) true else null

/*
 * Checks two repository fallbacks against a hand-made Car2Api whose methods answer from a
 * name-to-lambda table, with no backend involved. When the list of available jobs comes back
 * empty, JobRepository reads the full jobs list instead. When active work types answer 404,
 * WorkTypeRepository keeps only the active entries of the full list.
 */
package it.draroza.car2.lavoro

import it.draroza.car2.core.data.JobRepository
import it.draroza.car2.core.data.WorkTypeRepository
import it.draroza.car2.core.model.WorkType
import it.draroza.car2.core.network.Car2Api
import it.draroza.car2.core.network.NetworkModule
import java.lang.reflect.Proxy
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Test
import retrofit2.HttpException
import retrofit2.Response

/** The fallbacks the replacement backend never takes: its jobs/available is never empty, work-types/active always there. */
class RepositoryFallbackTest {
    /**
     * Arguments are ignored. A method missing from the table fails with getValue's
     * NoSuchElementException, so each test lists exactly the calls it expects.
     */
    private fun api(vararg answers: Pair<String, () -> Any>) = Proxy.newProxyInstance(
        Car2Api::class.java.classLoader, arrayOf(Car2Api::class.java),
    ) { _, method, _ -> mapOf(*answers).getValue(method.name)() } as Car2Api

    @Test
    fun emptyAvailableJobsFallBackToJobsAndMissingActiveWorkTypesToActiveOnesOfAll() = runBlocking {
        val jobs = api(
            "getAvailableJobs" to { JsonArray(emptyList()) },
            "getJobs" to { Json.parseToJsonElement("""{"data":[{"id":9,"job_code":"JOB-0009","title":"T","status":"closed"}]}""") },
        )
        // The closed job from the full list is still returned.
        assertEquals(listOf("JOB-0009"), JobRepository(jobs, NetworkModule.json).getJobs().map { it.jobCode })

        val workTypes = api(
            "getActiveWorkTypes" to { throw HttpException(Response.error<Any>(404, "{}".toResponseBody())) },
            "getWorkTypes" to { listOf(WorkType(1, "Meccanica"), WorkType(3, "Elettrauto", isActive = false)) },
        )
        // Elettrauto is dropped because its isActive is false.
        assertEquals(listOf("Meccanica"), WorkTypeRepository(workTypes).getActiveWorkTypes().map { it.name })
    }
}

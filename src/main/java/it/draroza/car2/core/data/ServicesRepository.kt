package it.draroza.car2.core.data

import it.draroza.car2.core.model.MessageResponse
import it.draroza.car2.core.model.Service
import it.draroza.car2.core.model.ServiceUsage
import it.draroza.car2.core.model.ServiceUsageRequest
import it.draroza.car2.core.model.UpdateUsageRequest
import it.draroza.car2.core.network.Car2Api
import it.draroza.car2.core.network.apiCall

/**
 * Accesso al catalogo dei servizi e al loro uso sui lavori.
 */
class ServicesRepository(private val api: Car2Api) {

    /** Catalogo completo. */
    suspend fun getServices(): List<Service> = apiCall { api.getServices() }

    /** Solo i servizi attivi. */
    suspend fun getActiveServices(): List<Service> = apiCall { api.getActiveServices() }

    /** Una singola voce di catalogo per id. */
    suspend fun getServiceById(id: Int): Service = apiCall { api.getServiceById(id) }

    /** Aggiunge un uso di servizio a un lavoro. */
    suspend fun addServiceUsage(
        jobId: Int,
        serviceId: Int,
        quantity: Double,
        notes: String? = null,
    ): ServiceUsage = apiCall {
        // Arguments are passed by position, so their order must match the ServiceUsageRequest
        // constructor. jobId and serviceId are both Int, so swapping them still compiles and would
        // attach the wrong service or the wrong job. notes stays null when the caller omits it,
        // and the request is built with the quantity exactly as given.
        api.addServiceUsage(ServiceUsageRequest(jobId, serviceId, quantity, notes))
    }

    /** Usi di servizio su un lavoro. */
    suspend fun getJobServiceUsage(
        jobId: Int,
        allOperators: Boolean = false,
    ): List<ServiceUsage> = apiCall { api.getJobServiceUsage(jobId, allOperators.asAllParam()) }

    /** Usi di servizio sui lavori di un giorno. */
    suspend fun getDailyServiceUsage(
        date: String,
        allOperators: Boolean = false,
    ): List<ServiceUsage> = apiCall { api.getDailyServiceUsage(date, allOperators.asAllParam()) }

    /** Aggiorna quantità e/o note di un uso. */
    suspend fun updateUsage(usageId: Int, quantity: Double, notes: String?): ServiceUsage =
        apiCall { api.updateServiceUsage(usageId, UpdateUsageRequest.of(quantity, notes)) }

    /** Rimuove un uso di servizio. */
    suspend fun deleteUsage(usageId: Int): MessageResponse =
        apiCall { api.deleteServiceUsage(usageId) }
}

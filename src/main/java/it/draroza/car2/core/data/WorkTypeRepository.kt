/*
 * Fetches work types through apiCall; the active list tries its own endpoint, falls back to the
 * full list only on a 404, and is filtered either way.
 */
package it.draroza.car2.core.data

import it.draroza.car2.core.model.WorkType
import it.draroza.car2.core.network.ApiException
import it.draroza.car2.core.network.Car2Api
import it.draroza.car2.core.network.apiCall

class WorkTypeRepository(private val api: Car2Api) {

    suspend fun getWorkTypes(): List<WorkType> = apiCall { api.getWorkTypes() }

    suspend fun getActiveWorkTypes(): List<WorkType> {
        val visible = try {
            apiCall { api.getActiveWorkTypes() }
        } catch (e: ApiException) {
            // Senza l'endpoint dei tipi attivi (404) si ricade sull'elenco completo.
            if (e.status != 404) throw e
            apiCall { api.getWorkTypes() }
        }
        // Both sources pass this filter, so the fallback's inactive entries are dropped.
        return visible.filter { it.isActive }
    }

    suspend fun getWorkTypeById(id: Int): WorkType =
        apiCall { api.getWorkTypeById(id) }
}

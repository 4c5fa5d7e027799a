/*
 * Exposes the material endpoints of Car2Api as suspend functions, each running one API call inside
 * apiCall and returning its result. The class holds only the injected api, so its calls need no
 * set order.
 */
package it.draroza.car2.core.data

import it.draroza.car2.core.model.Material
import it.draroza.car2.core.model.MaterialUsage
import it.draroza.car2.core.model.MaterialUsageRequest
import it.draroza.car2.core.model.MessageResponse
import it.draroza.car2.core.model.UpdateUsageRequest
import it.draroza.car2.core.network.Car2Api
import it.draroza.car2.core.network.apiCall

/**
 * Repository for material usage tracking.
 */
class MaterialRepository(private val api: Car2Api) {

    suspend fun getMaterials(): List<Material> =
        apiCall { api.getMaterials() }

    /**
     * Packs the arguments into a MaterialUsageRequest in jobId, materialId, quantity, notes order;
     * notes stays null when omitted.
     */
    suspend fun logUsage(
        jobId: Int,
        materialId: Int,
        quantity: Double,
        notes: String? = null,
    ): MaterialUsage =
        apiCall {
            api.logMaterialUsage(
                MaterialUsageRequest(jobId, materialId, quantity, notes),
            )
        }

    /**
     * allOperators defaults to false and is converted by asAllParam before the request.
     */
    suspend fun getJobMaterialUsage(
        jobId: Int,
        allOperators: Boolean = false,
    ): List<MaterialUsage> =
        apiCall { api.getJobMaterialUsage(jobId, allOperators.asAllParam()) }

    /**
     * The date string is passed through unchanged, with no parsing here.
     */
    suspend fun getDailyMaterialUsage(
        date: String,
        allOperators: Boolean = false,
    ): List<MaterialUsage> =
        apiCall { api.getDailyMaterialUsage(date, allOperators.asAllParam()) }

    /**
     * notes has no default, so callers must pass null explicitly; UpdateUsageRequest.of builds the
     * body.
     */
    suspend fun updateUsage(
        usageId: Int,
        quantity: Double,
        notes: String?,
    ): MaterialUsage =
        apiCall {
            api.updateMaterialUsage(
                usageId,
                UpdateUsageRequest.of(quantity, notes),
            )
        }

    suspend fun deleteUsage(usageId: Int): MessageResponse =
        apiCall { api.deleteMaterialUsage(usageId) }
}

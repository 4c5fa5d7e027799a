package it.draroza.car2.core.network

import it.draroza.car2.core.model.ActivateDeviceRequest
import it.draroza.car2.core.model.ActivateDeviceResponse
import it.draroza.car2.core.model.ChangePasswordRequest
import it.draroza.car2.core.model.EndWorkRequest
import it.draroza.car2.core.model.EnrollmentResponse
import it.draroza.car2.core.model.Job
import it.draroza.car2.core.model.JobImage
import it.draroza.car2.core.model.LoginRequest
import it.draroza.car2.core.model.LoginResponse
import it.draroza.car2.core.model.ManualTimeEntryRequest
import it.draroza.car2.core.model.Material
import it.draroza.car2.core.model.MaterialUsage
import it.draroza.car2.core.model.MaterialUsageRequest
import it.draroza.car2.core.model.MessageResponse
import it.draroza.car2.core.model.NotificationPreferences
import it.draroza.car2.core.model.NotificationPreferencesPatch
import it.draroza.car2.core.model.RegisterDeviceRequest
import it.draroza.car2.core.model.RegisterTokenResponse
import it.draroza.car2.core.model.Service
import it.draroza.car2.core.model.ServiceUsage
import it.draroza.car2.core.model.ServiceUsageRequest
import it.draroza.car2.core.model.StartWorkRequest
import it.draroza.car2.core.model.TimeEntry
import it.draroza.car2.core.model.UpdateTimeEntryRequest
import it.draroza.car2.core.model.UpdateUsageRequest
import it.draroza.car2.core.model.UserResponse
import it.draroza.car2.core.model.WorkType

import kotlinx.serialization.json.JsonElement

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Tag

/**
 * The CA2 REST API as Retrofit interfaces.
 *
 * Conventions:
 *  - `ApiBaseOverride` (a @Tag) is attached only to `activateDevice` and `login`.
 *    Every other call omits it.
 *
 * Paths are relative to the tenant API base. List endpoints that can be paginated return
 * [JsonElement].
 */
interface Car2Api {

    // --- Auth ---

    // The single activation endpoint.
    @POST("devices/activate")
    suspend fun activateDevice(
        @Body body: ActivateDeviceRequest,
        @Tag base: ApiBaseOverride?,
    ): ActivateDeviceResponse

    @POST("auth/login")
    suspend fun login(
        @Body body: LoginRequest,
        @Tag base: ApiBaseOverride?,
    ): LoginResponse

    @POST("auth/change-password")
    suspend fun changePassword(@Body body: ChangePasswordRequest): MessageResponse

    // --- User profile ---

    @GET("auth/profile")
    suspend fun getProfile(): UserResponse

    /** The caller's identity. */
    @GET("auth/me")
    suspend fun getMe(): UserResponse

    // --- Jobs ---

    @GET("jobs")
    suspend fun getJobs(): JsonElement

    /** Resolve a scanned QR code to its job. */
    @GET("jobs/qr/{code}")
    suspend fun getJobByQRCode(@Path("code") jobCode: String): Job

    /** A single job by id. */
    @GET("jobs/{id}")
    suspend fun getJobById(@Path("id") id: Int): Job

    /** Enroll the current operator in a job. */
    @POST("jobs/{id}/enroll")
    suspend fun enrollInJob(@Path("id") jobId: Int): EnrollmentResponse

    /** Unenroll the current operator from a job. */
    @DELETE("jobs/{id}/enroll")
    suspend fun unenrollFromJob(@Path("id") jobId: Int): MessageResponse

    /** Jobs available for enrollment (may be a paginated envelope). */
    @GET("jobs/available")
    suspend fun getAvailableJobs(): JsonElement

    // --- Services ---

    @GET("services")
    suspend fun getServices(): List<Service>

    @GET("services/active")
    suspend fun getActiveServices(): List<Service>

    /** A single service by id. */
    @GET("services/{id}")
    suspend fun getServiceById(@Path("id") id: Int): Service

    // --- Time tracking ---

    /** Start a job work-time entry. */
    @POST("time/start-work")
    suspend fun startWork(@Body body: StartWorkRequest): TimeEntry

    /** Stop the operator's active job work-time entry. */
    @POST("time/end-work")
    suspend fun endWork(@Body body: EndWorkRequest): TimeEntry

    /** Pause the operator's active work time. */
    @POST("time/start-break")
    suspend fun startBreak(): TimeEntry

    /** Resume work after a break. */
    @POST("time/end-break")
    suspend fun endBreak(): TimeEntry

    /** The current running work-time session. */
    @GET("time/active")
    suspend fun getActiveSession(): TimeEntry?

    /** All of the operator's time entries for a calendar day `date` = yyyy-MM-dd. */
    @GET("time/daily")
    suspend fun getDailyEntries(
        @Query("date") date: String,
        @Query("all") all: Boolean? = null,
    ): List<TimeEntry>

    /** The operator's open work sessions. */
    @GET("time/operator/open-sessions")
    suspend fun getOpenSessions(): List<TimeEntry>

    /** Create a manual time entry. */
    @POST("time/manual-entry")
    suspend fun createManualEntry(@Body body: ManualTimeEntryRequest): TimeEntry

    /** Update a time entry. */
    @PUT("time/entries/{id}")
    suspend fun updateTimeEntry(
        @Path("id") id: Int,
        @Body body: UpdateTimeEntryRequest,
    ): TimeEntry

    /** The active job work types. */
    @GET("work-types/active")
    suspend fun getActiveWorkTypes(): List<WorkType>

    /** A job work type by id. */
    @GET("work-types/{id}")
    suspend fun getWorkTypeById(@Path("id") id: Int): WorkType

    /** All job work types. */
    @GET("work-types")
    suspend fun getWorkTypes(): List<WorkType>

    // --- Material usage ---

    @GET("materials")
    suspend fun getMaterials(): List<Material>

    @POST("materials/usage")
    suspend fun logMaterialUsage(@Body body: MaterialUsageRequest): MaterialUsage

    @GET("materials/usage/job/{jobId}")
    suspend fun getJobMaterialUsage(
        @Path("jobId") jobId: Int,
        @Query("all") all: Boolean? = null,
    ): List<MaterialUsage>

    @GET("materials/usage")
    suspend fun getDailyMaterialUsage(
        @Query("date") date: String,
        @Query("all") all: Boolean? = null,
    ): List<MaterialUsage>

    /** Correct a material-usage line. */
    @PUT("materials/usage/{id}")
    suspend fun updateMaterialUsage(
        @Path("id") id: Int,
        @Body body: UpdateUsageRequest,
    ): MaterialUsage

    /** Delete a material-usage line. */
    @DELETE("materials/usage/{id}")
    suspend fun deleteMaterialUsage(
        @Path("id") id: Int,
    ): MessageResponse

    // --- Service usage ---

    @POST("services/usage")
    suspend fun addServiceUsage(@Body body: ServiceUsageRequest): ServiceUsage

    @GET("services/usage/job/{jobId}")
    suspend fun getJobServiceUsage(
        @Path("jobId") jobId: Int,
        @Query("all") all: Boolean? = null,
    ): List<ServiceUsage>

    @GET("services/usage")
    suspend fun getDailyServiceUsage(
        @Query("date") date: String,
        @Query("all") all: Boolean? = null,
    ): List<ServiceUsage>

    /** The time entries of a job. */
    @GET("time/job/{jobId}")
    suspend fun getJobTimeEntries(
        @Path("jobId") jobId: Int,
        @Query("all") all: Boolean? = null,
    ): List<TimeEntry>

    /** Delete a service-usage line. */
    @DELETE("services/usage/{id}")
    suspend fun deleteServiceUsage(
        @Path("id") id: Int,
    ): MessageResponse

    /** Update a service-usage line. */
    @PUT("services/usage/{id}")
    suspend fun updateServiceUsage(
        @Path("id") id: Int,
        @Body body: UpdateUsageRequest,
    ): ServiceUsage

    // --- Job photos (list/delete; upload is in Car2UploadApi) ---

    @GET("jobs/{id}/photos")
    suspend fun getJobPhotos(@Path("id") jobId: Int): List<JobImage>

    @DELETE("jobs/photos/{photoId}")
    suspend fun deletePhoto(
        @Path("photoId") photoId: Int,
    ): MessageResponse

    // --- FCM device registry ---

    @POST("notifications/register-device")
    suspend fun registerDevice(@Body body: RegisterDeviceRequest): RegisterTokenResponse

    // The FCM token is sent as a path segment, where Retrofit percent-encodes it.
    @DELETE("notifications/device/{token}")
    suspend fun unregisterDevice(@Path("token") deviceToken: String): MessageResponse

    @GET("notifications/preferences")
    suspend fun getNotificationPreferences(): NotificationPreferences

    @PUT("notifications/preferences")
    suspend fun updateNotificationPreferences(
        @Body patch: NotificationPreferencesPatch,
    ): NotificationPreferences

    @POST("notifications/test")
    suspend fun sendTestNotification(): MessageResponse
}

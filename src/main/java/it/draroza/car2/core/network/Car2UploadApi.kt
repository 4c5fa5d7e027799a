package it.draroza.car2.core.network

import it.draroza.car2.core.model.PhotoUploadResponse

import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path

/**
 * The job-photo upload, in its own interface so it can be bound to a dedicated
 * long-timeout client while every other Retrofit call keeps the short timeout.
 */
interface Car2UploadApi {

    @Multipart
    @POST("jobs/{id}/photos")
    suspend fun uploadPhoto(
        @Path("id") jobId: Int,
        @Part photo: MultipartBody.Part,
        @Part("notes") notes: RequestBody?,
    ): PhotoUploadResponse
}

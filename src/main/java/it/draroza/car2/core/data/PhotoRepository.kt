package it.draroza.car2.core.data

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import it.draroza.car2.core.model.JobImage
import it.draroza.car2.core.model.MessageResponse
import it.draroza.car2.core.model.PhotoUploadResponse
import it.draroza.car2.core.network.Car2Api
import it.draroza.car2.core.network.Car2UploadApi
import it.draroza.car2.core.network.apiCall
import java.io.IOException
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okio.BufferedSink
import okio.source

/**
 * Upload foto job. La foto parte come multipart/form-data con il campo `photo`.
 *
 * Il corpo viene **streamato dall'URI** (content:// → InputStream), senza copie in memoria.
 */
class PhotoRepository(context: Context, private val api: Car2Api, private val uploadApi: Car2UploadApi) {

    /**
     * Keeping the application context means the repository never holds on to an Activity.
     */
    private val resolver = context.applicationContext.contentResolver

    /** Streama l'immagine da un content-URI all'endpoint upload. [fileName] vuoto → "photo.jpg". */
    suspend fun uploadPhoto(jobId: Int, imageUri: Uri, fileName: String, notes: String? = null): PhotoUploadResponse =
        upload(jobId, UriRequestBody(resolver, imageUri, JPEG), fileName, notes)

    /** Variante con byte già in memoria. */
    suspend fun uploadPhoto(jobId: Int, imageBytes: ByteArray, fileName: String, notes: String? = null): PhotoUploadResponse =
        upload(jobId, imageBytes.toRequestBody(JPEG), fileName, notes)

    /** Foto di un job. */
    suspend fun getJobPhotos(jobId: Int): List<JobImage> =
        apiCall { api.getJobPhotos(jobId) }

    suspend fun deletePhoto(photoId: Int): MessageResponse =
        apiCall { api.deletePhoto(photoId) }

    private suspend fun upload(jobId: Int, body: RequestBody, fileName: String?, notes: String?): PhotoUploadResponse =
        apiCall {
            // A null or blank name such as "  " becomes "photo.jpg".
            val part = MultipartBody.Part.createFormData("photo", fileName?.takeIf { it.isNotBlank() } ?: "photo.jpg", body)
            // Only an empty string drops the notes part; whitespace-only notes are still sent,
            // unlike the file name check.
            val notesBody = notes?.takeIf { it.isNotEmpty() }?.toRequestBody(TEXT)
            uploadApi.uploadPhoto(jobId, part, notesBody)
        }

    /** RequestBody che streama un URI dal ContentResolver senza caricarlo in memoria. */
    private class UriRequestBody(
        private val resolver: ContentResolver,
        private val uri: Uri,
        private val mediaType: MediaType,
    ) : RequestBody() {
        override fun contentType(): MediaType = mediaType

        // Lunghezza nota → OkHttp usa Content-Length invece di un chunked transfer;
        // -1 se la lunghezza non è disponibile o la lettura fallisce.
        override fun contentLength(): Long = try {
            // The descriptor is closed right after reading its length, and an unknown length from
            // the provider also arrives here as -1.
            resolver.openAssetFileDescriptor(uri, "r")?.use { it.length } ?: -1
        } catch (_: Exception) {
            -1
        }

        // Lo stream viene aperto a ogni scrittura del corpo, non nel costruttore.
        override fun writeTo(sink: BufferedSink) {
            // A null stream from the resolver becomes an IOException, so OkHttp reports it as an
            // I/O failure of the request.
            val source = resolver.openInputStream(uri)?.source() ?: throw IOException("Impossibile leggere $uri")
            // use closes the stream even when the write to the sink fails partway.
            source.use { sink.writeAll(it) }
        }
    }

    private companion object {
        val JPEG = "image/jpeg".toMediaType()
        val TEXT = "text/plain".toMediaType()
    }
}

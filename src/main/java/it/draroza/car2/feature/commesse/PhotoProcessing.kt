package it.draroza.car2.feature.commesse

import android.content.ContentResolver
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.provider.OpenableColumns
import androidx.exifinterface.media.ExifInterface
import java.io.ByteArrayOutputStream
import java.io.IOException

/** Foto pronta per l'upload: byte JPEG e nome file. */
class PreparedPhoto(val bytes: ByteArray, val fileName: String)

/** Lato lungo massimo (px) della foto caricata. */
private const val MAX_PHOTO_SIDE = 1600

/**
 * Legge l'immagine da [uri], la ruota secondo l'EXIF, la riduce a [MAX_PHOTO_SIDE] px sul lato
 * lungo e la codifica in JPEG. Bloccante: va chiamata fuori dal main thread. Lancia
 * [IOException] se l'immagine non è leggibile.
 */
fun preparePhoto(context: Context, uri: Uri, fileName: String): PreparedPhoto {
    val resolver = context.contentResolver
    fun open() = resolver.openInputStream(uri) ?: throw IOException("Impossibile aprire $uri")
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    open().use { BitmapFactory.decodeStream(it, null, bounds) }
    // Power-of-two subsampling first, so a large photo is never fully decoded in memory.
    var sample = 1
    while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= MAX_PHOTO_SIDE) sample *= 2
    val decoded = open().use { BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample }) }
        ?: throw IOException("Immagine non leggibile")
    val rotation = open().use { ExifInterface(it).rotationDegrees }
    val scale = minOf(1f, MAX_PHOTO_SIDE.toFloat() / maxOf(decoded.width, decoded.height))
    val matrix = Matrix().apply { postScale(scale, scale); postRotate(rotation.toFloat()) }
    val bitmap = Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true)
    val out = ByteArrayOutputStream()
    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out)
    return PreparedPhoto(out.toByteArray(), fileName.substringBeforeLast('.') + ".jpg")
}

object PhotoProcessing {
    /** Nome del file come lo riporta il provider (OpenableColumns.DISPLAY_NAME), se presente. */
    fun displayName(resolver: ContentResolver, uri: Uri): String? =
        resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
            if (it.moveToFirst()) it.getString(0) else null
        }
}

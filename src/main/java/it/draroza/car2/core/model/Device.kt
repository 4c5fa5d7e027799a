/*
 * Describes a device as a serializable record, where the os_version and app_version fields use
 * snake_case names in JSON. The companion builds Android instances from raw values, which may be
 * null, and formats the version label as "name (code)".
 */
package it.draroza.car2.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Metadati del dispositivo.
 * `app_version` è testualmente "version (build)"; platform vale "android" se non indicato.
 */
@Serializable
data class Device(
    val id: String,
    val platform: String = PLATFORM_ANDROID,
    val model: String,
    @SerialName("os_version") val osVersion: String,
    @SerialName("app_version") val appVersion: String,
) {
    companion object {
        /**
         * Serves both as the constructor default and as the value that android() sets explicitly.
         */
        const val PLATFORM_ANDROID = "android"

        /** Costruisce la stringa app_version esattamente "version (build)". */
        fun appVersion(versionName: String, versionCode: Int): String =
            "$versionName ($versionCode)"

        /**
         * Nulls become empty strings, and trim drops the stray space, so a null manufacturer with
         * model "Pixel" yields "Pixel". If both are null, the model is "".
         */
        fun android(
            id: String,
            manufacturer: String?,
            model: String?,
            osRelease: String?,
            versionName: String,
            versionCode: Int,
        ): Device = Device(
            id = id,
            platform = PLATFORM_ANDROID,
            model = "${manufacturer.orEmpty()} ${model.orEmpty()}".trim(),
            osVersion = osRelease.orEmpty(),
            appVersion = appVersion(versionName, versionCode),
        )
    }
}

package it.draroza.car2.core.device

import java.io.File
import java.io.IOException
import java.util.Locale
import java.util.UUID

/**
 * Identità del dispositivo: UUID creato UNA volta al primo uso e persistito
 * nel file [FILE_NAME] dentro [dir]. Niente IMEI/androidId/GSF.
 * È un identificativo tecnico, non segreto.
 */
class DeviceIdStore(private val dir: File) {
    @Volatile private var cached: String? = null

    /**
     * Synchronized so that two concurrent first calls cannot each generate and persist a different
     * id. The cache then short-circuits later calls.
     */
    @Synchronized
    fun get(): String {
        cached?.let { return it }
        // A missing, unreadable or malformed file counts as absent, so a fresh id replaces it.
        val stored = read() ?: newId().also(::write)
        cached = stored
        return stored
    }

    private fun read(): String? = try {
        // The text is lowercased before validation because UUID_REGEX accepts only lowercase hex.
        File(dir, FILE_NAME).takeIf { it.isFile }?.readText()
            ?.trim()?.lowercase(Locale.ROOT)?.takeIf(::isValid)
    } catch (_: IOException) {
        null
    }

    private fun write(id: String) {
        try {
            dir.mkdirs()
            val target = File(dir, FILE_NAME)
            // Scrittura atomica: un crash a metà non deve lasciare uno store
            // troncato (rigenererebbe un id diverso).
            val tmp = File(dir, "$FILE_NAME.tmp")
            tmp.writeText(id)
            // If the rename fails, the target is written directly (not atomically) and the temp
            // file is deleted.
            if (!tmp.renameTo(target)) {
                target.writeText(id)
                tmp.delete()
            }
        } catch (_: IOException) {
            // Filesystem non scrivibile: id non persistito, resta valido
            // solo in memoria per questa istanza.
        }
    }

    companion object {
        const val FILE_NAME = "device_id"

        // UUID minuscolo (versioni 1–8, variante RFC).
        private val UUID_REGEX = Regex(
            "^[0-9a-f]{8}-[0-9a-f]{4}-[1-8][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}$",
        )

        fun isValid(id: String) = UUID_REGEX.matches(id)

        /** Nuovo identificativo (UUID v4 casuale, minuscolo). */
        fun newId() = UUID.randomUUID().toString().lowercase(Locale.ROOT)
    }
}

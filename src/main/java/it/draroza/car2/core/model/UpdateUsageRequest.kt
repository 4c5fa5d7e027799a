package it.draroza.car2.core.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull

/**
 * Payload di aggiornamento di un utilizzo. `notes` è un `JsonElement`
 * così che una nota assente possa essere rappresentata come `JsonNull`
 * (valore predefinito).
 */
@Serializable
data class UpdateUsageRequest(
    val quantity: Double,
    val notes: JsonElement = JsonNull,
) {
    companion object {
        /**
         * Maps a null note to JsonNull and any other string, including an empty one, to a JSON
         * string primitive.
         */
        fun of(quantity: Double, notes: String?): UpdateUsageRequest = UpdateUsageRequest(
            quantity = quantity,
            notes = notes?.let { kotlinx.serialization.json.JsonPrimitive(it) } ?: JsonNull,
        )
    }
}

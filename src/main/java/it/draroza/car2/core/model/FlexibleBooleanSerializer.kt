package it.draroza.car2.core.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.booleanOrNull

/**
 * Accetta, oltre ai JSON boolean, anche valori come `"t"`, `"true"`, `"1"` o `"yes"` (qualsiasi altro valore vale `false`).
 * Un campo assente o null diventa `false`.
 */
object FlexibleBooleanSerializer : KSerializer<Boolean> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("it.draroza.car2.FlexibleBoolean", PrimitiveKind.BOOLEAN)

    override fun deserialize(decoder: Decoder): Boolean {
        // Lenient matching applies only to JSON; other formats need a real boolean.
        if (decoder !is JsonDecoder) return decoder.decodeBoolean()
        val prim = decoder.primitiveOrNull() ?: return false
        prim.booleanOrNull?.let { return it }
        // Example: " Yes " becomes "yes" and gives true; "0", "no" or "" give false.
        return when (prim.content.trim().lowercase()) {
            "t", "true", "1", "yes" -> true
            else -> false
        }
    }

    override fun serialize(encoder: Encoder, value: Boolean) {
        // Always writes a real boolean, so a decoded "1" is written back as true.
        encoder.encodeBoolean(value)
    }
}

/*
 * Reads integers leniently from JSON: null becomes 0, a trimmed integer string is taken as is,
 * anything else goes through the lenient double parse and is truncated, and 0 is returned when
 * nothing parses; writing is always a plain int.
 */
package it.draroza.car2.core.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder

/** Decoder Int tollerante. */
object FlexibleIntSerializer : KSerializer<Int> {

    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("it.draroza.car2.FlexibleInt", PrimitiveKind.INT)

    override fun serialize(encoder: Encoder, value: Int) {
        encoder.encodeInt(value)
    }

    override fun deserialize(decoder: Decoder): Int {
        // Outside JSON there is no primitive to inspect, so a strict int read is used.
        if (decoder !is JsonDecoder) return decoder.decodeInt()
        val prim = decoder.primitiveOrNull() ?: return 0
        prim.content.trim().toIntOrNull()?.let { return it }
        // For example, "21,5" fails the integer parse, becomes 21.5 and then 21.
        return prim.toDoubleLenient()?.toInt() ?: 0
    }
}

/*
 * Decodes a Double leniently from JSON and falls back to 0.0 when there is nothing to read.
 * Encoding writes a plain double, so the value is not written back as a string.
 */
package it.draroza.car2.core.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder

/**
 * Accetta numeri anche quando arrivano come stringa JSON; se il valore manca o non è leggibile restituisce `0.0`.
 */
object FlexibleDoubleSerializer : KSerializer<Double> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("it.draroza.car2.FlexibleDouble", PrimitiveKind.DOUBLE)

    override fun deserialize(decoder: Decoder): Double {
        // Formats other than JSON get the decoder's own strict double read, with no fallback.
        if (decoder !is JsonDecoder) return decoder.decodeDouble()
        val prim = decoder.primitiveOrNull() ?: return 0.0
        return prim.toDoubleLenient() ?: 0.0
    }

    override fun serialize(encoder: Encoder, value: Double) {
        encoder.encodeDouble(value)
    }
}

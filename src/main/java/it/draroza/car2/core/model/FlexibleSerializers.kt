package it.draroza.car2.core.model

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull

/** Legge il primitivo JSON sottostante al decoder, oppure `null` se è esplicitamente `null`. */
internal fun JsonDecoder.primitiveOrNull(): JsonPrimitive? {
    val element = decodeJsonElement()
    // An explicit null returns null. Arrays and objects throw instead.
    if (element is JsonNull) return null
    return element as? JsonPrimitive
        ?: throw SerializationException("Valore non primitivo: $element")
}

/**
 * Parsa il primitivo come Double. Più robusto di `JsonPrimitive.double`:
 * - Se è un numero JSON nativo (`21.5`) → accettato direttamente.
 * - Se è una stringa (`"21,5"` o `"21.5"`) → prova il parse standard, poi
 *   sostituisce la virgola col punto e ritenta — copre il formato italiano.
 */
internal fun JsonPrimitive.toDoubleLenient(): Double? {
    // Numeric content, quoted or not, parses here.
    doubleOrNull?.let { return it }
    // Comma as decimal separator: "21,5" becomes 21.5. Thousands separators still fail: "1.234,5"
    // gives null.
    return content.trim().replace(',', '.').toDoubleOrNull()
}

/*
 * Reads JSON primitives as text or booleans; jsonPrimitive throws for non-primitive elements.
 */
package id.torledex.exam.data.model

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

internal fun JsonElement.asText(): String = jsonPrimitive.content

internal fun JsonElement.asBoolean(): Boolean {
    val primitive = jsonPrimitive
    val value = primitive.contentOrNull
    // A real boolean wins; otherwise 1 or "TRUE" gives true, while 0 or null gives false.
    return primitive.booleanOrNull ?: (value.equals("1", ignoreCase = true) || value.equals("true", ignoreCase = true))
}

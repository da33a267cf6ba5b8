/*
 * Passes a navigation argument of any serializable class as one string. encode wraps the value in
 * a JSON object that holds the class's Java name under "class" and the serialized value under
 * "value". decode reads that name, loads the class by reflection and decodes "value" with its
 * serializer. put and get keep the string in a Bundle, while serializeAsValue and parseValue
 * URI-encode and URI-decode it for routes.
 */
package navtype

import android.net.Uri
import android.os.Bundle
import androidx.navigation.NavType
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.serializer

/**
 * Carries a route's argument object as JSON. The JSON names the argument's class, so one type
 * serves every argument; [typeId] is the number a route gives its argument type.
 */
@OptIn(InternalSerializationApi::class)
open class JsonNavType(private val json: Json, val typeId: Int = 0) : NavType<Any>(isNullableAllowed = false) {

    override fun put(bundle: Bundle, key: String, value: Any) = bundle.putString(key, encode(value))

    /**
     * A missing key yields null rather than throwing.
     */
    override fun get(bundle: Bundle, key: String): Any? = bundle.getString(key)?.let(::decode)

    /**
     * Expects the URI-encoded text that serializeAsValue produces.
     */
    override fun parseValue(value: String): Any = decode(Uri.decode(value))

    override fun serializeAsValue(value: Any): String = Uri.encode(encode(value))

    @Suppress("UNCHECKED_CAST")
    private fun encode(value: Any): String = JsonObject(
        mapOf(
            CLASS to JsonPrimitive(value::class.java.name),
            VALUE to json.encodeToJsonElement(value::class.serializer() as KSerializer<Any>, value),
        ),
    ).toString()

    private fun decode(text: String): Any {
        val wrapper = json.parseToJsonElement(text).jsonObject
        // Class.forName throws if the stored class name no longer exists, for instance after a
        // rename or move. getValue throws if either key is missing.
        val type = Class.forName(wrapper.getValue(CLASS).jsonPrimitive.content).kotlin
        return json.decodeFromJsonElement(type.serializer(), wrapper.getValue(VALUE))
    }

    private companion object {
        const val CLASS = "class"
        const val VALUE = "value"
    }
}

/**
 * All three aliases name the same class and are interchangeable.
 */
typealias NavArgumentSpec = JsonNavType
typealias ArgsNavType = JsonNavType
typealias ArgsType = JsonNavType

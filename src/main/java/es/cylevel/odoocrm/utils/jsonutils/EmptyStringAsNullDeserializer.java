/*
 * Reads an empty JSON string as null for any target type, and passes every other value to the
 * context's normal handling.
 */
package es.cylevel.odoocrm.utils.jsonutils;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Type;

@SuppressWarnings("unused")
public class EmptyStringAsNullDeserializer<T> implements JsonDeserializer<T> {

    private EmptyStringAsNullDeserializer() {
    }


    @SuppressWarnings("SuspiciousMethodCalls")
    @Override
    public T deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) {
        if (jsonElement.isJsonPrimitive()) {
            JsonPrimitive asPrimitive = jsonElement.getAsJsonPrimitive();
            // Only the exact empty string counts. " " or "false" are still handed on to the
            // context.
            if (asPrimitive.isString() && asPrimitive.getAsString().isEmpty()) {
                return null;
            }
        }
        // Non-string primitives, objects, arrays and JSON null take the context's usual route for
        // type.
        return jsonDeserializationContext.deserialize(jsonElement, type);
    }
}

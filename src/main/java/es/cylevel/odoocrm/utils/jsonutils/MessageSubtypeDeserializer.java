package es.cylevel.odoocrm.utils.jsonutils;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import es.cylevel.odoocrm.models.MailMessageSubtype;

import java.lang.reflect.Type;

/**
 * Reads JSON into a MailMessageSubtype, accepting either an [id, name] pair or a full object.
 */
public class MessageSubtypeDeserializer implements JsonDeserializer<MailMessageSubtype> {

    private MessageSubtypeDeserializer() {
    }


    @Override
    public MailMessageSubtype deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) {
        // An [id, name] pair is turned into a subtype directly
        if (jsonElement.isJsonArray()) {
            JsonArray array = jsonElement.getAsJsonArray();
            // For example, [3, "Discussions"] becomes a subtype with id 3 and name "Discussions".
            // An array with any other number of elements is given to the context below.
            if (array.size() == 2) {
                MailMessageSubtype subtype = new MailMessageSubtype();
                subtype.setId(array.get(0).getAsInt());
                subtype.setName(array.get(1).getAsString());
                return subtype;
            }
        } else if (!jsonElement.isJsonObject()) {
            // Strings, numbers, booleans and JSON null all give null here, so the field is left
            // empty rather than raising an error.
            return null;
        }
        // Objects, and arrays that are not pairs, go through the context's usual deserialization
        // for type.
        return jsonDeserializationContext.deserialize(jsonElement, type);
    }
}

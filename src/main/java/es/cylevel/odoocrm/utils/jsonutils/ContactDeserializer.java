/*
 * Builds a Partner from JSON that may arrive either as a two-element [id, name] array or as a full
 * object.
 */
package es.cylevel.odoocrm.utils.jsonutils;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import es.cylevel.odoocrm.models.Partner;

import java.lang.reflect.Type;

public class ContactDeserializer implements JsonDeserializer<Partner> {

    private ContactDeserializer() {
    }


    @Override
    public Partner deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) {
        // An [id, name] pair is turned into a partner directly
        if (jsonElement.isJsonArray()) {
            JsonArray array = jsonElement.getAsJsonArray();
            // A two-element array such as [7, "Main office"] gives a Partner with id 7 and name
            // "Main office". Arrays of any other length fall through to the context below.
            if (array.size() == 2) {
                Partner partner = new Partner();
                partner.setId(array.get(0).getAsInt());
                partner.setName(array.get(1).getAsString());
                return partner;
            }
        } else if (!jsonElement.isJsonObject()) {
            // Primitives, such as false, a number or a string, give null instead of failing.
            return null;
        }
        // Objects and arrays that are not pairs are passed to the context for type.
        return jsonDeserializationContext.deserialize(jsonElement, type);
    }
}

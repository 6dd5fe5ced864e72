/*
 * Unwraps a server response map into its data as a JSON string, throwing when the map carries an
 * error.
 */
package es.cylevel.odoocrm.utils.jsonutils;

import com.google.gson.Gson;

import es.cylevel.odoocrm.exceptions.ErrorResponseOdooException;

import java.util.HashMap;

public class MyJSONUtils {


    /**
     * One shared Gson instance, used for all re-serialization.
     */
    public static final Gson gson = new Gson();


    /**
     * result must be a HashMap. Any "error" key, even one whose value is null, makes this throw.
     * Otherwise "data" is turned back into JSON text, for example {"data": [1, 2]} gives "[1,2]",
     * and a missing "data" gives "null".
     */
    public static String getDataJSON(Object result) throws ErrorResponseOdooException {

        HashMap mapa = (HashMap) result;

        if (isErrorResponse(result)) {
            // The error value must be a String, or the cast throws ClassCastException before the
            // custom exception is built.
            String error = (String) mapa.get("error");
            throw new ErrorResponseOdooException(error);
        } else {
            return gson.toJson(mapa.get("data"));
        }
    }

    static boolean isErrorResponse(Object result) {

        HashMap mapa = (HashMap) result;

        return mapa.containsKey("error");
    }
}

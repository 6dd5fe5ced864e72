/*
 * Loads opportunity stages from the server model "crm.stage" through searchRead and parses them
 * into StageOpportunity objects. The untyped reply is serialized to JSON with the shared Gson
 * instance and read back with a List<StageOpportunity> type token. An XMLRPCException is logged to
 * Crashlytics and rethrown.
 */
package es.cylevel.odoocrm.models;

import com.crashlytics.android.Crashlytics;
import com.google.gson.reflect.TypeToken;

import es.cylevel.odoocrm.connection.OdooConnection;
import es.cylevel.odoocrm.odooxmlrpc.XMLRPCException;
import es.cylevel.odoocrm.utils.jsonutils.MyJSONUtils;

import java.lang.reflect.Type;
import java.util.List;

public class StageOpportunityRepository {

    public static List<StageOpportunity> getAllStages(OdooConnection odooConnection, int uid,
                                                      List<List<List<Object>>> searchList,
                                                      List<String> fields,
                                                      int limit, int offset, String order) throws XMLRPCException {
        try {
            // The caller passes limit before offset, but searchRead expects offset first, so the
            // two are swapped here.
            Object result = odooConnection.searchRead(uid, "crm.stage", searchList, fields, offset, limit, order);
            //Parse
            String json = MyJSONUtils.gson.toJson(result);
            Type collectionType = new TypeToken<List<StageOpportunity>>() {
            }.getType();
            return MyJSONUtils.gson.fromJson(json, collectionType);
        } catch (XMLRPCException e) {
            Crashlytics.logException(e);
            throw e;
        }
    }
}

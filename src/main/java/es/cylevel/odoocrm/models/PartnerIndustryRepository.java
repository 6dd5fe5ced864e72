/*
 * Loads industry records from the server model "res.partner.industry" with search_read and turns
 * the untyped result into a list of PartnerIndustry objects. The raw result is written to JSON
 * with the shared Gson instance and read back with a List<PartnerIndustry> type token. An
 * XMLRPCException is reported to Crashlytics and then rethrown to the caller.
 */
package es.cylevel.odoocrm.models;

import com.crashlytics.android.Crashlytics;
import com.google.gson.reflect.TypeToken;

import es.cylevel.odoocrm.connection.OdooConnection;
import es.cylevel.odoocrm.odooxmlrpc.XMLRPCException;
import es.cylevel.odoocrm.utils.jsonutils.MyJSONUtils;

import java.lang.reflect.Type;
import java.util.List;

public class PartnerIndustryRepository {

    public static List<PartnerIndustry> searchPartnerIndustries(OdooConnection myOpenerp,
                                                                int uid,
                                                                List<List<List<Object>>> searchList,
                                                                List<String> fields,
                                                                int limit, int offset, String order) throws XMLRPCException {
        try {
            // The method takes limit before offset, but searchRead receives offset first, so the
            // two are swapped here.
            Object result = myOpenerp.searchRead(uid, "res.partner.industry", searchList, fields,
                    offset, limit, order);
            // Serializing the raw XML-RPC structures to JSON lets Gson map them onto
            // PartnerIndustry through its annotations.
            String json = MyJSONUtils.gson.toJson(result);
            Type collectionType = new TypeToken<List<PartnerIndustry>>() {
            }.getType();
            return MyJSONUtils.gson.fromJson(json, collectionType);
        } catch (XMLRPCException e) {
            Crashlytics.logException(e);
            throw e;
        }
    }

}

package es.cylevel.odoocrm.models;

import com.crashlytics.android.Crashlytics;
import com.google.gson.reflect.TypeToken;

import es.cylevel.odoocrm.connection.OdooConnection;
import es.cylevel.odoocrm.odooxmlrpc.XMLRPCException;
import es.cylevel.odoocrm.utils.jsonutils.MyJSONUtils;

import java.lang.reflect.Type;
import java.util.List;

public class TagOpportunityRepository {

    /**
     * Performs a search_read on crm.lead.tag and parses the result
     *
     * @param searchList search Domain parameters
     * @param ofields     selected attributes of the object
     * @param olimit      limit of results
     * @param ooffset     offset of the query
     * @param oorder      order of the query
     * @return return a list of the wanted objects with all their atributes
     * @throws XMLRPCException
     */
    public static List<TagOpportunity> searchReadTagsOpportunity(OdooConnection myOpenerp,
                                                      int uid,
                                                      List<List<List<Object>>> searchList,
                                                      List<String> ofields,
                                                      int olimit, int ooffset, String oorder) throws XMLRPCException {
        try {
            // searchRead takes offset before limit, while this method receives limit first, so the
            // two are swapped here on purpose.
            Object result = myOpenerp.searchRead(uid, "crm.lead.tag", searchList,
                    ofields, ooffset, olimit, oorder);
            //Parse
            String json = MyJSONUtils.gson.toJson(result);
            Type collectionType = new TypeToken<List<TagOpportunity>>() {
            }.getType();
            // The raw XML-RPC result goes to JSON and back so Gson can map each record onto
            // TagOpportunity fields.
            return MyJSONUtils.gson.fromJson(json, collectionType);
        } catch (XMLRPCException e) {
            // The error is logged for crash reporting and rethrown unchanged so callers still see
            // it.
            Crashlytics.logException(e);
            throw e;
        }
    }

}

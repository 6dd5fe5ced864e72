/*
 * Loads a page of messages attached to one partner or one opportunity from the mail.message model.
 * Each method builds a domain of three conditions: the record model equals a fixed name, res_id
 * equals the given id, and body is not empty. It then calls searchRead sorted newest first. The
 * raw result is turned back into JSON with Gson and read as a list of MailMessage, and an
 * XMLRPCException is logged to Crashlytics and rethrown.
 */
package es.cylevel.odoocrm.models;

import com.crashlytics.android.Crashlytics;
import com.google.gson.reflect.TypeToken;

import es.cylevel.odoocrm.connection.OdooConnection;
import es.cylevel.odoocrm.odooxmlrpc.XMLRPCException;
import es.cylevel.odoocrm.utils.jsonutils.MyJSONUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class MailMessageRepository {

    /**
     * numberMessages is the page size and offset the number of newest messages to skip; for
     * example, offset 20 with 10 messages returns the 21st to 30th newest. fields limits which
     * columns the server returns.
     */
    public static List<MailMessage> getMessagesPartner(OdooConnection connection, int userId, int numberMessages,
                                                       int offset, List<String> fields, int partnerId)
    throws XMLRPCException {
        try {
            // domain holds one list of conditions, each a field, operator and value triple.
            List<List<List<Object>>> domain = new ArrayList<>();
            List<List<Object>> activeDomain = new ArrayList<>();

            List<Object> condition = new ArrayList<>();
            condition.add("model");
            condition.add("=");
            condition.add("res.partner");
            List<Object> condition2 = new ArrayList<>();
            condition2.add("res_id");
            condition2.add("=");
            condition2.add(partnerId);
            List<Object> condition3 = new ArrayList<>();
            condition3.add("body");
            condition3.add("!=");
            // Excludes messages whose body is the empty string.
            condition3.add("");
            activeDomain.add(condition);
            activeDomain.add(condition2);
            activeDomain.add(condition3);
            domain.add(activeDomain);

            Object result = connection.searchRead(userId, "mail.message", domain, fields, offset, numberMessages, "date desc");
            // Round-tripping through JSON lets Gson apply the field annotations and deserializers
            // of MailMessage.
            String responseString = MyJSONUtils.gson.toJson(result);
            Type listType = new TypeToken<List<MailMessage>>(){}.getType();
            return MyJSONUtils.gson.fromJson(responseString, listType);
        }catch (XMLRPCException e){
            Crashlytics.logException(e);
            throw e;
        }
    }

    /**
     * Runs the same query as getMessagesPartner, with crm.lead as the model and the opportunity id
     * as res_id.
     */
    public static List<MailMessage> getMessagesOpportunity(OdooConnection connection, int userId, int numberMessages,
                                                       int offset, List<String> fields, int opportunityId)
    throws XMLRPCException{
        try {
            List<List<List<Object>>> domain = new ArrayList<>();
            List<List<Object>> activeDomain = new ArrayList<>();

            List<Object> condition = new ArrayList<>();
            condition.add("model");
            condition.add("=");
            condition.add("crm.lead");
            List<Object> condition2 = new ArrayList<>();
            condition2.add("res_id");
            condition2.add("=");
            condition2.add(opportunityId);
            List<Object> condition3 = new ArrayList<>();
            condition3.add("body");
            condition3.add("!=");
            condition3.add("");
            activeDomain.add(condition);
            activeDomain.add(condition2);
            activeDomain.add(condition3);
            domain.add(activeDomain);

            Object result = connection.searchRead(userId, "mail.message", domain, fields, offset, numberMessages, "date desc");
            String responseString = MyJSONUtils.gson.toJson(result);
            Type listType = new TypeToken<List<MailMessage>>(){}.getType();
            return MyJSONUtils.gson.fromJson(responseString, listType);
        }catch (XMLRPCException e){
            Crashlytics.logException(e);
            throw e;
        }
    }

}

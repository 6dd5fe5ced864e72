/*
 * Reads opportunities from the crm.lead model through an OdooConnection. The two search methods
 * call custom server methods through executeKw with positional parameters, and pass the answer
 * through MyJSONUtils.getDataJSON before Gson reads it as a list of Opportunity.
 * searchReadOpportunities and the three count methods use searchRead and convert its result with
 * Gson. Each method logs its declared exception to Crashlytics and rethrows it, so callers still
 * see the failure.
 */
package es.cylevel.odoocrm.models;

import com.crashlytics.android.Crashlytics;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;

import es.cylevel.odoocrm.connection.OdooConnection;
import es.cylevel.odoocrm.exceptions.ErrorResponseOdooException;
import es.cylevel.odoocrm.odooxmlrpc.XMLRPCException;
import es.cylevel.odoocrm.opportunity.searchopportunities.SearchOpportunityFilter;
import es.cylevel.odoocrm.utils.jsonutils.MyJSONUtils;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class OpportunityRepository {

    /**
     * Sends filters, fields, offset, limit, order and accountId to the server method
     * search_opportunities, in exactly that positional order.
     */
    public static List<Opportunity> searchOpportunities(OdooConnection connection, int userId,
                                                        List<List<Object>> filters, List<String> fields, int offset,
                                                        int limit, String order, int accountId)
    throws ErrorResponseOdooException, XMLRPCException{
        try {
            // Arrays.asList gives a fixed-size list, with offset, limit and accountId boxed.
            List params = Arrays.asList(filters, fields, offset, limit, order, accountId);
            Object result = connection.executeKw(userId, "crm.lead", "search_opportunities", params);
            // executeKw results go through getDataJSON, not the plain toJson used for searchRead
            // results.
            String responseString = MyJSONUtils.getDataJSON(result);
            Type listType = new TypeToken<List<Opportunity>>() {}.getType();
            return MyJSONUtils.gson.fromJson(responseString, listType);
        } catch (ErrorResponseOdooException | XMLRPCException e) {
            Crashlytics.logException(e);
            throw e;
        }
    }

    /**
     * Turns searchOpportunityFilter into a map keyed by server field names. It adds only the
     * criteria that are set: strings that are non-null and non-empty, a non-empty tag list, and
     * revenues, priority and dates above 0. stage_id, type and, for my opportunities, user_id are
     * added after these.
     */
    public static List<Opportunity> searchOpportunitiesByFilters(OdooConnection connection, int userId,
                                                                 SearchOpportunityFilter searchOpportunityFilter, List<String> fields,
                                                                 int offset, int limit, String order, String orderType)
    throws ErrorResponseOdooException, XMLRPCException{
        try {
            Map<String, Object> filters = new HashMap<>();
            if (searchOpportunityFilter.getOpportunityName() != null && !searchOpportunityFilter.getOpportunityName().equals("")) //El nombre de la oportunidad
                filters.put("name", searchOpportunityFilter.getOpportunityName());
            if (searchOpportunityFilter.getPartnerName() != null && !searchOpportunityFilter.getPartnerName().equals("")) //El nombre de la empresa/empleado
                filters.put("partner_name", searchOpportunityFilter.getPartnerName());
            if (searchOpportunityFilter.getIndustryName() != null && !searchOpportunityFilter.getIndustryName().equals("")) //El nombre de la industria
                filters.put("partner_industry_name", searchOpportunityFilter.getIndustryName());
            if (searchOpportunityFilter.getTags() != null && searchOpportunityFilter.getTags().size() > 0) //Una lista de tags (name)
                filters.put("tags_names", searchOpportunityFilter.getTags());
            if (searchOpportunityFilter.getPhone() != null && !searchOpportunityFilter.getPhone().equals("")) //El teléfono (phone) de la oportunidad
                filters.put("phone", searchOpportunityFilter.getPhone());
            // A value of 0 or less means no bound, so a minimum of 0 is never sent.
            if (searchOpportunityFilter.getMinRevenue() > 0) //El planned_revenue [min_planned_revenue]
                filters.put("min_planned_revenue", searchOpportunityFilter.getMinRevenue());
            if (searchOpportunityFilter.getMaxRevenue() > 0) //El planned_revenue [max_planned_revenue]
                filters.put("max_planned_revenue", searchOpportunityFilter.getMaxRevenue());
            // getInitDate must not return null, because it is unboxed both for new Date and for
            // the comparison below.
            Long init_date = searchOpportunityFilter.getInitDate();
            // Dates are formatted in the device's default time zone, and Locale.US keeps the
            // digits ASCII under any device language.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            // Formatting runs before the check, so an unset value of 0 is formatted too and then
            // dropped.
            String formattedInitDate = simpleDateFormat.format(new Date(init_date));
            if (init_date > 0) //El date_deadline [init_date_deadline]
                filters.put("init_date_deadline", formattedInitDate);
            Long end_date = searchOpportunityFilter.getEndDate();
            String formattedEndDate = simpleDateFormat.format(new Date(end_date));
            if (end_date > 0) //El date_deadline [end_date_deadline]
                filters.put("end_date_deadline", formattedEndDate);
            int priority = searchOpportunityFilter.getPriority();
            if (priority > 0) //El priority [priority]
                filters.put("priority", priority);
            // Always sent, unlike the optional criteria above, whatever getStageId returns.
            filters.put("stage_id", searchOpportunityFilter.getStageId()); //Los estados seleccionados [stage_id]
            // Restricts the search to records of type opportunity.
            filters.put("type", "opportunity");
            if (searchOpportunityFilter.isMyOpportunities()) //Solo las oportunidades del usuario [user_id]
                filters.put("user_id", userId);

            // Here userId sits between fields and offset, and orderType comes last; this order differs
            // from searchOpportunities.
            List params = Arrays.asList(filters, fields, userId, offset, limit, order, orderType);
            // The current user is also passed as the calling user of executeKw.
            Object result = connection.executeKw(userId, "crm.lead", "search_opportunities_by_filters", params);
            String responseString = MyJSONUtils.getDataJSON(result);
            Type listType = new TypeToken<List<Opportunity>>() {}.getType();
            return MyJSONUtils.gson.fromJson(responseString, listType);

        } catch (ErrorResponseOdooException | XMLRPCException e) {
            Crashlytics.logException(e);
            throw e;
        }
    }

    /**
     * Runs a plain searchRead with a domain built by the caller; the caller passes limit before
     * offset here.
     */
    public static List<Opportunity> searchReadOpportunities(OdooConnection connection, int userId,
                                                            List<List<List<Object>>> domain, List<String> fields, int limit,
                                                            int offset, String order)
    throws XMLRPCException{
        try {
            // searchRead takes the offset before the limit.
            Object object =  connection.searchRead(userId, "crm.lead", domain, fields, offset, limit, order);
            // The searchRead result is serialized back to JSON so Gson can apply Opportunity's
            // annotations and adapters.
            String responseString = MyJSONUtils.gson.toJson(object);
            Type listType = new TypeToken<List<Opportunity>>() {}.getType();
            return MyJSONUtils.gson.fromJson(responseString, listType);
        }catch (XMLRPCException e){
            Crashlytics.logException(e);
            throw e;
        }
    }

    /**
     * Returns the opportunity_activities_count field of one opportunity. The domain matches only
     * the given id, the field list asks for just that field, and the limit is 1.
     */
    public static int getNumberActivitiesOpportunity(OdooConnection connection, int userId, int opportunityId)
    throws XMLRPCException{
        try {
            List<List<List<Object>>> domain = new ArrayList<>();
            List<List<Object>> activeDomain = new ArrayList<>();

            List<Object> condition = new ArrayList<>();
            condition.add("id");
            condition.add("=");
            condition.add(opportunityId);
            activeDomain.add(condition);
            domain.add(activeDomain);
            Object res = connection.searchRead(userId, "crm.lead", domain,
                    Arrays.asList("opportunity_activities_count"), 0, 1, "id asc");
            String responseString = MyJSONUtils.gson.toJson(res);
            // A raw List type makes Gson read each record as a LinkedTreeMap and every JSON number
            // as a Double.
            Type listType = new TypeToken<List>(){}.getType();
            List<LinkedTreeMap> opportunityList = MyJSONUtils.gson.fromJson(responseString, listType);
            // If no record has this id, the list is empty and get(0) throws
            // IndexOutOfBoundsException.
            Object numberActivities = opportunityList.get(0).get("opportunity_activities_count");
            // The count arrives as a Double; for example, 3 becomes 3.0, and intValue turns it
            // back into 3.
            return ((Double) numberActivities).intValue();
        }catch(XMLRPCException e){
            Crashlytics.logException(e);
            throw e;
        }
    }

    /**
     * Same lookup as getNumberActivitiesOpportunity, reading meeting_count instead; the same
     * empty-list and Double rules apply.
     */
    public static int getNumberMeetingsOpportunity(OdooConnection connection, int userId, int opportunityId)
    throws XMLRPCException{
        try {
            List<List<List<Object>>> domain = new ArrayList<>();
            List<List<Object>> activeDomain = new ArrayList<>();

            List<Object> condition = new ArrayList<>();
            condition.add("id");
            condition.add("=");
            condition.add(opportunityId);
            activeDomain.add(condition);
            domain.add(activeDomain);
            Object res = connection.searchRead(userId, "crm.lead", domain,
                    Arrays.asList("meeting_count"), 0, 1, "id asc");
            String responseString = MyJSONUtils.gson.toJson(res);
            Type listType = new TypeToken<List>(){}.getType();
            List<LinkedTreeMap> opportunityList = MyJSONUtils.gson.fromJson(responseString, listType);
            Object numberMeetings = opportunityList.get(0).get("meeting_count");
            return ((Double) numberMeetings).intValue();
        }catch(XMLRPCException e){
            Crashlytics.logException(e);
            throw e;
        }
    }

    /**
     * Same lookup again, reading sale_number; an id with no record throws
     * IndexOutOfBoundsException at get(0).
     */
    public static int getNumberQuotationsOpportunity(OdooConnection connection, int userId, int opportunityId)
    throws XMLRPCException{
        try {
            List<List<List<Object>>> domain = new ArrayList<>();
            List<List<Object>> activeDomain = new ArrayList<>();

            List<Object> condition = new ArrayList<>();
            condition.add("id");
            condition.add("=");
            condition.add(opportunityId);
            activeDomain.add(condition);
            domain.add(activeDomain);
            Object res = connection.searchRead(userId, "crm.lead", domain,
                    Arrays.asList("sale_number"), 0, 1, "id asc");
            String responseString = MyJSONUtils.gson.toJson(res);
            Type listType = new TypeToken<List>(){}.getType();
            List<LinkedTreeMap> opportunityList = MyJSONUtils.gson.fromJson(responseString, listType);
            Object numberQuotations = opportunityList.get(0).get("sale_number");
            return ((Double) numberQuotations).intValue();
        }catch(XMLRPCException e){
            Crashlytics.logException(e);
            throw e;
        }
    }
}

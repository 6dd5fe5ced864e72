/*
 * Stateless static queries against the server model "res.partner" that return Partner lists or a
 * count. Each method builds a positional argument list, calls either a custom server method
 * through executeKw or the generic searchRead, then turns the reply into JSON and parses it with
 * the shared Gson instance from MyJSONUtils. executeKw replies go through getDataJSON, while
 * searchRead replies are serialized directly with gson.toJson. Every method reports
 * ErrorResponseOdooException or XMLRPCException to Crashlytics and rethrows it unchanged, so
 * callers still see the failure.
 */
package es.cylevel.odoocrm.models;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;

import es.cylevel.odoocrm.connection.OdooConnection;
import es.cylevel.odoocrm.contact.searchcontacts.ContactTypeFilter;
import es.cylevel.odoocrm.contact.searchcontacts.ContactSearchParams;
import es.cylevel.odoocrm.exceptions.ErrorResponseOdooException;
import es.cylevel.odoocrm.odooxmlrpc.XMLRPCException;
import es.cylevel.odoocrm.utils.jsonutils.MyJSONUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class PartnerRepository {

    /**
     * Search the partners in function of the distance between the coordinates passed
     *
     * @param latitude  Latitude
     * @param longitude Longitude
     * @return List of partners
     */
    public static List<Partner> getPartnersByDistance(OdooConnection myOpenerp, int uid,
                                                      double latitude, double longitude,
                                                      double radius)
            throws ErrorResponseOdooException, XMLRPCException {
        try {
            // The server method reads its arguments by position: latitude, then longitude, then
            // radius.
            List<Double> listCoords = Arrays.asList(latitude, longitude, radius);
            Object result = myOpenerp.executeKw(uid, "res.partner", "locate_partners_inside_area",
                    listCoords);
            // executeKw replies are unwrapped by getDataJSON before parsing, unlike searchRead
            // replies, which are serialized whole.
            String json = MyJSONUtils.getDataJSON(result);
            Type collectionType = new TypeToken<List<Partner>>() {
            }.getType();
            return MyJSONUtils.gson.fromJson(json, collectionType);
        } catch (ErrorResponseOdooException | XMLRPCException e) {
            Crashlytics.logException(e);
            throw e;
        }
    }

    /**
     * Search the partners in the rectangular area defined by the bounds passed
     *
     * @param ofields fields wanted
     * @param olimit  limit of result
     * @param ooffset offset for pagination
     * @param oorder  order in the search
     * @return List of partners
     */
    public static List<Partner> searchPartnersInRectangularArea(OdooConnection myOpenerp, int uid, LatLngBounds bounds,
                                                                List<String> ofields,
                                                                Integer ooffset, Integer olimit,
                                                                String oorder,
                                                                String oorderType)
            throws ErrorResponseOdooException, XMLRPCException {
        try {
            double northeastLatitude = bounds.northeast.latitude;
            double northeastLongitude = bounds.northeast.longitude;
            double southwestLatitude = bounds.southwest.latitude;
            double southwestLongitude = bounds.southwest.longitude;
            // The server reads this order positionally: the four corner values, then fields,
            // limit, offset, and a single order string. For example, oorder "name" with oorderType
            // "desc" gives "name desc".
            List params = Arrays.asList(northeastLatitude, northeastLongitude, southwestLatitude,
                    southwestLongitude, ofields, olimit, ooffset, oorder + " " + oorderType);
            Object res = myOpenerp.executeKw(uid, "res.partner", "search_partners_inside_rectangular_bound", params);
            String json = MyJSONUtils.getDataJSON(res);
            Type collectionType = new TypeToken<List<Partner>>() {
            }.getType();
            return MyJSONUtils.gson.fromJson(json, collectionType);
        } catch (ErrorResponseOdooException | XMLRPCException e) {
            Crashlytics.logException(e);
            throw e;
        }
    }

    /**
     * Calls search_partners in res.partner
     *
     * @param osearchList search Domain parameters
     * @param ofields     fields wanted
     * @param olimit      limit of result
     * @param ooffset     offset for pagination
     * @param oorder      order in the search
     * @return List of partners
     */
    public static List<Partner> searchPartners(OdooConnection myOpenerp, int uid,
                                                List<List<Object>> osearchList, List<String> ofields,
                                               Integer ooffset, Integer olimit,
                                                String oorder)
            throws ErrorResponseOdooException, XMLRPCException {
        try {
            // The argument list is domain, fields, offset, limit, order. The order string is
            // passed through as given, so callers must supply any direction themselves, as in
            // "name asc".
            Object response = myOpenerp.executeKw(uid, "res.partner",
                    "search_partners",
                    Arrays.asList(osearchList, ofields, ooffset, olimit, oorder));
            String json = MyJSONUtils.getDataJSON(response);
            Type collectionType = new TypeToken<List<Partner>>() {
            }.getType();
            return MyJSONUtils.gson.fromJson(json, collectionType);
        } catch (ErrorResponseOdooException | XMLRPCException e) {
            Crashlytics.logException(e);
            throw e;
        }
    }

    /**
     * Performs a search_read on res.partner reading only the name of the partners whose
     * name matches the pattern
     *
     * @param searchPattern name that is searched
     * @param operatorLikeILike   operator used in the patter ilike
     * @param limit         limit of results
     * @return List of partners
     * @throws XMLRPCException
     */
    public static List<Partner> searchPartnersNames(OdooConnection myOpenerp, int uid,
                                                    String searchPattern, String operatorLikeILike,
                                                    int limit) throws XMLRPCException {
        try {
            // The domain is nested three levels deep. For a pattern "acme" with operator "ilike",
            // the result is [[["name", "ilike", "acme"]]].
            List<List<List<Object>>> searchListList = new ArrayList<>();

            List<List<Object>> searchList = new ArrayList<>();
            List<Object> searchPredicate = new ArrayList<>();

            searchPredicate.add("name");
            searchPredicate.add(operatorLikeILike);
            searchPredicate.add(searchPattern);

            searchList.add(searchPredicate);
            searchListList.add(searchList);

            // Only the name field is requested, starting at offset 0 and ordered by id ascending,
            // so the Partner objects returned carry little beyond a name.
            Object result = myOpenerp.searchRead(uid, "res.partner", searchListList,
                    Arrays.asList("name"), 0, limit, "id asc");
            String json = MyJSONUtils.gson.toJson(result);
            Type collectionType = new TypeToken<List<Partner>>() {
            }.getType();
            return MyJSONUtils.gson.fromJson(json, collectionType);
        } catch (XMLRPCException e) {
            Crashlytics.logException(e);
            throw e;
        }
    }

    public static List<Partner> searchPartnersByFilters(ContactSearchParams contactSearchParams,
                                                        OdooConnection myOpenerp, int uid,
                                                        List<String> ofields,
                                                        Integer ooffset, Integer olimit, String oorder,
                                                        String oorderType)
            throws ErrorResponseOdooException, XMLRPCException {
        try {
            // With no filter object, the query falls back to an unfiltered searchPartners call
            // with an empty domain. The order field and direction are joined with a space, so
            // "name" and "desc" become "name desc".
            if (contactSearchParams == null) {
                return searchPartners(myOpenerp, uid,
                        Collections.<List<Object>>emptyList(), ofields,
                        ooffset, olimit, oorder + " " + oorderType);
            }
            HashMap<String, Object> searchMap = new HashMap<>();
            // A text filter is sent only when it is non-null and non-empty, so blank form fields
            // do not narrow the search.
            if (contactSearchParams.getPartnerName() != null && !contactSearchParams.getPartnerName().isEmpty()) {
                searchMap.put("partner_name", contactSearchParams.getPartnerName());
            }
            if (contactSearchParams.getIndustryName() != null && !contactSearchParams.getIndustryName().isEmpty()) {
                searchMap.put("partner_industry_name", contactSearchParams.getIndustryName());
            }
            if (contactSearchParams.getPhone() != null && !contactSearchParams.getPhone().isEmpty()) {
                searchMap.put("partner_phone", contactSearchParams.getPhone());
            }
            // The distance filter is added only when the distance is nonzero and a user location
            // exists. When it is added, both coordinates are sent with it so the server has a
            // centre for the radius.
            if (contactSearchParams.getDistance() != 0d && contactSearchParams.getUserLocation() != null) {
                searchMap.put("distance", contactSearchParams.getDistance());
                searchMap.put("user_latitude", contactSearchParams.getUserLocation().latitude);
                searchMap.put("user_longitude", contactSearchParams.getUserLocation().longitude);
            }

            // This may add is_company and is_customer keys, depending on the selected contact
            // type.
            buildPartnerType(contactSearchParams.getContactType(), searchMap);

            // Unlike the other keys, with_open_opportunities is always present, as either true or
            // false.
            if (contactSearchParams.isWithOpenOpportunities()) {
                searchMap.put("with_open_opportunities", true);
            } else {
                searchMap.put("with_open_opportunities", false);
            }
            LatLngBounds bounds = contactSearchParams.getBounds();
            // The visible map area is sent as a nested map holding the four corner values under
            // fixed key names.
            if (bounds != null) {
                HashMap<String, Double> boundsMap = new HashMap<>();
                boundsMap.put("northeast_longitude", bounds.northeast.longitude);
                boundsMap.put("northeast_latitude", bounds.northeast.latitude);
                boundsMap.put("southwest_longitude", bounds.southwest.longitude);
                boundsMap.put("southwest_latitude", bounds.southwest.latitude);
                searchMap.put("bounds_area", boundsMap);
            }
            // Unlike the null-params branch, the order field and its direction are passed
            // separately here, and limit comes before offset.
            Object res = myOpenerp.executeKw(uid, "res.partner",
                    "search_partners_by_filters",
                    Arrays.asList(ofields, searchMap, olimit, ooffset, oorder, oorderType));
            String json = MyJSONUtils.getDataJSON(res);
            Type collectionType = new TypeToken<List<Partner>>() {
            }.getType();
            return MyJSONUtils.gson.fromJson(json, collectionType);
        } catch (ErrorResponseOdooException | XMLRPCException e) {
            Crashlytics.logException(e);
            throw e;
        }
    }

    /**
     * Translates a contact type into the two boolean filters. A null type, or any enum value
     * without a case, adds neither key, and each listed case always sets both keys.
     */
    private static void buildPartnerType(ContactTypeFilter.ContactType contactType, HashMap<String, Object> searchMap) {
        // The guard is needed because switching on a null enum throws a NullPointerException.
        if (contactType != null) {
            switch (contactType) {
                case COMPANY_CUSTOMER:
                    searchMap.put("is_company", true);
                    searchMap.put("is_customer", true);
                    break;
                case COMPANY_NOT_CUSTOMER:
                    searchMap.put("is_company", true);
                    searchMap.put("is_customer", false);
                    break;
                case INDIVIDUAL_CUSTOMER:
                    searchMap.put("is_company", false);
                    searchMap.put("is_customer", true);
                    break;
                case INDIVIDUAL_NOT_CUSTOMER:
                    searchMap.put("is_company", false);
                    searchMap.put("is_customer", false);
                    break;
            }
        }
    }

    /**
     * Returns the number of opportunities a partner has
     */
    public static int getNumOpportunitiesPartner(OdooConnection myOpenerp, int uid,
                                                 int partnerId) throws XMLRPCException {
        try {
            // Builds the domain [[["id", "=", partnerId]]] and reads only opportunity_count, with
            // a limit of 1.
            List<List<List<Object>>> searchListList = new ArrayList<>();
            List<List<Object>> searchList = new ArrayList<>();
            List<Object> searchPredicate = new ArrayList<>();

            searchPredicate.add("id");
            searchPredicate.add("=");
            searchPredicate.add(partnerId);

            searchList.add(searchPredicate);
            searchListList.add(searchList);

            Object result = myOpenerp.searchRead(uid, "res.partner", searchListList,
                    Arrays.asList("opportunity_count"), 0, 1, "id asc");
            String json = MyJSONUtils.gson.toJson(result);

            // A raw List type makes Gson produce LinkedTreeMap entries and parse JSON numbers as
            // Double. That is why the count is cast to Double and truncated, so 3.0 becomes 3.
            Type collectionType = new TypeToken<List>() {
            }.getType();
            List<LinkedTreeMap> objects = MyJSONUtils.gson.fromJson(json, collectionType);
            // If no partner has this id, the list is empty and get(0) throws
            // IndexOutOfBoundsException. A missing count makes the intValue call fail with a
            // NullPointerException.
            LinkedTreeMap jsonObject = objects.get(0);
            return ((Double) jsonObject.get("opportunity_count")).intValue();
        } catch (XMLRPCException e) {
            Crashlytics.logException(e);
            throw e;
        }
    }
}

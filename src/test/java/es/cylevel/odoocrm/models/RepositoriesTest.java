/*
 * Calls PartnerRepository and OpportunityRepository directly over a connection to OdooTestServer,
 * and parses relation fields of MailMessage and Opportunity with MyJSONUtils.gson. connect() runs
 * before every test and opens a new connection and uid, and every repository call takes both. The
 * contact filter checks all go through filtered(), which rejects an empty result. The per-partner
 * loops after it therefore cannot pass on an empty list. The id sets are compared as sets, so
 * result order never matters.
 */
package es.cylevel.odoocrm.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import es.cylevel.odoocrm.OdooTestServer;
import es.cylevel.odoocrm.connection.OdooConnection;
import es.cylevel.odoocrm.contact.searchcontacts.ContactSearchParams;
import es.cylevel.odoocrm.contact.searchcontacts.ContactTypeFilter.ContactType;
import es.cylevel.odoocrm.exceptions.ErrorResponseOdooException;
import es.cylevel.odoocrm.opportunity.searchopportunities.SearchOpportunityFilter;
import es.cylevel.odoocrm.utils.jsonutils.MyJSONUtils;

/**
 * The repository rules no screen test reaches, through OdooConnection and the XML-RPC client,
 * against the Odoo stand-in: the calls no screen makes, the filters' server keys, error answers
 * and the relation forms.
 */
@RunWith(RobolectricTestRunner.class)
public class RepositoriesTest {

    /**
     * Every getter the assertions read must have its key in these lists. For partners that is
     * name, industry, phone, is_company and is_customer. For opportunities it is stage, revenue,
     * priority and salesperson.
     */
    private static final List<String> PARTNER_FIELDS = Arrays.asList("name", "industry_id", "street",
            "city", "state_id", "partner_latitude", "partner_longitude", "is_customer", "is_company", "phone");
    private static final List<String> OPPORTUNITY_FIELDS = Arrays.asList("name", "partner_id", "user_id",
            "planned_revenue", "probability", "stage_id", "priority", "date_deadline", "tag_ids");

    /**
     * Both fields are replaced by connect() before each test, so no test sees another test's
     * connection.
     */
    private OdooConnection connection;
    private int uid;

    @Before
    public void connect() throws Exception {
        // The connection is opened with "object", and the uid to pair with it comes separately
        // from OdooTestServer.uid().
        connection = OdooTestServer.connection("object");
        uid = OdooTestServer.uid();
    }

    @Test
    public void contactFiltersReachTheServer() throws Exception {
        // Each criterion starts from a new ContactSearchParams, so only one filter is active at a
        // time. Every partner returned must match it.
        ContactSearchParams params = new ContactSearchParams();
        params.setPartnerName("bodegas");
        for (Partner partner : filtered(params)) {
            assertTrue(partner.getName().toLowerCase().contains("bodegas"));
        }
        params = new ContactSearchParams();
        // The lowercase fragment "construc" must still return only partners whose industry is
        // named exactly "Construcción". So the match is partial and ignores case.
        params.setIndustryName("construc");
        for (Partner partner : filtered(params)) {
            assertEquals("Construcción", partner.getPartnerIndustry().getName());
        }
        params = new ContactSearchParams();
        params.setPhone("666");
        for (Partner partner : filtered(params)) {
            assertTrue(partner.getPhone().contains("666"));
        }
        params = new ContactSearchParams();
        params.setContactType(ContactType.COMPANY_NOT_CUSTOMER);
        for (Partner partner : filtered(params)) {
            assertTrue(partner.isCompany() && !partner.isCustomer());
        }
        // This constructor takes a centre point and a radius of 20. Only partners 21 and 36 fall
        // inside it, the same pair the bounds search and getPartnersByDistance must return.
        params = new ContactSearchParams(new LatLng(40.4168, -3.7038), 20);   // Madrid
        assertEquals(new HashSet<>(Arrays.asList(21, 36)), idsOf(filtered(params)));
        params = new ContactSearchParams();
        // Each partner this filter returns is checked against getNumOpportunitiesPartner, so the
        // filter and the count must agree.
        params.setWithOpenOpportunities(true);
        List<Partner> withOpportunities = filtered(params);
        assertFalse(withOpportunities.isEmpty());
        for (Partner partner : withOpportunities) {
            assertTrue(PartnerRepository.getNumOpportunitiesPartner(connection, uid, partner.getId()) > 0);
        }
        params = new ContactSearchParams();
        // The box from (40, -4) to (41, -3) contains the point 40.4168, -3.7038. It must give the
        // same two ids as the radius search.
        params.setBounds(new LatLngBounds(new LatLng(40, -4), new LatLng(41, -3)));
        assertEquals(new HashSet<>(Arrays.asList(21, 36)), idsOf(filtered(params)));
    }

    @Test
    public void callsNoScreenMakes() throws Exception {
        // Here latitude, longitude and radius are passed as separate numbers, not as a
        // ContactSearchParams.
        assertEquals(new HashSet<>(Arrays.asList(21, 36)),
                idsOf(PartnerRepository.getPartnersByDistance(connection, uid, 40.4168, -3.7038, 20)));
        // Opportunity 1 is expected to have exactly 2 meetings.
        assertEquals(2, OpportunityRepository.getNumberMeetingsOpportunity(connection, uid, 1));

        // as OpportunityNameAdapter asks: name ilike the text, opportunities only, the first 10 by name
        List<List<Object>> terms = new ArrayList<>();
        terms.add(new ArrayList<Object>(Arrays.asList("name", "ilike", "web")));
        terms.add(new ArrayList<Object>(Arrays.asList("type", "=", "opportunity")));
        // The terms list is wrapped once more as a one-element list. The call also passes only the
        // "name" field, limit 10, offset 0 and order "name asc". Only one opportunity matches
        // "web".
        List<Opportunity> byName = OpportunityRepository.searchReadOpportunities(connection, uid,
                Collections.singletonList(terms), Arrays.asList("name"), 10, 0, "name asc");
        assertEquals(1, byName.size());
        assertEquals("Renovación de la web de la bodega", byName.get(0).getName());
    }

    @Test
    public void serverErrorTextBecomesErrorResponse() {
        try {
            // Asking for a field the model does not have makes the server answer with an error.
            // The repository must throw rather than return an empty list.
            PartnerRepository.searchPartners(connection, uid, Collections.<List<Object>>emptyList(),
                    Arrays.asList("no_such_field"), 0, 1, "id asc");
            fail("an error answer must throw");
        } catch (ErrorResponseOdooException expected) {
            // The exception message is the server's own text, unchanged.
            assertEquals("Campo desconocido en res.partner: no_such_field", expected.getMessage());
        }
    }

    @Test
    public void opportunityFiltersReachTheServer() throws Exception {
        // All five criteria are combined, so every result must satisfy each one.
        // setMyOpportunities(true) ties the salesperson to the logged-in uid.
        SearchOpportunityFilter filter = new SearchOpportunityFilter();
        filter.setStageId(1);
        filter.setMinRevenue(5000d);
        filter.setMaxRevenue(20000d);
        filter.setPriority(2);
        filter.setMyOpportunities(true);
        List<Opportunity> found = OpportunityRepository.searchOpportunitiesByFilters(connection, uid, filter,
                OPPORTUNITY_FIELDS, 0, 15, "date_deadline", "desc");
        assertFalse(found.isEmpty());
        for (Opportunity opportunity : found) {
            assertEquals(1, opportunity.getStage().getId());
            assertTrue(opportunity.getPlannedRevenue() >= 5000 && opportunity.getPlannedRevenue() <= 20000);
            assertEquals(2, opportunity.getPriority());
            assertEquals(uid, opportunity.getSalesPerson().getId());
        }

        filter = new SearchOpportunityFilter();
        filter.setStageId(1);
        // Opportunity 1 has 12000 of revenue. It can only be found with min and max at -1 if -1
        // turns both revenue bounds off.
        filter.setMinRevenue(-1d);
        filter.setMaxRevenue(-1d);
        filter.setOpportunityName("web");
        filter.setTags(Arrays.asList("Software"));
        // date() gives local midnight. Opportunity 1's deadline is 30 September 2019, so finding
        // it shows the end date is inclusive.
        filter.setInitDate(date("2019-09-01"));
        filter.setEndDate(date("2019-09-30"));
        assertEquals(Collections.singleton(1), new HashSet<>(idsOfOpportunities(
                OpportunityRepository.searchOpportunitiesByFilters(connection, uid, filter,
                        OPPORTUNITY_FIELDS, 0, 15, "date_deadline", "desc"))));
    }

    @Test
    public void relationsBecomeObjectsOrNull() {
        // Relation fields arrive as [id, name] pairs and become objects with both values. The date
        // arrives as "yyyy-MM-dd HH:mm:ss".
        MailMessage message = MyJSONUtils.gson.fromJson("{\"author_id\": [5, \"Ana\"], \"subtype_id\": [2, \"Nota\"],"
                + " \"date\": \"2019-02-04 10:30:00\"}", MailMessage.class);
        assertEquals(5, message.getAuthor().getId());
        assertEquals("Ana", message.getAuthor().getName());
        assertEquals("Nota", message.getSubtype().getName());
        // 1549276200000 ms is 2019-02-04 10:30:00 in UTC, so the date string must be read as UTC.
        assertEquals(1549276200000L, message.getRegisterDate().getTime());
        // A false for a relation or a date must give null, not an exception.
        message = MyJSONUtils.gson.fromJson("{\"author_id\": false, \"subtype_id\": false, \"date\": false}",
                MailMessage.class);
        assertNull(message.getAuthor());
        assertNull(message.getSubtype());
        assertNull(message.getRegisterDate());
        // An empty string for a relation also gives null. A stage given as an {id, name} object is
        // accepted too, and a date-only deadline still parses.
        Opportunity opportunity = MyJSONUtils.gson.fromJson("{\"partner_id\": \"\", \"stage_id\": {\"id\": 3,"
                + " \"name\": \"Calificada\"}, \"date_deadline\": \"2019-07-20\"}", Opportunity.class);
        assertNull(opportunity.getPartner());
        assertEquals(3, opportunity.getStage().getId());
        assertNotNull(opportunity.getDateDeadline());
    }

    /**
     * Runs the filter with PARTNER_FIELDS and asserts the result is not empty and has fewer than
     * 49 rows.
     */
    private List<Partner> filtered(ContactSearchParams params) throws Exception {
        List<Partner> found = PartnerRepository.searchPartnersByFilters(params, connection, uid, PARTNER_FIELDS,
                0, 100, "comercial", "asc");
        assertFalse(found.isEmpty());
        assertTrue(found.size() < 49);
        return found;
    }

    /**
     * A set is used so the comparisons ignore the order the server returns rows in.
     */
    private static Set<Integer> idsOf(List<Partner> partners) {
        Set<Integer> ids = new HashSet<>();
        for (Partner partner : partners) {
            ids.add(partner.getId());
        }
        return ids;
    }

    private static List<Integer> idsOfOpportunities(List<Opportunity> opportunities) {
        List<Integer> ids = new ArrayList<>();
        for (Opportunity opportunity : opportunities) {
            ids.add(opportunity.getId());
        }
        return ids;
    }

    /**
     * Parsing uses the JVM default time zone, so the result is that day's local midnight in epoch
     * milliseconds.
     */
    private static long date(String day) throws Exception {
        return new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).parse(day).getTime();
    }
}

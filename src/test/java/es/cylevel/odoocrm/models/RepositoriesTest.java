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
import es.cylevel.odoocrm.odooxmlrpc.XMLRPCException;
import es.cylevel.odoocrm.opportunity.searchopportunities.SearchOpportunityFilter;
import es.cylevel.odoocrm.utils.jsonutils.MyJSONUtils;

/**
 * The repository calls of the screens, through OdooConnection and the XML-RPC client, against
 * the Odoo stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class RepositoriesTest {

    private static final List<String> PARTNER_FIELDS = Arrays.asList("name", "industry_id", "street",
            "city", "state_id", "partner_latitude", "partner_longitude", "is_customer", "is_company", "phone");
    private static final List<String> OPPORTUNITY_FIELDS = Arrays.asList("name", "partner_id", "user_id",
            "planned_revenue", "probability", "stage_id", "priority", "date_deadline", "tag_ids");

    private OdooConnection connection;
    private int uid;

    @Before
    public void connect() throws Exception {
        connection = OdooTestServer.connection("object");
        uid = OdooTestServer.uid();
    }

    @Test
    public void loginGivesTheUidOrZero() throws Exception {
        assertTrue(uid > 0);
        String url = OdooTestServer.url();
        assertEquals(0, new OdooConnection(url, "odoo", OdooTestServer.LOGIN, "wrong", "common").authenticate());
        assertEquals(0, new OdooConnection(url, "other", OdooTestServer.LOGIN, OdooTestServer.PASSWORD, "common").authenticate());
        try {
            new OdooConnection(url, "odoo", OdooTestServer.LOGIN, "wrong", "object").searchRead(uid, "res.partner",
                    Collections.<List<List<Object>>>emptyList(), Arrays.asList("name"), 0, 1, "id asc");
            fail("a wrong password is a fault");
        } catch (XMLRPCException expected) {
            assertTrue(expected.getMessage().contains("Access Denied"));
        }
    }

    @Test
    public void contactsListPagesAndRelations() throws Exception {
        // as ContactsListActivity asks: the offset goes in the first slot, the page size in the second
        Set<Integer> ids = new HashSet<>();
        List<Partner> page = PartnerRepository.searchPartners(connection, uid, Collections.<List<Object>>emptyList(),
                PARTNER_FIELDS, 0, 20, "comercial asc");
        assertEquals(20, page.size());
        for (int offset = 20; !page.isEmpty(); offset += 20) {
            for (Partner partner : page) {
                assertTrue(ids.add(partner.getId()));
            }
            page = PartnerRepository.searchPartners(connection, uid, Collections.<List<Object>>emptyList(),
                    PARTNER_FIELDS, offset, 20, "comercial asc");
        }
        assertEquals(49, ids.size());

        Partner company = partner(1);
        assertEquals("Vinos y bodegas", company.getPartnerIndustry().getName());
        assertEquals("La Rioja", company.getState().getName());
        assertNull(partner(4).getPartnerIndustry());   // "" → null
    }

    @Test
    public void contactFiltersReachTheServer() throws Exception {
        ContactSearchParams params = new ContactSearchParams();
        params.setPartnerName("bodegas");
        for (Partner partner : filtered(params)) {
            assertTrue(partner.getName().toLowerCase().contains("bodegas"));
        }
        params = new ContactSearchParams();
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
        params = new ContactSearchParams(new LatLng(40.4168, -3.7038), 20);   // Madrid
        assertEquals(new HashSet<>(Arrays.asList(21, 36)), idsOf(filtered(params)));
        params = new ContactSearchParams();
        params.setWithOpenOpportunities(true);
        List<Partner> withOpportunities = filtered(params);
        assertFalse(withOpportunities.isEmpty());
        for (Partner partner : withOpportunities) {
            assertTrue(PartnerRepository.getNumOpportunitiesPartner(connection, uid, partner.getId()) > 0);
        }
        params = new ContactSearchParams();
        params.setBounds(new LatLngBounds(new LatLng(40, -4), new LatLng(41, -3)));
        assertEquals(new HashSet<>(Arrays.asList(21, 36)), idsOf(filtered(params)));
    }

    @Test
    public void mapSearchesAndCounts() throws Exception {
        LatLngBounds madrid = new LatLngBounds(new LatLng(40, -4), new LatLng(41, -3));
        assertEquals(new HashSet<>(Arrays.asList(21, 36)), idsOf(PartnerRepository.searchPartnersInRectangularArea(
                connection, uid, madrid, Arrays.asList("id", "partner_latitude", "partner_longitude", "is_customer"),
                0, 100, "create_date", "desc")));
        assertEquals(new HashSet<>(Arrays.asList(21, 36)),
                idsOf(PartnerRepository.getPartnersByDistance(connection, uid, 40.4168, -3.7038, 20)));
        for (Partner partner : PartnerRepository.searchPartnersNames(connection, uid, "rioja", "ilike", 10)) {
            assertTrue(partner.getName().toLowerCase().contains("rioja"));
        }
        assertEquals(7, PartnerRepository.getNumOpportunitiesPartner(connection, uid, 1));
        assertEquals(3, OpportunityRepository.getNumberActivitiesOpportunity(connection, uid, 1));
        assertEquals(2, OpportunityRepository.getNumberMeetingsOpportunity(connection, uid, 1));
        assertEquals(1, OpportunityRepository.getNumberQuotationsOpportunity(connection, uid, 1));
    }

    @Test
    public void serverErrorTextBecomesErrorResponse() {
        try {
            PartnerRepository.searchPartners(connection, uid, Collections.<List<Object>>emptyList(),
                    Arrays.asList("no_such_field"), 0, 1, "id asc");
            fail("an error answer must throw");
        } catch (ErrorResponseOdooException expected) {
            assertEquals("Campo desconocido en res.partner: no_such_field", expected.getMessage());
        }
    }

    @Test
    public void opportunitiesOfAStageAndOfAContact() throws Exception {
        List<List<Object>> domain = new ArrayList<>();
        domain.add(new ArrayList<Object>(Arrays.asList("stage_id", "=", 1)));
        domain.add(new ArrayList<Object>(Arrays.asList("type", "=", "opportunity")));
        List<Opportunity> page = OpportunityRepository.searchOpportunities(connection, uid, domain,
                OPPORTUNITY_FIELDS, 0, 15, "date_deadline desc", uid);
        assertEquals(15, page.size());
        for (int i = 1; i < page.size(); i++) {
            assertTrue(page.get(i).getDateDeadline() == null
                    || !page.get(i).getDateDeadline().after(page.get(i - 1).getDateDeadline()));
        }
        assertEquals(2, OpportunityRepository.searchOpportunities(connection, uid, domain,
                OPPORTUNITY_FIELDS, 15, 15, "date_deadline desc", uid).size());
        Opportunity first = opportunity(1);
        assertEquals("Nueva", first.getStage().getName());
        assertEquals("Bodegas Rioja Alta S.A.", first.getPartner().getName());
        assertEquals("Marta Ruiz", first.getSalesPerson().getName());
        assertEquals(2, first.getTags().size());
        assertNull(opportunity(27).getSalesPerson());

        List<List<Object>> children = new ArrayList<>();
        children.add(new ArrayList<Object>(Arrays.asList("type", "=", "opportunity")));
        children.add(new ArrayList<Object>(Arrays.asList("partner_id", "child_of", 1)));
        assertEquals(7, OpportunityRepository.searchOpportunities(connection, uid, children,
                OPPORTUNITY_FIELDS, 0, 0, "date_deadline desc", uid).size());

        List<List<List<Object>>> byName = Collections.singletonList(Collections.singletonList(
                (List<Object>) new ArrayList<Object>(Arrays.asList("name", "ilike", "web"))));
        for (Opportunity opportunity : OpportunityRepository.searchReadOpportunities(connection, uid, byName,
                Arrays.asList("name"), 0, 10, "name asc")) {
            assertTrue(opportunity.getName().toLowerCase().contains("web"));
        }
    }

    @Test
    public void opportunityFiltersReachTheServer() throws Exception {
        SearchOpportunityFilter filter = new SearchOpportunityFilter();
        filter.setPageNumber(1);   // the tab's stage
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
        filter.setPageNumber(1);
        filter.setMinRevenue(-1d);
        filter.setMaxRevenue(-1d);
        filter.setOpportunityName("web");
        filter.setTags(Arrays.asList("Software"));
        filter.setInitDate(date("2019-09-01"));
        filter.setEndDate(date("2019-09-30"));
        assertEquals(Collections.singleton(1), new HashSet<>(idsOfOpportunities(
                OpportunityRepository.searchOpportunitiesByFilters(connection, uid, filter,
                        OPPORTUNITY_FIELDS, 0, 15, "date_deadline", "desc"))));
    }

    @Test
    public void messagesNewestFirstInPages() throws Exception {
        List<String> fields = Arrays.asList("id", "body", "date", "author_id", "author_avatar", "res_id", "subtype_id");
        List<MailMessage> page = MailMessageRepository.getMessagesPartner(connection, uid, 10, 0, fields, 1);
        assertEquals(10, page.size());
        for (int i = 1; i < page.size(); i++) {
            assertFalse(page.get(i).getRegisterDate().after(page.get(i - 1).getRegisterDate()));
        }
        assertEquals(3, MailMessageRepository.getMessagesPartner(connection, uid, 10, 10, fields, 1).size());

        List<MailMessage> ofOpportunity = MailMessageRepository.getMessagesOpportunity(connection, uid, 20, 0, fields, 1);
        assertEquals(12, ofOpportunity.size());
        MailMessage oldest = ofOpportunity.get(11);
        assertEquals("Marta Ruiz", oldest.getAuthor().getName());
        assertEquals(45, oldest.getAuthor().getId());
        assertFalse(oldest.getAuthorAvatar().isEmpty());
        assertEquals("Nota", oldest.getSubtype().getName());
        assertEquals(date("2019-02-04") + (10 * 60 + 30) * 60_000L, oldest.getRegisterDate().getTime()
                + java.util.TimeZone.getDefault().getOffset(oldest.getRegisterDate().getTime()));
    }

    @Test
    public void stagesTagsAndIndustries() throws Exception {
        List<String> names = new ArrayList<>();
        for (StageOpportunity stage : StageOpportunityRepository.getAllStages(connection, uid,
                Collections.<List<List<Object>>>emptyList(), Collections.singletonList("name"), 0, 0, "sequence")) {
            names.add(stage.getName());
        }
        assertEquals(Arrays.asList("Nueva", "Calificada", "Propuesta", "Ganada"), names);

        List<List<List<Object>>> soft = Collections.singletonList(Collections.singletonList(
                (List<Object>) new ArrayList<Object>(Arrays.asList("name", "ilike", "soft"))));
        assertEquals("Software", TagOpportunityRepository.searchReadTagsOpportunity(connection, uid, soft,
                Arrays.asList("name"), 10, 0, "name asc").get(0).getName());
        List<List<List<Object>>> wine = Collections.singletonList(Collections.singletonList(
                (List<Object>) new ArrayList<Object>(Arrays.asList("name", "ilike", "vino"))));
        assertEquals("Vinos y bodegas", PartnerIndustryRepository.searchPartnerIndustries(connection, uid, wine,
                Arrays.asList("name"), 10, 0, "name asc").get(0).getName());
    }

    @Test
    public void relationsBecomeObjectsOrNull() {
        MailMessage message = MyJSONUtils.gson.fromJson("{\"author_id\": [5, \"Ana\"], \"subtype_id\": [2, \"Nota\"],"
                + " \"date\": \"2019-02-04 10:30:00\"}", MailMessage.class);
        assertEquals(5, message.getAuthor().getId());
        assertEquals("Ana", message.getAuthor().getName());
        assertEquals("Nota", message.getSubtype().getName());
        assertEquals(1549276200000L, message.getRegisterDate().getTime());
        message = MyJSONUtils.gson.fromJson("{\"author_id\": false, \"subtype_id\": false, \"date\": false}",
                MailMessage.class);
        assertNull(message.getAuthor());
        assertNull(message.getSubtype());
        assertNull(message.getRegisterDate());
        Opportunity opportunity = MyJSONUtils.gson.fromJson("{\"partner_id\": \"\", \"stage_id\": {\"id\": 3,"
                + " \"name\": \"Calificada\"}, \"date_deadline\": \"2019-07-20\"}", Opportunity.class);
        assertNull(opportunity.getPartner());
        assertEquals(3, opportunity.getStage().getId());
        assertNotNull(opportunity.getDateDeadline());
    }

    private List<Partner> filtered(ContactSearchParams params) throws Exception {
        List<Partner> found = PartnerRepository.searchPartnersByFilters(params, connection, uid, PARTNER_FIELDS,
                0, 100, "comercial", "asc");
        assertFalse(found.isEmpty());
        assertTrue(found.size() < 49);
        return found;
    }

    private Partner partner(int id) throws Exception {
        List<Object> byId = new ArrayList<Object>(Arrays.asList("id", "=", id));
        return PartnerRepository.searchPartners(connection, uid, Collections.singletonList(byId),
                PARTNER_FIELDS, 0, 1, "id asc").get(0);
    }

    private Opportunity opportunity(int id) throws Exception {
        List<List<Object>> byId = new ArrayList<>();
        byId.add(new ArrayList<Object>(Arrays.asList("id", "=", id)));
        return OpportunityRepository.searchOpportunities(connection, uid, byId, OPPORTUNITY_FIELDS, 0, 1,
                "id asc", uid).get(0);
    }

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

    private static long date(String day) throws Exception {
        return new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).parse(day).getTime();
    }
}

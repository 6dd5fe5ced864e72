// Stand-in for an Odoo server (written from the app's callers, for tests and local runs): serves
// XML-RPC on 127.0.0.1 at /xmlrpc/2/common (authenticate) and /xmlrpc/2/object (execute_kw with
// search_read and the maker's own res.partner and crm.lead methods), answering from the records
// of its data file (stubs/odoo/odoo-data.json).
package odoostandin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Start in-process with {@link #start(int, Path)} (port 0 picks a free port) and {@link #stop()},
 * or alone with {@code main [port [dataFile]]}.
 */
public final class OdooStandin {

    private static final String PARTNER = "res.partner";
    private static final String LEAD = "crm.lead";

    /** The maker's server-side methods and the model each belongs to. */
    private static final Map<String, String> CUSTOM = new HashMap<>();

    static {
        CUSTOM.put("search_partners", PARTNER);
        CUSTOM.put("search_partners_by_filters", PARTNER);
        CUSTOM.put("search_partners_inside_rectangular_bound", PARTNER);
        CUSTOM.put("locate_partners_inside_area", PARTNER);
        CUSTOM.put("search_opportunities", LEAD);
        CUSTOM.put("search_opportunities_by_filters", LEAD);
    }

    /** Fields of the partners locate_partners_inside_area answers with (it takes no field list). */
    private static final List<String> LOCATE_FIELDS = Arrays.asList("name", "phone", "street", "city", "zip",
            "state_id", "email", "website", "industry_id", "is_company", "company_type", "is_customer",
            "partner_latitude", "partner_longitude");

    private static final double EARTH_RADIUS_KM = 6371.0;

    private final HttpServer server;
    private final Store store;

    private OdooStandin(HttpServer server, Store store) {
        this.server = server;
        this.store = store;
    }

    public static OdooStandin start(int port, Path dataFile) throws IOException {
        Store store = Store.load(dataFile);
        // Listens only on the loopback address, whereas Odoo by default listens on every
        // interface.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        final OdooStandin standin = new OdooStandin(server, store);
        server.createContext("/xmlrpc/2/common", exchange -> standin.handle(exchange, true));
        server.createContext("/xmlrpc/2/object", exchange -> standin.handle(exchange, false));
        server.start();
        return standin;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8069;
        Path data = Paths.get(args.length > 1 ? args[1] : "stubs/odoo/odoo-data.json");
        OdooStandin standin = start(port, data);
        System.out.println("Odoo stand-in at http://127.0.0.1:" + standin.getPort() + " (data " + data + ")");
        for (String login : standin.store.logins()) {
            System.out.println("  " + login);
        }
    }

    // ---- protocol ----

    private static final class Fault extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;

        Fault(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private void handle(HttpExchange exchange, boolean common) throws IOException {
        String answer;
        try {
            XmlRpc.Call call = XmlRpc.parseCall(exchange.getRequestBody());
            answer = XmlRpc.response(common ? common(call.method, call.params) : object(call.method, call.params));
        } catch (Fault f) {
            answer = XmlRpc.fault(f.code, f.getMessage());
        } catch (Exception e) {
            answer = XmlRpc.fault(1, message(e));
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String message(Exception e) {
        return e.getMessage() != null ? e.getMessage() : e.toString();
    }

    /** authenticate(db, login, password, {}) → uid, or False. */
    private Object common(String method, List<Object> p) {
        if (!method.equals("authenticate")) {
            throw new Fault(1, "Método desconocido: " + method);
        }
        Integer uid = store.authenticate((String) p.get(0), (String) p.get(1), (String) p.get(2));
        return uid != null ? uid : Boolean.FALSE;
    }

    /** execute_kw(db, uid, password, model, method, args[, kwargs]). */
    @SuppressWarnings("unchecked")
    private Object object(String method, List<Object> p) {
        if (!method.equals("execute_kw")) {
            throw new Fault(1, "Método desconocido: " + method);
        }
        if (!store.isSession(p.get(0), p.get(1), p.get(2))) {
            throw new Fault(3, "Access Denied");
        }
        String model = (String) p.get(3);
        String name = (String) p.get(4);
        List<Object> args = p.size() > 5 ? (List<Object>) p.get(5) : Collections.emptyList();
        Map<String, Object> kwargs = p.size() > 6 ? (Map<String, Object>) p.get(6) : Collections.<String, Object>emptyMap();
        if (name.equals("search_read")) {
            try {
                // Only the domain is taken from the positional args; Odoo's search_read also
                // accepts fields, offset, limit and order positionally after the domain, and here
                // those are ignored. The context in kwargs is ignored too, so an active_test of
                // false there does not bring back archived records as it would in Odoo.
                List<?> domain = args.isEmpty() ? Collections.emptyList() : (List<?>) args.get(0);
                return store.read(model, store.sortPage(model, store.select(model, domain), (String) kwargs.get("order"),
                        num(kwargs.get("offset")), num(kwargs.get("limit"))), (List<?>) kwargs.get("fields"), false);
            } catch (RuntimeException e) {
                throw new Fault(2, message(e));
            }
        }
        if (!CUSTOM.containsKey(name)) {
            throw new Fault(2, "El modelo " + model + " no tiene el método " + name);
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        try {
            if (!CUSTOM.get(name).equals(model)) {
                throw new IllegalArgumentException("El modelo " + model + " no tiene el método " + name);
            }
            answer.put("data", custom(name, args));
        } catch (RuntimeException e) {
            answer.put("error", message(e));
        }
        return answer;
    }

    // ---- the maker's methods; arguments positional, in the order the app fills them ----

    private List<Object> custom(String method, List<Object> a) {
        switch (method) {
            case "search_partners": // (domain, fields, offset, limit, order)
                return store.read(PARTNER, store.sortPage(PARTNER, store.select(PARTNER, list(a, 0)),
                        str(a, 4), num(arg(a, 2)), num(arg(a, 3))), list(a, 1), true);
            case "search_partners_by_filters": { // (fields, filters, limit, offset, order, direction)
                Map<?, ?> filters = (Map<?, ?>) arg(a, 1);
                List<Map<String, Object>> found = new ArrayList<>();
                for (Map<String, Object> partner : store.select(PARTNER, Collections.emptyList())) {
                    if (partnerMatches(partner, filters)) {
                        found.add(partner);
                    }
                }
                return store.read(PARTNER, store.sortPage(PARTNER, found, str(a, 4) + " " + str(a, 5),
                        num(arg(a, 3)), num(arg(a, 2))), list(a, 0), true);
            }
            case "search_partners_inside_rectangular_bound": { // (ne_lat, ne_lng, sw_lat, sw_lng, fields, limit, offset, order)
                List<Map<String, Object>> found = new ArrayList<>();
                for (Map<String, Object> partner : store.select(PARTNER, Collections.emptyList())) {
                    if (inside(partner, dbl(arg(a, 0)), dbl(arg(a, 1)), dbl(arg(a, 2)), dbl(arg(a, 3)))) {
                        found.add(partner);
                    }
                }
                return store.read(PARTNER, store.sortPage(PARTNER, found, str(a, 7), num(arg(a, 6)), num(arg(a, 5))),
                        list(a, 4), true);
            }
            case "locate_partners_inside_area": { // (latitude, longitude, radius_km), nearest first
                final double lat = dbl(arg(a, 0));
                final double lng = dbl(arg(a, 1));
                List<Map<String, Object>> found = new ArrayList<>();
                for (Map<String, Object> partner : store.select(PARTNER, Collections.emptyList())) {
                    if (hasCoordinates(partner) && distanceKm(partner, lat, lng) <= dbl(arg(a, 2))) {
                        found.add(partner);
                    }
                }
                found.sort(Comparator.comparingDouble(partner -> distanceKm(partner, lat, lng)));
                return store.read(PARTNER, found, LOCATE_FIELDS, true);
            }
            case "search_opportunities": // (domain, fields, offset, limit, order, uid)
                return store.read(LEAD, store.sortPage(LEAD, store.select(LEAD, list(a, 0)),
                        str(a, 4), num(arg(a, 2)), num(arg(a, 3))), list(a, 1), true);
            case "search_opportunities_by_filters": { // (filters, fields, uid, offset, limit, order, direction)
                Map<?, ?> filters = (Map<?, ?>) arg(a, 0);
                List<Map<String, Object>> found = new ArrayList<>();
                for (Map<String, Object> lead : store.select(LEAD, Collections.emptyList())) {
                    if (leadMatches(lead, filters)) {
                        found.add(lead);
                    }
                }
                return store.read(LEAD, store.sortPage(LEAD, found, str(a, 5) + " " + str(a, 6),
                        num(arg(a, 3)), num(arg(a, 4))), list(a, 1), true);
            }
            default:
                throw new IllegalArgumentException("Método desconocido: " + method);
        }
    }

    private boolean partnerMatches(Map<String, Object> partner, Map<?, ?> filters) {
        for (Map.Entry<?, ?> filter : filters.entrySet()) {
            Object v = filter.getValue();
            boolean ok;
            switch ((String) filter.getKey()) {
                case "partner_name":
                    ok = contains(partner.get("name"), v);
                    break;
                case "partner_industry_name":
                    ok = contains(store.nameOf("res.partner.industry", partner.get("industry_id")), v);
                    break;
                case "partner_phone":
                    ok = contains(partner.get("phone"), v);
                    break;
                case "distance":
                    ok = hasCoordinates(partner) && distanceKm(partner, dbl(filters.get("user_latitude")),
                            dbl(filters.get("user_longitude"))) <= dbl(v);
                    break;
                case "user_latitude":
                case "user_longitude":
                    ok = true;
                    break;
                case "is_company":
                case "is_customer":
                    ok = v.equals(partner.get(filter.getKey()));
                    break;
                case "with_open_opportunities":
                    ok = !Boolean.TRUE.equals(v) || store.opportunityCount((Integer) partner.get("id")) > 0;
                    break;
                case "bounds_area": {
                    Map<?, ?> b = (Map<?, ?>) v;
                    ok = inside(partner, dbl(b.get("northeast_latitude")), dbl(b.get("northeast_longitude")),
                            dbl(b.get("southwest_latitude")), dbl(b.get("southwest_longitude")));
                    break;
                }
                default:
                    throw new IllegalArgumentException("Filtro desconocido: " + filter.getKey());
            }
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    private boolean leadMatches(Map<String, Object> lead, Map<?, ?> filters) {
        for (Map.Entry<?, ?> filter : filters.entrySet()) {
            Object v = filter.getValue();
            Object deadline = lead.get("date_deadline");
            Map<String, Object> partner = store.get(PARTNER, lead.get("partner_id"));
            boolean ok;
            switch ((String) filter.getKey()) {
                case "name":
                    ok = contains(lead.get("name"), v);
                    break;
                case "partner_name":
                    ok = contains(lead.get("partner_name"), v) || contains(store.nameOf(PARTNER, lead.get("partner_id")), v);
                    break;
                case "partner_industry_name":
                    ok = contains(store.nameOf("res.partner.industry", lead.get("industry_id")), v)
                            || (partner != null && contains(store.nameOf("res.partner.industry", partner.get("industry_id")), v));
                    break;
                case "phone":
                    ok = contains(lead.get("phone"), v);
                    break;
                case "tags_names": {
                    ok = false;
                    for (Object tag : lead.containsKey("tag_ids") ? (List<?>) lead.get("tag_ids") : Collections.emptyList()) {
                        for (Object wanted : (List<?>) v) {
                            ok = ok || Store.lower(store.nameOf("crm.lead.tag", tag)).equals(Store.lower(wanted));
                        }
                    }
                    break;
                }
                case "min_planned_revenue":
                    ok = dbl(lead.get("planned_revenue")) >= dbl(v);
                    break;
                case "max_planned_revenue":
                    ok = dbl(lead.get("planned_revenue")) <= dbl(v);
                    break;
                case "init_date_deadline":
                    ok = deadline != null && ((String) deadline).compareTo((String) v) >= 0;
                    break;
                case "end_date_deadline":
                    ok = deadline != null && ((String) deadline).compareTo((String) v) <= 0;
                    break;
                case "priority":
                case "stage_id":
                case "user_id":
                    ok = lead.get(filter.getKey()) != null && dbl(lead.get(filter.getKey())) == dbl(v);
                    break;
                case "type":
                    ok = v.equals(lead.get("type"));
                    break;
                default:
                    throw new IllegalArgumentException("Filtro desconocido: " + filter.getKey());
            }
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    // ---- helpers ----

    /** Case-insensitive "contains"; an empty value contains nothing. */
    private static boolean contains(Object text, Object part) {
        return text != null && Store.lower(text).contains(Store.lower(part));
    }

    /** Partners without coordinates have none stored (Odoo shows them as 0.0, 0.0). */
    private static boolean hasCoordinates(Map<String, Object> partner) {
        return dbl(partner.get("partner_latitude")) != 0.0 || dbl(partner.get("partner_longitude")) != 0.0;
    }

    private static boolean inside(Map<String, Object> partner, double neLat, double neLng, double swLat, double swLng) {
        if (!hasCoordinates(partner)) {
            return false;
        }
        double lat = dbl(partner.get("partner_latitude"));
        double lng = dbl(partner.get("partner_longitude"));
        boolean lngInside = swLng <= neLng ? swLng <= lng && lng <= neLng : lng >= swLng || lng <= neLng;
        return swLat <= lat && lat <= neLat && lngInside;
    }

    /** Great-circle (haversine) distance from the partner to a point. */
    private static double distanceKm(Map<String, Object> partner, double lat, double lng) {
        double lat1 = Math.toRadians(dbl(partner.get("partner_latitude")));
        double lat2 = Math.toRadians(lat);
        double dLat = lat2 - lat1;
        double dLng = Math.toRadians(lng - dbl(partner.get("partner_longitude")));
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * EARTH_RADIUS_KM * Math.asin(Math.sqrt(h));
    }

    private static Object arg(List<Object> args, int i) {
        return i < args.size() ? args.get(i) : null;
    }

    private static List<?> list(List<Object> args, int i) {
        Object v = arg(args, i);
        return v == null ? Collections.emptyList() : (List<?>) v;
    }

    private static String str(List<Object> args, int i) {
        Object v = arg(args, i);
        return v == null ? "" : (String) v;
    }

    /** Offsets and limits; missing means 0 (for a limit: all). */
    private static int num(Object v) {
        return v == null ? 0 : ((Number) v).intValue();
    }

    private static double dbl(Object v) {
        return v == null ? 0.0 : ((Number) v).doubleValue();
    }
}

// Stand-in for an Odoo server (written from the app's callers, for tests and local runs):
// the records it serves, loaded from its JSON data file and kept in memory, with the fields the
// app reads, Odoo-style domains, ordering, paging and the two answer forms.
package odoostandin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class Store {

    /** model → field → type ("char", "int", "float", "bool", "date", "datetime", "m2o model", "m2m model"). */
    private static final Map<String, Map<String, String>> SCHEMA = new LinkedHashMap<>();
    /** Fields computed from other records, never stored in the data file. */
    private static final Set<String> COMPUTED = new HashSet<>(Arrays.asList(
            "res.partner.company_type", "res.partner.opportunity_count", "mail.message.author_avatar"));

    static {
        model("res.partner", "name char", "comercial char", "street char", "zip char", "city char",
                "state_id m2o res.country.state", "phone char", "email char", "website char",
                "industry_id m2o res.partner.industry", "is_customer bool", "is_company bool",
                "company_type char", "partner_latitude float", "partner_longitude float",
                "parent_id m2o res.partner", "active bool", "create_date datetime", "opportunity_count int");
        model("res.partner.industry", "name char");
        model("crm.stage", "name char", "sequence int");
        model("crm.lead.tag", "name char");
        model("res.country.state", "name char");
        model("mail.message.subtype", "name char");
        model("res.users", "name char");
        model("crm.lead", "name char", "type char", "partner_id m2o res.partner", "partner_name char",
                "user_id m2o res.users", "planned_revenue float", "probability float", "approved bool",
                "stage_id m2o crm.stage", "priority int", "date_deadline date", "street char", "city char",
                "state_id m2o res.country.state", "zip char", "phone char", "email_from char", "website char",
                "industry_id m2o res.partner.industry", "tag_ids m2m crm.lead.tag", "active bool",
                "opportunity_activities_count int", "meeting_count int", "sale_number int");
        model("mail.message", "model char", "res_id int", "body char", "date datetime",
                "author_id m2o res.partner", "author_avatar char", "subtype_id m2o mail.message.subtype",
                "message_type char");
    }

    private static void model(String name, String... fields) {
        Map<String, String> map = new LinkedHashMap<>();
        for (String f : fields) {
            int space = f.indexOf(' ');
            map.put(f.substring(0, space), f.substring(space + 1));
        }
        SCHEMA.put(name, map);
    }

    private final String database;
    private final Map<String, Map<Integer, Map<String, Object>>> records = new LinkedHashMap<>();

    private Store(String database) {
        this.database = database;
        for (String model : SCHEMA.keySet()) {
            records.put(model, new LinkedHashMap<Integer, Map<String, Object>>());
        }
    }

    /**
     * The data file is {"database": name, model: [record, ...], ...}; many2one values are ids,
     * many2many values lists of ids. Besides the readable fields, res.users records carry login and
     * password, res.partner records may carry image (base64).
     */
    static Store load(Path file) throws IOException {
        JsonObject root;
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            root = new JsonParser().parse(reader).getAsJsonObject();
        }
        Store store = new Store(root.get("database").getAsString());
        for (Map.Entry<String, JsonElement> entry : root.entrySet()) {
            String model = entry.getKey();
            if (model.equals("database")) {
                continue;
            }
            Map<String, String> fields = SCHEMA.get(model);
            if (fields == null) {
                throw new IOException("Modelo desconocido en " + file + ": " + model);
            }
            for (JsonElement element : entry.getValue().getAsJsonArray()) {
                Map<String, Object> rec = new LinkedHashMap<>();
                for (Map.Entry<String, JsonElement> f : element.getAsJsonObject().entrySet()) {
                    if (COMPUTED.contains(model + "." + f.getKey())) {
                        throw new IOException("Campo calculado guardado en " + file + ": " + model + "." + f.getKey());
                    }
                    if (!f.getValue().isJsonNull()) {
                        rec.put(f.getKey(), convert(f.getKey().equals("id") ? "int" : fields.get(f.getKey()), f.getValue()));
                    }
                }
                for (Map.Entry<String, String> f : fields.entrySet()) {
                    if (f.getValue().equals("bool") && !rec.containsKey(f.getKey())) {
                        rec.put(f.getKey(), f.getKey().equals("active"));
                    }
                }
                store.records.get(model).put((Integer) rec.get("id"), rec);
            }
        }
        return store;
    }

    private static Object convert(String type, JsonElement v) {
        String kind = type == null ? "char" : type.split(" ")[0];
        switch (kind) {
            case "int":
            case "m2o":
                return v.getAsInt();
            case "float":
                return v.getAsDouble();
            case "bool":
                return v.getAsBoolean();
            case "m2m": {
                List<Integer> ids = new ArrayList<>();
                for (JsonElement id : v.getAsJsonArray()) {
                    ids.add(id.getAsInt());
                }
                return ids;
            }
            default:
                return v.getAsString();
        }
    }

    // ---- users ----

    Integer authenticate(String db, String login, String password) {
        if (!database.equals(db)) {
            return null;
        }
        for (Map<String, Object> user : records.get("res.users").values()) {
            if (login.equals(user.get("login")) && password.equals(user.get("password"))) {
                return (Integer) user.get("id");
            }
        }
        return null;
    }

    boolean isSession(Object db, Object uid, Object password) {
        Map<String, Object> user = records.get("res.users").get(uid);
        return database.equals(db) && user != null && user.get("password") != null
                && user.get("password").equals(password);
    }

    /** "database login password" of each user who can log in. */
    List<String> logins() {
        List<String> list = new ArrayList<>();
        for (Map<String, Object> user : records.get("res.users").values()) {
            if (user.get("password") != null) {
                list.add("database " + database + ", login " + user.get("login") + ", password " + user.get("password"));
            }
        }
        return list;
    }

    // ---- fields ----

    private Map<String, String> fields(String model) {
        Map<String, String> fields = SCHEMA.get(model);
        if (fields == null) {
            throw new IllegalArgumentException("Modelo desconocido: " + model);
        }
        return fields;
    }

    private String type(String model, String field) {
        if (field.equals("id")) {
            return "int";
        }
        String type = fields(model).get(field);
        if (type == null) {
            throw new IllegalArgumentException("Campo desconocido en " + model + ": " + field);
        }
        return type;
    }

    /** A field's value as kept in memory (null when empty), computed fields included. */
    Object raw(String model, Map<String, Object> rec, String field) {
        switch (model + "." + field) {
            case "res.partner.company_type":
                return Boolean.TRUE.equals(rec.get("is_company")) ? "company" : "person";
            case "res.partner.opportunity_count":
                return opportunityCount((Integer) rec.get("id"));
            case "mail.message.author_avatar": {
                Map<String, Object> author = records.get("res.partner").get(rec.get("author_id"));
                return author == null ? null : author.get("image");
            }
            default:
                return rec.get(field);
        }
    }

    /** Active opportunities of the partner and of the contacts under it. */
    int opportunityCount(int partnerId) {
        Set<Integer> partners = childOf("res.partner", partnerId);
        int count = 0;
        for (Map<String, Object> lead : records.get("crm.lead").values()) {
            if ("opportunity".equals(lead.get("type")) && Boolean.TRUE.equals(lead.get("active"))
                    && partners.contains(lead.get("partner_id"))) {
                count++;
            }
        }
        return count;
    }

    String nameOf(String model, Object id) {
        Map<String, Object> rec = records.get(model).get(id);
        return rec == null ? null : (String) rec.get("name");
    }

    Map<String, Object> get(String model, Object id) {
        fields(model);
        return records.get(model).get(id);
    }

    /** The ids given (an id or a list of ids) and every record under them through parent_id. */
    private Set<Integer> childOf(String model, Object value) {
        Set<Integer> ids = new HashSet<>();
        for (Object id : value instanceof List ? (List<?>) value : Collections.singletonList(value)) {
            ids.add(((Number) id).intValue());
        }
        boolean grew = fields(model).containsKey("parent_id");
        while (grew) {
            grew = false;
            for (Map<String, Object> rec : records.get(model).values()) {
                if (ids.contains(rec.get("parent_id")) && ids.add((Integer) rec.get("id"))) {
                    grew = true;
                }
            }
        }
        return ids;
    }

    // ---- search ----

    /**
     * Records matching every [field, operator, value] term. Archived records (active false) are left
     * out unless the domain names the active field, as Odoo does.
     */
    List<Map<String, Object>> select(String model, List<?> domain) {
        boolean activeTest = fields(model).containsKey("active");
        // Every term must be a [field, operator, value] list, and all terms must hold; Odoo also
        // accepts the prefix operators '&', '|' and '!' and dotted field paths through relations,
        // which here fail with a cast error or an unknown field.
        for (Object term : domain) {
            String field = (String) ((List<?>) term).get(0);
            type(model, field);
            if (field.equals("active")) {
                activeTest = false;
            }
        }
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> rec : records.get(model).values()) {
            boolean ok = !activeTest || Boolean.TRUE.equals(rec.get("active"));
            for (Object term : domain) {
                ok = ok && matches(model, rec, (List<?>) term);
            }
            if (ok) {
                found.add(rec);
            }
        }
        return found;
    }

    private boolean matches(String model, Map<String, Object> rec, List<?> term) {
        String field = (String) term.get(0);
        String op = (String) term.get(1);
        Object value = term.get(2);
        String type = type(model, field);
        Object v = raw(model, rec, field);
        // Only these five operators are served; Odoo also has in, not in, <, <=, >, >=, =like and
        // =ilike, which here raise the unsupported-operator error.
        switch (op) {
            case "=":
                return same(v, value);
            case "!=":
                return !same(v, value);
            case "like":
                return v != null && text(type, v).contains(String.valueOf(value));
            case "ilike":
                return v != null && lower(text(type, v)).contains(lower(value));
            case "child_of":
                return v != null && childOf(type.startsWith("m2o ") ? type.substring(4) : model, value).contains(v);
            default:
                throw new IllegalArgumentException("Operador no soportado: " + op);
        }
    }

    private static boolean same(Object v, Object value) {
        if (Boolean.FALSE.equals(value) && !(v instanceof Boolean)) {
            return empty(v);
        }
        if (v instanceof Number && value instanceof Number) {
            return ((Number) v).doubleValue() == ((Number) value).doubleValue();
        }
        if (v == null) {
            return "".equals(value);
        }
        return v.equals(value);
    }

    private String text(String type, Object v) {
        return type.startsWith("m2o ") ? String.valueOf(nameOf(type.substring(4), v)) : String.valueOf(v);
    }

    static String lower(Object s) {
        return String.valueOf(s).toLowerCase(Locale.ROOT);
    }

    private static boolean empty(Object v) {
        return v == null || "".equals(v) || (v instanceof List && ((List<?>) v).isEmpty());
    }

    /**
     * Sorts by an order such as "comercial asc" or "date desc, id" (empty values last, then id)
     * and returns the page at offset; limit 0 means all.
     */
    List<Map<String, Object>> sortPage(final String model, List<Map<String, Object>> recs, String order,
                                       int offset, int limit) {
        final Collator collator = Collator.getInstance(new Locale("es", "ES"));
        Comparator<Map<String, Object>> cmp = (a, b) -> 0;
        // With no order given, records come out by id alone; Odoo instead falls back on the
        // model's own default order.
        for (String part : order == null ? new String[0] : order.split(",")) {
            String[] words = part.trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            final String field = words[0];
            final String type = type(model, field);
            final boolean desc = words.length > 1 && words[1].equalsIgnoreCase("desc");
            cmp = cmp.thenComparing((a, b) -> {
                Object x = sortKey(model, type, a, field);
                Object y = sortKey(model, type, b, field);
                if (x == null || y == null) {
                    return x == null ? (y == null ? 0 : 1) : -1;
                }
                @SuppressWarnings("unchecked")
                int c = x instanceof String ? collator.compare(x, y) : ((Comparable<Object>) x).compareTo(y);
                return desc ? -c : c;
            });
        }
        List<Map<String, Object>> sorted = new ArrayList<>(recs);
        sorted.sort(cmp.thenComparing(r -> (Integer) r.get("id")));
        int from = Math.min(offset, sorted.size());
        int to = limit > 0 ? Math.min(sorted.size(), from + limit) : sorted.size();
        return sorted.subList(from, to);
    }

    private Object sortKey(String model, String type, Map<String, Object> rec, String field) {
        Object v = raw(model, rec, field);
        if (empty(v)) {
            return null;
        }
        if (type.startsWith("m2o ")) {
            return nameOf(type.substring(4), v);
        }
        return v instanceof Number ? (Object) ((Number) v).doubleValue() : v;
    }

    // ---- answers ----

    /**
     * Records with id plus the fields asked for (all when none). Plain form (search_read):
     * many2one [id, name] or False, many2many list of ids. Custom form (the maker's methods):
     * many2one {"id", "name"} or "", many2many list of {"id", "name"}. Elsewhere empty text and
     * dates are False, empty numbers 0.
     */
    List<Object> read(String model, List<Map<String, Object>> recs, List<?> fieldList, boolean custom) {
        List<String> fields = new ArrayList<>();
        for (Object f : fieldList == null || fieldList.isEmpty() ? fields(model).keySet() : fieldList) {
            type(model, (String) f);
            fields.add((String) f);
        }
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> rec : recs) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("id", rec.get("id"));
            for (String f : fields) {
                row.put(f, answer(type(model, f), raw(model, rec, f), custom));
            }
            out.add(row);
        }
        return out;
    }

    private Object answer(String type, Object v, boolean custom) {
        String[] t = type.split(" ");
        switch (t[0]) {
            case "int":
                return v == null ? 0 : v;
            case "float":
                return v == null ? 0.0 : ((Number) v).doubleValue();
            case "bool":
                return Boolean.TRUE.equals(v);
            case "m2o":
                if (v == null) {
                    return custom ? "" : Boolean.FALSE;
                }
                // The plain many2one pair holds the record's name field; Odoo gives its display
                // name, which for a res.partner contact under a company also carries the company's
                // name.
                return custom ? idName(t[1], v) : Arrays.asList(v, nameOf(t[1], v));
            case "m2m": {
                List<Object> list = new ArrayList<>();
                for (Object id : v == null ? Collections.emptyList() : (List<?>) v) {
                    list.add(custom ? idName(t[1], id) : id);
                }
                return list;
            }
            default:
                return empty(v) ? Boolean.FALSE : v;
        }
    }

    private Map<String, Object> idName(String model, Object id) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("id", id);
        map.put("name", nameOf(model, id));
        return map;
    }
}

// Stand-in for an Odoo server (written from the app's callers, for tests and local runs):
// the small XML-RPC codec it speaks, built on the JDK's XML parser.
package odoostandin;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Reads a methodCall into Java values (int → Integer, double → Double, boolean → Boolean,
 * string → String, array → List, struct → Map) and writes answers and faults.
 */
final class XmlRpc {

    static final class Call {
        final String method;
        final List<Object> params = new ArrayList<>();

        Call(String method) {
            this.method = method;
        }
    }

    private XmlRpc() {
    }

    static Call parseCall(InputStream in) throws IOException {
        Element root;
        try {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        } catch (ParserConfigurationException | SAXException e) {
            throw new IOException("XML-RPC inválido: " + e.getMessage(), e);
        }
        Call call = new Call(child(root, "methodName").getTextContent().trim());
        Element params = child(root, "params");
        if (params != null) {
            for (Element param : children(params)) {
                call.params.add(value(child(param, "value")));
            }
        }
        return call;
    }

    private static Object value(Element value) {
        List<Element> typed = children(value);
        if (typed.isEmpty()) {
            return value.getTextContent();
        }
        Element e = typed.get(0);
        String text = e.getTextContent();
        switch (e.getTagName()) {
            case "int":
            case "i4":
                return Integer.valueOf(text.trim());
            case "double":
                return Double.valueOf(text.trim());
            case "boolean":
                // Boolean text other than 1, including malformed text, reads as false in this
                // stub, whereas Python's xmlrpc unmarshaller, which Odoo's endpoint relies on,
                // rejects anything but 0 and 1.
                return "1".equals(text.trim());
            case "string":
                return text;
            case "nil":
                return null;
            case "array": {
                List<Object> list = new ArrayList<>();
                for (Element v : children(child(e, "data"))) {
                    list.add(value(v));
                }
                return list;
            }
            case "struct": {
                Map<String, Object> map = new LinkedHashMap<>();
                for (Element member : children(e)) {
                    map.put(child(member, "name").getTextContent(), value(child(member, "value")));
                }
                return map;
            }
            // Tags such as i8, base64 or dateTime.iso8601 throw here, although Python's xmlrpc
            // unmarshaller decodes them.
            default:
                throw new IllegalArgumentException("Tipo XML-RPC no soportado: " + e.getTagName());
        }
    }

    private static List<Element> children(Element parent) {
        List<Element> list = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                list.add((Element) n);
            }
        }
        return list;
    }

    private static Element child(Element parent, String tag) {
        for (Element e : children(parent)) {
            if (e.getTagName().equals(tag)) {
                return e;
            }
        }
        return null;
    }

    static String response(Object result) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<methodResponse><params><param>");
        write(result, sb);
        return sb.append("</param></params></methodResponse>").toString();
    }

    static String fault(int code, String message) {
        Map<String, Object> fault = new LinkedHashMap<>();
        fault.put("faultCode", code);
        fault.put("faultString", message);
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<methodResponse><fault>");
        write(fault, sb);
        return sb.append("</fault></methodResponse>").toString();
    }

    /** null is written as False, as Odoo does. */
    private static void write(Object v, StringBuilder sb) {
        sb.append("<value>");
        if (v == null || v instanceof Boolean) {
            sb.append("<boolean>").append(Boolean.TRUE.equals(v) ? 1 : 0).append("</boolean>");
        } else if (v instanceof Integer) {
            sb.append("<int>").append(v).append("</int>");
        } else if (v instanceof Double) {
            // Doubles are written in plain decimal form with no exponent, and NaN or infinity
            // throws NumberFormatException, whereas Python's marshaller writes repr text such as
            // 1e-05 or nan.
            sb.append("<double>").append(BigDecimal.valueOf((Double) v).toPlainString()).append("</double>");
        } else if (v instanceof String) {
            sb.append("<string>").append(escape((String) v)).append("</string>");
        } else if (v instanceof Map) {
            sb.append("<struct>");
            for (Map.Entry<?, ?> m : ((Map<?, ?>) v).entrySet()) {
                sb.append("<member><name>").append(escape(String.valueOf(m.getKey()))).append("</name>");
                write(m.getValue(), sb);
                sb.append("</member>");
            }
            sb.append("</struct>");
        } else if (v instanceof List) {
            sb.append("<array><data>");
            for (Object o : (List<?>) v) {
                write(o, sb);
            }
            sb.append("</data></array>");
        } else {
            throw new IllegalArgumentException("No se puede enviar por XML-RPC: " + v.getClass());
        }
        sb.append("</value>");
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}

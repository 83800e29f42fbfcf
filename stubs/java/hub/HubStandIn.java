/*
 * STAND-IN: a small HTTP server written for this project that stands in for the eLocker item hub.
 * It is not the real hub. It answers what the app sends (a plist inside
 * <Message><GenericDictionary>) from stubs/hub-data.xml and serves the item files in stubs/files/.
 *
 * Start it alone with:  java stubs/java/hub/HubStandIn.java [port] [stubs folder]
 * The app keeps its hub address; point the app JVM's http.proxyHost/http.proxyPort at this server.
 */
package hub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

public class HubStandIn {

    /** Request keys that select pinned items; an item's pins must match every one sent. */
    private static final String[] SELECTORS = {"topicId", "locationId", "mapId", "uuid", "areaMajorId", "areaMinorId"};

    private final Path folder;
    private final Map<String, Element> data;
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    /** Registered users by login name. */
    public final Map<String, Map<String, String>> users = new ConcurrentHashMap<>();
    /** The query of every request to the hub's endpoints, in order. */
    public final List<String> queries = new CopyOnWriteArrayList<>();
    private HttpServer server;

    public HubStandIn(Path folder) throws Exception {
        this.folder = folder;
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(folder.resolve("hub-data.xml").toFile());
        data = dict(firstChild(doc.getDocumentElement()));
    }

    /** Starts listening on the loopback address; port 0 picks a free one. Returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            URI uri = exchange.getRequestURI();
            String path = uri.getPath();
            String query = uri.getQuery() == null ? "" : uri.getQuery();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);

            if (path.startsWith("/files/")) {
                serveFile(exchange, path.substring("/files/".length()));
            } else if (path.endsWith("/wa/instanceKey")) {
                send(exchange, 200, text(data.get("instanceKey")), null);
            } else if (!path.matches(".*/" + text(data.get("instanceKey")) + "/hub/?")) {
                send(exchange, 404, "", null);
            } else {
                queries.add(query);
                answer(exchange, param(query, "ep"), body.isEmpty() ? Map.of() : request(body));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "", null);
        }
    }

    private void answer(HttpExchange exchange, String endpoint, Map<String, String> request) throws Exception {
        if ("login".equals(endpoint)) {
            Map<String, Element> login = dict(data.get("login"));
            if (text(login.get("username")).equals(request.get("username"))
                    && text(login.get("password")).equals(request.get("password"))) {
                String session = UUID.randomUUID().toString();
                sessions.add(session);
                send(exchange, 200, reply("<key>status</key><string>ok</string>"), "session=" + session + "; Path=/");
            } else {
                send(exchange, 401, "", null);
            }
        } else if ("elocker".equals(endpoint) && request.containsKey("elocker_version")) {
            send(exchange, 200, reply(xml(data.get("elocker_version")).replaceAll("^<dict>|</dict>$", "")), null);
        } else if (!hasSession(exchange)) {
            send(exchange, 401, "", null);
        } else if ("elocker".equals(endpoint) && "pinboard_locations".equals(request.get("request_code"))) {
            send(exchange, 200, reply("<key>objects</key>" + xml(data.get("site_beacons"))), null);
        } else if ("elocker".equals(endpoint) && "pinned".equals(request.get("request_code"))) {
            send(exchange, 200, reply("<key>objects</key><array>" + pinned(request) + "</array>"), null);
        } else if ("public_setting".equals(endpoint) && "pinboard/location/proximity_definition".equals(request.get("key"))) {
            send(exchange, 200, reply("<key>value</key><dict><key>proximity_definition</key>"
                    + xml(data.get("proximity_definition")) + "</dict>"), null);
        } else if ("user".equals(endpoint) && "nur".equals(request.get("request_code"))) {
            Map<String, String> user = new LinkedHashMap<>(request);
            user.remove("request_code");
            users.put(user.get("loginName"), user);
            StringBuilder userDict = new StringBuilder("<dict>");
            for (Map.Entry<String, String> entry : user.entrySet()) {
                if ("password".equals(entry.getKey())) continue;
                userDict.append("<key>").append(escape(entry.getKey())).append("</key><string>")
                        .append(escape(entry.getValue())).append("</string>");
            }
            send(exchange, 200, reply("<key>objects</key><array>" + userDict + "</dict></array>"), null);
        } else {
            send(exchange, 404, "", null);
        }
    }

    /** The items whose pins match every selector the request sends, and its trail where an item names trails. */
    private String pinned(Map<String, String> request) throws Exception {
        StringBuilder objects = new StringBuilder();
        for (Node node = firstChild(data.get("items")); node != null; node = node.getNextSibling()) {
            if (!(node instanceof Element)) continue;
            Map<String, Element> item = dict((Element) node);
            boolean selected = false;
            for (Node pin = firstChild(item.get("pins")); pin != null && !selected; pin = pin.getNextSibling()) {
                if (pin instanceof Element) selected = matches(dict((Element) pin), request);
            }
            if (selected && request.containsKey("sel_trail") && item.containsKey("trails")) {
                selected = false;
                for (Node trail = firstChild(item.get("trails")); trail != null; trail = trail.getNextSibling()) {
                    if (trail instanceof Element && text((Element) trail).equals(request.get("sel_trail"))) selected = true;
                }
            }
            if (selected) {
                Element copy = (Element) node.cloneNode(true);
                removeKey(copy, "pins");
                removeKey(copy, "trails");
                objects.append(xml(copy));
            }
        }
        return objects.toString();
    }

    private static boolean matches(Map<String, Element> pin, Map<String, String> request) {
        boolean any = false;
        for (String selector : SELECTORS) {
            if (request.containsKey(selector)) {
                if (!pin.containsKey(selector) || !text(pin.get(selector)).equalsIgnoreCase(request.get(selector).trim())) {
                    return false;
                }
                any = true;
            }
        }
        return any;
    }

    private boolean hasSession(HttpExchange exchange) {
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String cookie : header.split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals("session") && sessions.contains(pair[1].replace("\"", ""))) {
                    return true;
                }
            }
        }
        return false;
    }

    private void serveFile(HttpExchange exchange, String name) throws IOException {
        Path file = folder.resolve("files").resolve(name).normalize();
        if (!file.startsWith(folder.resolve("files")) || !Files.isRegularFile(file)) {
            send(exchange, 404, "", null);
            return;
        }
        byte[] content = Files.readAllBytes(file);
        String type = Files.probeContentType(file);
        exchange.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
        exchange.sendResponseHeaders(200, content.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(content);
        }
    }

    /** Replies carry a literal <plist> inside the message wrapper. */
    private static String reply(String dictContent) {
        return "<Message><GenericDictionary><plist><dict>" + dictContent + "</dict></plist></GenericDictionary></Message>";
    }

    private static void send(HttpExchange exchange, int status, String body, String cookie) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        if (cookie != null) exchange.getResponseHeaders().add("Set-Cookie", cookie);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The scalar values of the request's dictionary by key. */
    private static Map<String, String> request(String body) throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
        Map<String, String> values = new LinkedHashMap<>();
        Node dict = doc.getElementsByTagName("dict").item(0);
        for (Map.Entry<String, Element> entry : dict((Element) dict).entrySet()) {
            values.put(entry.getKey(), text(entry.getValue()));
        }
        return values;
    }

    /** A plist <dict> element's values by key. */
    private static Map<String, Element> dict(Element dict) {
        Map<String, Element> values = new LinkedHashMap<>();
        String key = null;
        for (Node node = dict.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (!(node instanceof Element)) continue;
            if (node.getNodeName().equals("key")) {
                key = node.getTextContent();
            } else {
                values.put(key, (Element) node);
            }
        }
        return values;
    }

    private static void removeKey(Element dict, String key) {
        List<Node> remove = new ArrayList<>();
        for (Node node = dict.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && node.getNodeName().equals("key") && node.getTextContent().equals(key)) {
                remove.add(node);
                Node value = node.getNextSibling();
                while (!(value instanceof Element)) value = value.getNextSibling();
                remove.add(value);
            }
        }
        for (Node node : remove) dict.removeChild(node);
    }

    private static Element firstChild(Element element) {
        if (element == null) return null;
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) return (Element) node;
        }
        return null;
    }

    private static String text(Element element) {
        return element.getTextContent().trim();
    }

    private static String xml(Node node) throws Exception {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter out = new StringWriter();
        transformer.transform(new DOMSource(node), new StreamResult(out));
        return out.toString().replaceAll(">\\s+<", "><");
    }

    private static String escape(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String param(String query, String name) {
        for (String pair : query.split("&")) {
            if (pair.startsWith(name + "=")) return pair.substring(name.length() + 1);
        }
        return "";
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path folder = Paths.get(args.length > 1 ? args[1] : "stubs");
        int bound = new HubStandIn(folder).start(port);
        System.out.println("Hub stand-in listening on 127.0.0.1:" + bound);
    }
}

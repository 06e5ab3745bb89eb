/*
 * Backend replacement: stands in for the app's servers, which can't be had here (self-update,
 * content list and blob download, customer activity, sign-in, DSC profile). JDK only
 * (com.sun.net.httpserver); it answers from the plain files of its data folder and keeps
 * the customer activities it is sent in memory.
 *
 * Start: java stubs/server/backend/BackendServer.java [port, default 8080] [data folder, default stubs/server/data]
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class BackendServer {

    /** The customer activities received, as sent. */
    public final List<String> activities = Collections.synchronizedList(new ArrayList<>());
    private final File data;
    private final HttpServer server;

    private interface Handler {
        void handle(HttpExchange exchange) throws IOException;
    }

    public BackendServer(int port, File data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        route("/selfupdate", this::selfUpdate);
        route("/api/GetContent", this::contentList);
        route("/api/SaveCustomerActivities", this::customerActivity);
        route("/login", this::login);
        route("/dscprofile", this::dscProfile);
        route("/blob/", this::blob);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File data = new File(args.length > 1 ? args[1] : "stubs/server/data");
        BackendServer server = new BackendServer(port, data);
        System.out.println("Backend replacement on http://localhost:" + server.port() + "/ with data from " + data);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void route(String path, Handler handler) {
        server.createContext(path, exchange -> {
            try {
                handler.handle(exchange);
            } catch (RuntimeException e) {
                send(exchange, 400, json(Map.of("Message", String.valueOf(e.getMessage()))));
            } finally {
                exchange.close();
            }
        });
    }

    /** {PACKAGE_NAME, AppType}: the releases of that package, newest first; an unknown package: 404. */
    private void selfUpdate(HttpExchange exchange) throws IOException {
        Object name = body(exchange).get("PACKAGE_NAME");
        List<Map<String, Object>> releases = new ArrayList<>();
        for (Map<String, Object> release : list("releases.json")) {
            if (release.get("PACKAGE_NAME").equals(name)) {
                releases.add(release);
            }
        }
        if (releases.isEmpty()) {
            send(exchange, 404, json(Map.of("Message", "No release of " + name)));
            return;
        }
        releases.sort(Comparator.comparingDouble(r -> -((Number) r.get("VERSION_CODE")).doubleValue()));
        send(exchange, 200, json(Map.of("ResultObject", releases)));
    }

    /** {InterventionId, LastUpdatedDate}: the content folders of that InterventionId changed after that date. */
    private void contentList(HttpExchange exchange) throws IOException {
        Map<String, Object> request = body(exchange);
        String id = (String) request.get("InterventionId");
        String since = (String) request.get("LastUpdatedDate");
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> content : list("content.json")) {
            String modified = (String) content.get("LastModified");
            if (content.get("InterventionId").equals(id) && modified.compareTo(since) > 0) {
                String blob = content.get("Folder") + ".zip";
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("InterventionId", id);
                row.put("ModelCode", content.get("ModelCode"));
                row.put("BlobName", blob);
                row.put("LastModified", modified);
                row.put("BlobDirectoryPath", id + "/" + content.get("Folder"));
                row.put("BlobURL", "http://" + exchange.getRequestHeaders().getFirst("Host") + "/blob/" + id + "/" + blob);
                row.put("BlobContentType", "application/zip");
                rows.add(row);
            }
        }
        send(exchange, 200, json(Map.of("Data", rows)));
    }

    /** GET /blob/InterventionId/Folder.zip: that content folder, zipped. */
    private void blob(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().split("/");
        Path folder = null;
        if (parts.length == 4 && parts[3].endsWith(".zip")) {
            Path root = new File(data, "content").toPath().normalize();
            folder = root.resolve(parts[2]).resolve(parts[3].substring(0, parts[3].length() - 4)).normalize();
            folder = folder.startsWith(root) && Files.isDirectory(folder) ? folder : null;
        }
        if (folder == null) {
            send(exchange, 404, "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> files = Files.walk(folder)) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile).sorted()::iterator) {
                // stored, so that each entry's local header carries its size (the app's unzip progress reads it)
                byte[] content = Files.readAllBytes(file);
                ZipEntry entry = new ZipEntry(folder.relativize(file).toString().replace(File.separatorChar, '/'));
                CRC32 crc = new CRC32();
                crc.update(content);
                entry.setMethod(ZipEntry.STORED);
                entry.setSize(content.length);
                entry.setCrc(crc.getValue());
                zip.putNextEntry(entry);
                zip.write(content);
                zip.closeEntry();
            }
        }
        exchange.getResponseHeaders().set("Content-Type", "application/zip");
        send(exchange, 200, bytes.toByteArray());
    }

    /** A customer activity: kept, {"Data":"true"}; a body that isn't a JSON object: {"Data":"false"}. */
    private void customerActivity(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        boolean kept;
        try {
            kept = Json.parse(body) instanceof Map && activities.add(body);
        } catch (RuntimeException e) {
            kept = false;
        }
        send(exchange, 200, json(Map.of("Data", String.valueOf(kept))));
    }

    /** {authCode, password (SHA-256 hex), userid}: {"Data":"true"} when they match a user. */
    private void login(HttpExchange exchange) throws IOException {
        Map<String, Object> request = body(exchange);
        boolean matched = false;
        for (Map<String, Object> user : list("users.json")) {
            matched |= user.get("userid").equals(request.get("userid")) && user.get("password").equals(request.get("password"));
        }
        send(exchange, 200, json(Map.of("Data", String.valueOf(matched))));
    }

    /** GET ?SAPCode=: that DSC's profile; an unknown code: 404. */
    private void dscProfile(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String code = query != null && query.startsWith("SAPCode=") ? URLDecoder.decode(query.substring(8), StandardCharsets.UTF_8) : "";
        for (Map<String, Object> profile : list("profiles.json")) {
            if (profile.get("SAPCode").equals(code)) {
                send(exchange, 200, json(profile));
                return;
            }
        }
        send(exchange, 404, json(Map.of("Message", "No profile for " + code)));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> body(HttpExchange exchange) throws IOException {
        Object request = Json.parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        if (!(request instanceof Map)) {
            throw new IllegalArgumentException("Expected a JSON object");
        }
        return (Map<String, Object>) request;
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> list(String file) throws IOException {
        return (List<Map<String, Object>>) Json.parse(Files.readString(new File(data, file).toPath()));
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(exchange, status, json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static String json(Object value) {
        if (value instanceof Map) {
            StringBuilder out = new StringBuilder("{");
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                out.append(out.length() > 1 ? "," : "").append(json(entry.getKey())).append(':').append(json(entry.getValue()));
            }
            return out.append('}').toString();
        }
        if (value instanceof List) {
            StringBuilder out = new StringBuilder("[");
            for (Object item : (List<?>) value) {
                out.append(out.length() > 1 ? "," : "").append(json(item));
            }
            return out.append(']').toString();
        }
        if (value instanceof String) {
            StringBuilder out = new StringBuilder("\"");
            for (char c : ((String) value).toCharArray()) {
                out.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            }
            return out.append('"').toString();
        }
        return String.valueOf(value);
    }

    /** A small JSON reader: objects, arrays, strings, numbers, true, false, null. */
    static final class Json {
        private final String text;
        private int at;

        private Json(String text) {
            this.text = text;
        }

        static Object parse(String text) {
            Json reader = new Json(text);
            Object value = reader.value();
            reader.skipSpace();
            if (reader.at != text.length()) {
                throw reader.error();
            }
            return value;
        }

        private Object value() {
            skipSpace();
            if (eat('{')) {
                Map<String, Object> object = new LinkedHashMap<>();
                skipSpace();
                if (!eat('}')) {
                    do {
                        skipSpace();
                        String key = string();
                        skipSpace();
                        expect(':');
                        object.put(key, value());
                        skipSpace();
                    } while (eat(','));
                    expect('}');
                }
                return object;
            }
            if (eat('[')) {
                List<Object> array = new ArrayList<>();
                skipSpace();
                if (!eat(']')) {
                    do {
                        array.add(value());
                        skipSpace();
                    } while (eat(','));
                    expect(']');
                }
                return array;
            }
            if (at < text.length() && text.charAt(at) == '"') {
                return string();
            }
            for (Object literal : new Object[]{true, false, null}) {
                if (text.startsWith(String.valueOf(literal), at)) {
                    at += String.valueOf(literal).length();
                    return literal;
                }
            }
            int start = at;
            while (at < text.length() && "+-0123456789.eE".indexOf(text.charAt(at)) >= 0) {
                at++;
            }
            String number = text.substring(start, at);
            try {
                return number.matches("-?\\d+") ? (Object) Long.valueOf(number) : (Object) Double.valueOf(number);
            } catch (NumberFormatException e) {
                throw error();
            }
        }

        private String string() {
            expect('"');
            StringBuilder out = new StringBuilder();
            while (true) {
                if (at >= text.length()) {
                    throw error();
                }
                char c = text.charAt(at++);
                if (c == '"') {
                    return out.toString();
                }
                if (c == '\\' && at < text.length()) {
                    char escaped = text.charAt(at++);
                    int index = "bfnrt".indexOf(escaped);
                    if (escaped == 'u' && at + 4 <= text.length()) {
                        c = (char) Integer.parseInt(text.substring(at, at + 4), 16);
                        at += 4;
                    } else {
                        c = index >= 0 ? "\b\f\n\r\t".charAt(index) : escaped;
                    }
                }
                out.append(c);
            }
        }

        private void skipSpace() {
            while (at < text.length() && Character.isWhitespace(text.charAt(at))) {
                at++;
            }
        }

        private boolean eat(char c) {
            if (at < text.length() && text.charAt(at) == c) {
                at++;
                return true;
            }
            return false;
        }

        private void expect(char c) {
            if (!eat(c)) {
                throw error();
            }
        }

        private IllegalArgumentException error() {
            return new IllegalArgumentException("Bad JSON at " + at);
        }
    }
}

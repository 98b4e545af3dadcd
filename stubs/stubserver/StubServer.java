// Stand-in for the company's time-tracking web service, which can't be had here.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

/**
 * Stand-in for the company's time-tracking web service (the JSON REST service under .../API/ that
 * the terminal syncs with), which can't be had here. Written from the client's calls alone: it
 * serves the master data, plannings and account balances the terminal downloads, takes its
 * bookings, tickets, chip numbers and database uploads, and keeps everything in memory, loaded at
 * start from a JSON data file (stubs/server-data.json).
 *
 * <p>Listens on 127.0.0.1 only. Settings (system property / main argument, default): port
 * (stubserver.port / --port, 0 = free port; main uses 8765), user (stubserver.user / --user,
 * "terminal"), password (stubserver.password / --password, "geheim"), ApplicationVersion
 * (stubserver.version / --version, "4.27.0.000001"; lower values make the app take its older
 * paths) and the data file (stubserver.data / --data).
 *
 * <p>For tests: {@code new StubServer().port(0).start()}, then {@link #baseUrl()},
 * {@link #rows(String)}, {@link #put(String, Map)}, {@link #delete(String, String)},
 * {@link #lastDbUpload()} and {@link #stop()}. Tables are named by their service path in lower
 * case, e.g. "erfassungsdaten/personalzeiten", "lohndaten/tickets", "stammdaten/personal".
 */
public class StubServer {
    public static final String DEFAULT_USER = "terminal";
    public static final String DEFAULT_PASSWORD = "geheim";
    public static final String DEFAULT_VERSION = "4.27.0.000001";
    public static final String DATA_FILE = "stubs/server-data.json";
    public static final int MAIN_PORT = 8765;

    private int port = Integer.getInteger("stubserver.port", 0);
    private String user = System.getProperty("stubserver.user", DEFAULT_USER);
    private String password = System.getProperty("stubserver.password", DEFAULT_PASSWORD);
    private String version = System.getProperty("stubserver.version", DEFAULT_VERSION);
    private String dataFile = System.getProperty("stubserver.data");

    private Store store = new Store();
    private HttpServer server;
    private ExecutorService executor;
    private volatile byte[] lastDbUpload;

    // ---- settings (call before start) ----

    public StubServer port(int port) { this.port = port; return this; }
    public StubServer user(String user) { this.user = user; return this; }
    public StubServer password(String password) { this.password = password; return this; }
    public StubServer applicationVersion(String version) { this.version = version; return this; }
    public StubServer dataFile(String path) { this.dataFile = path; return this; }

    public String user() { return user; }
    public String password() { return password; }
    public String applicationVersion() { return version; }

    // ---- lifecycle ----

    /** Loads the data file into a fresh store and starts listening on 127.0.0.1. */
    public synchronized StubServer start() throws IOException {
        if (server != null) return this;
        store = new Store();
        store.load(resolveDataFile());
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stubserver");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        executor.shutdownNow();
        server = null;
    }

    public synchronized int port() {
        return server == null ? port : server.getAddress().getPort();
    }

    /** e.g. "http://127.0.0.1:40123/API/" – the value for the app's service URL. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/API/";
    }

    // ---- access for tests ----

    /** Copies of a table's live rows in counter order, e.g. rows("erfassungsdaten/personalzeiten"). */
    public List<Map<String, Object>> rows(String table) {
        return store.feed(table.toLowerCase(Locale.ROOT), -1, false);
    }

    /** Copies of a table's deleted rows in counter order. */
    public List<Map<String, Object>> deletedRows(String table) {
        return store.feed(table.toLowerCase(Locale.ROOT), -1, true);
    }

    /** Stores (inserts or replaces by Ident) a row as a server-side change; returns the stored copy. */
    public Map<String, Object> put(String table, Map<String, Object> row) {
        return store.put(table.toLowerCase(Locale.ROOT), row);
    }

    /** As put, for a change made at the given time (its LstChg), e.g. a ticket decided yesterday. */
    public Map<String, Object> put(String table, Map<String, Object> row, Date changed) {
        return store.put(table.toLowerCase(Locale.ROOT), row, changed);
    }

    /** Deletes a row server-side, so it shows up in the table's /deleted feed. */
    public boolean delete(String table, String ident) {
        return store.delete(table.toLowerCase(Locale.ROOT), ident);
    }

    /** A live section of the data file other than its tables, e.g. "benutzerinfo", to change before a sync. */
    public Object config(String section) {
        return store.config.get(section);
    }

    /** The last value of the global change counter. */
    public long lastChangeCount() {
        return store.counter();
    }

    /** Bytes of the last POST to dbupload, or null. */
    public byte[] lastDbUpload() {
        byte[] b = lastDbUpload;
        return b == null ? null : b.clone();
    }

    // ---- HTTP ----

    private static final class Reply {
        final int status;
        final Object json;
        final byte[] binary;

        Reply(int status, Object json, byte[] binary) {
            this.status = status;
            this.json = json;
            this.binary = binary;
        }
    }

    private static Reply json(int status, Object body) {
        return new Reply(status, body, null);
    }

    private static Reply error(int status, String message) {
        return json(status, Collections.singletonList(map("Message", message)));
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            Reply reply;
            try {
                reply = route(ex, ex.getRequestBody().readAllBytes());
            } catch (Exception e) {
                reply = error(e instanceof IllegalArgumentException ? 400 : 500, String.valueOf(e));
            }
            byte[] body;
            if (reply.binary != null) {
                body = gzip(reply.binary);   // the client always gunzips binary bodies
                ex.getResponseHeaders().set("Content-Type", "image/png");
                ex.getResponseHeaders().set("Content-Encoding", "gzip");
            } else {
                body = Json.write(reply.json).getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                String accept = ex.getRequestHeaders().getFirst("Accept-Encoding");
                if (accept != null && accept.toLowerCase(Locale.ROOT).contains("gzip")) {
                    body = gzip(body);
                    ex.getResponseHeaders().set("Content-Encoding", "gzip");
                }
            }
            if (reply.status == 401) ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"API\"");
            ex.sendResponseHeaders(reply.status, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        } finally {
            ex.close();
        }
    }

    private Reply route(HttpExchange ex, byte[] body) throws IOException {
        String method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
        List<String> seg = segments(ex.getRequestURI());
        String path = String.join("/", seg).toLowerCase(Locale.ROOT);
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());

        if (method.equals("GET") && path.equals("applicationinfo")) {
            return json(200, Collections.singletonList(map("ApplicationVersion", version)));
        }
        if (!authorized(ex.getRequestHeaders().getFirst("Authorization"))) {
            return error(401, "Authentication failed");
        }
        int n = seg.size();
        switch (method) {
            case "GET":
                if (path.equals("benutzerinfo")) return json(200, Collections.singletonList(store.config.get("benutzerinfo")));
                if (n == 2 && path.startsWith("benutzerinfo/")) return rights(seg.get(1));
                if (n == 4 && path.matches("stammdaten/(lieferanten|nachunternehmer)/[^/]+/logo")) return logo(path, seg.get(2));
                if (path.endsWith("/deleted") && store.has(path.substring(0, path.length() - 8))) {
                    return json(200, feed(path.substring(0, path.length() - 8), q, true));
                }
                if (store.has(path)) return json(200, feed(path, q, false));
                break;
            case "POST":
                if (path.equals("dbupload")) {
                    lastDbUpload = body;
                    return json(200, map("Length", (long) body.length));
                }
                if (n == 3 && path.startsWith("stammdaten/personal/")) return chipNumber(seg.get(2), body);
                if (n == 4 && path.matches("erfassungsdaten/fotos/[^/]+/data")) return photoData(ex, seg.get(2), body);
                if (path.equals("lohndaten/tickets")) return tickets(array(body));
                if (n == 2 && path.startsWith("erfassungsdaten/")) {
                    return bookings(path, array(body), "true".equalsIgnoreCase(q.get("erroronlockeddata")),
                            ex.getRequestHeaders().getFirst("User-Agent"));
                }
                break;
            case "DELETE":
                // The client builds "lohndaten/tickets?referByFID=true/{Ident}" for ticket deletes.
                String byFid = q.getOrDefault("referbyfid", "");
                if (path.equals("lohndaten/tickets") && byFid.contains("/")) {
                    return remove(path, byFid.substring(byFid.indexOf('/') + 1));
                }
                if (n >= 2) return remove(String.join("/", seg.subList(0, n - 1)).toLowerCase(Locale.ROOT), seg.get(n - 1));
                break;
            default:
                return error(405, "Method not allowed");
        }
        return error(404, "Not found: " + method + " " + path);
    }

    /** Path segments after an optional "API" prefix; "//" counts as "/". */
    private static List<String> segments(URI uri) {
        String raw = uri.getRawPath() == null ? "" : uri.getRawPath();
        if (uri.getRawAuthority() != null && uri.getScheme() == null) raw = uri.getRawAuthority() + "/" + raw; // "//x/..." request lines
        List<String> seg = new ArrayList<>();
        for (String s : raw.split("/+")) if (!s.isEmpty()) seg.add(decode(s));
        if (!seg.isEmpty() && seg.get(0).equalsIgnoreCase("API")) seg.remove(0);
        return seg;
    }

    /** Query parameters with lower-case keys; "+" stays "+". */
    private static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null) return q;
        for (String part : raw.split("&")) {
            int eq = part.indexOf('=');
            String key = decode(eq < 0 ? part : part.substring(0, eq)).toLowerCase(Locale.ROOT);
            q.put(key, eq < 0 ? "" : decode(part.substring(eq + 1)));
        }
        return q;
    }

    private static String decode(String s) {
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    private boolean authorized(String header) {
        if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) return false;
        try {
            String pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
            return pair.equals(user + ":" + password);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    // ---- downloads ----

    /**
     * Rows of a table with a change counter above lstChgCnt ("0x"+hex, or decimal), ascending,
     * filtered by $filter, the planning date windows and $top, reduced to cols if given.
     */
    private List<Map<String, Object>> feed(String table, Map<String, String> q, boolean deletedRows) {
        String after = q.get("lstchgcnt");
        long from = after == null || after.isEmpty() ? -1 : after.toLowerCase(Locale.ROOT).startsWith("0x")
                ? Long.parseLong(after.substring(2), 16) : Long.parseLong(after);
        List<Map<String, Object>> rows = store.feed(table, from, deletedRows);
        rows.removeIf(r -> !matches(r, q.get("$filter")));
        if (!deletedRows && q.containsKey("von")) rows.removeIf(r -> !inRange(r.get("Datum"), q.get("von"), q.get("bis")));
        if (!deletedRows && q.containsKey("datefrom")) {
            rows.removeIf(r -> !inRange(r.get("DateEnd") != null ? r.get("DateEnd") : r.get("DateStart"), q.get("datefrom"), null));
        }
        if (q.containsKey("$top")) rows = new ArrayList<>(rows.subList(0, Math.min(rows.size(), Integer.parseInt(q.get("$top")))));
        if (q.containsKey("cols")) {
            List<String> cols = Arrays.asList(q.get("cols").split(";"));
            for (Map<String, Object> r : rows) r.keySet().retainAll(cols);
        }
        return rows;
    }

    private static final Pattern CLAUSE = Pattern.compile("(\\S+)\\s+(eq|ne|gt|ge|lt|le|elementonelementpath)\\s+(.+)", Pattern.CASE_INSENSITIVE);

    /**
     * A small OData $filter: clauses "Field op value" joined by "and"; ops eq ne gt ge lt le and
     * "ElementIdent elementonelementpath 'E'" (the row's element lies in E's subtree; rows without
     * ElementIdent pass). ErAnwendung means Erfassung/Anwendung. Unknown clauses are ignored.
     */
    private boolean matches(Map<String, Object> row, String filter) {
        if (filter == null || filter.isEmpty()) return true;
        for (String clause : filter.trim().split("(?i)\\s+and\\s+")) {
            Matcher m = CLAUSE.matcher(clause.trim());
            if (!m.matches()) continue;
            String field = m.group(1).equals("ErAnwendung") ? "Erfassung/Anwendung" : m.group(1);
            String op = m.group(2).toLowerCase(Locale.ROOT);
            String value = m.group(3).trim().replaceAll("^'(.*)'$", "$1");
            Object actual = row;
            for (String f : field.split("/")) actual = actual instanceof Map ? ((Map<?, ?>) actual).get(f) : null;
            if (op.equals("elementonelementpath")) {
                if (row.containsKey(field) && (actual == null || !store.elementPath(actual.toString()).contains(value))) return false;
                continue;
            }
            if (actual == null) {
                if (!op.equals("ne")) return false;
                continue;
            }
            int c = compare(actual.toString(), value);
            boolean ok = op.equals("eq") ? c == 0 : op.equals("ne") ? c != 0 : op.equals("gt") ? c > 0
                    : op.equals("ge") ? c >= 0 : op.equals("lt") ? c < 0 : c <= 0;
            if (!ok) return false;
        }
        return true;
    }

    /** Compares dates (dd.MM.yyyy or yyyy-MM-dd, time part ignored) as dates, numbers as numbers. */
    private static int compare(String a, String b) {
        String da = isoDate(a), db = isoDate(b);
        if (da != null && db != null) return da.compareTo(db);
        try {
            return Double.compare(Double.parseDouble(a), Double.parseDouble(b));
        } catch (NumberFormatException e) {
            return a.compareTo(b);
        }
    }

    private static String isoDate(String s) {
        if (s.matches("\\d{2}\\.\\d{2}\\.\\d{4}.*")) return s.substring(6, 10) + "-" + s.substring(3, 5) + "-" + s.substring(0, 2);
        if (s.matches("\\d{4}-\\d{2}-\\d{2}.*")) return s.substring(0, 10);
        return null;
    }

    private static boolean inRange(Object date, String from, String to) {
        if (date == null) return true;
        return (from == null || compare(date.toString(), from) >= 0) && (to == null || compare(date.toString(), to) <= 0);
    }

    /** benutzerinfo/{PersonalIdent}: the person's rights, or 404 for an unknown person. */
    @SuppressWarnings("unchecked")
    private Reply rights(String personIdent) {
        if (store.get("stammdaten/personal", personIdent) == null) return error(404, "Unknown person " + personIdent);
        Map<String, Object> all = (Map<String, Object>) store.config.getOrDefault("rechte", Collections.emptyMap());
        Object rechte = all.get(personIdent);
        if (rechte == null) {
            rechte = map("Mobil", map("Arbeitszeitvorgabe", "STANDARD", "NurBeginnEndeWechsel", false, "Menue", null),
                    "ListeTerminal", null);
        }
        return json(200, Collections.singletonList(map("PersonalIdent", personIdent, "Rechte", Json.copy(rechte))));
    }

    /** 1x1 PNG used as every supplier's or subcontractor's logo unless the row has Logo (base64). */
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAQAAAC1HAwCAAAAC0lEQVR42mNkYAAAAAYAAjCB0C8AAAAASUVORK5CYII=";

    private Reply logo(String path, String ident) {
        Map<String, Object> row = store.get(path.substring(0, path.indexOf('/', 11)), ident);
        if (row == null) return error(404, "Unknown " + ident);
        Object logo = row.get("Logo");
        return new Reply(200, null, Base64.getDecoder().decode(logo instanceof String ? (String) logo : PNG));
    }

    // ---- uploads ----

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> array(byte[] body) throws IOException {
        Object o = Json.parse(new String(body, StandardCharsets.UTF_8));
        if (o instanceof Map) return Collections.singletonList((Map<String, Object>) o);
        if (o instanceof List) return (List<Map<String, Object>>) o;
        throw new IllegalArgumentException("JSON array expected");
    }

    /**
     * POST erfassungsdaten/...: upsert by ClientID, else by Ident; new rows get an Ident. Answers
     * [{ClientReference, Ident}] in request order. A row marked "Gesperrt": true rejects the batch
     * with 409 LockedDataException when errorOnLockedData=true. Erfassung.Anwendung is set once, to
     * the User-Agent plus " (WS)".
     */
    @SuppressWarnings("unchecked")
    private Reply bookings(String table, List<Map<String, Object>> items, boolean errorOnLocked, String userAgent) {
        synchronized (store) {
            List<Map<String, Object>> existing = new ArrayList<>();
            for (Map<String, Object> item : items) {
                Map<String, Object> old = store.find(table, "ClientID", item.get("ClientID"));
                if (old == null && item.get("Ident") != null) old = store.get(table, item.get("Ident").toString());
                if (errorOnLocked && old != null && Boolean.TRUE.equals(old.get("Gesperrt"))) {
                    return json(409, Collections.singletonList(map("ClassName", "LockedDataException",
                            "Message", "Daten gesperrt: " + old.get("Ident"))));
                }
                existing.add(old);
            }
            List<Object> answer = new ArrayList<>();
            for (int i = 0; i < items.size(); i++) {
                Map<String, Object> row = new LinkedHashMap<>(items.get(i));
                Object clientRef = row.remove("ClientReference");
                Map<String, Object> old = existing.get(i);
                if (old != null) row.put("Ident", old.get("Ident"));
                if (row.get("Erfassung") instanceof Map) {
                    Map<String, Object> er = (Map<String, Object>) row.get("Erfassung");
                    Object before = old != null && old.get("Erfassung") instanceof Map ? ((Map<String, Object>) old.get("Erfassung")).get("Anwendung") : null;
                    er.put("Anwendung", before != null ? before : userAgent + " (WS)");
                    row.put("ErfasserIdent", er.get("ErfasserIdent"));
                }
                Map<String, Object> stored = store.put(table, row);
                answer.add(map("ClientReference", clientRef, "Ident", stored.get("Ident")));
            }
            return json(200, answer);
        }
    }

    /** POST lohndaten/tickets?referByFID=true: upsert by FID, dates stored as dd.MM.yyyy. */
    private Reply tickets(List<Map<String, Object>> items) {
        List<Object> answer = new ArrayList<>();
        for (Map<String, Object> t : items) {
            Object fid = t.get("FID") != null ? t.get("FID") : t.get("Ident");
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("Ident", fid);
            row.put("FID", fid);
            for (String k : new String[]{"PersonalIdent", "Status", "Typ", "Datum", "DatumVon", "DatumBis", "Beginn",
                    "Ende", "Kommentar", "Text", "LohnartIdent", "ErfasserIdent"}) {
                Object v = t.get(k);
                row.put(k, v instanceof String && k.startsWith("Datum") && ((String) v).length() > 10 ? ((String) v).substring(0, 10) : v);
            }
            row.put("Aenderung", map("Vorname", orEmpty(t.get("AeVorname")), "Nachname", orEmpty(t.get("AeNachname"))));
            Map<String, Object> stored = store.put("lohndaten/tickets", row);
            answer.add(map("ClientReference", t.get("ClientReference"), "Ident", stored.get("Ident")));
        }
        return json(200, answer);
    }

    /** POST stammdaten/personal/{Ident} {Ausweisnummer}: sets or clears a person's chip number. */
    private Reply chipNumber(String ident, byte[] body) throws IOException {
        Object number = array(body).get(0).get("Ausweisnummer");
        synchronized (store) {
            Map<String, Object> person = store.get("stammdaten/personal", ident);
            if (person == null) return error(404, "Unknown person " + ident);
            Map<String, Object> owner = store.find("stammdaten/personal", "Ausweisnummer", number);
            if (owner != null && !ident.equals(owner.get("Ident"))) {
                return error(409, "Ausweisnummer " + number + " ist bereits " + owner.get("Vorname") + " " + owner.get("Nachname") + " zugewiesen");
            }
            person.put("Ausweisnummer", number);
            return json(200, Collections.singletonList(store.put("stammdaten/personal", person)));
        }
    }

    /** POST erfassungsdaten/fotos/{Ident}/data: the photo's bytes, checked against Content-MD5. */
    private Reply photoData(HttpExchange ex, String ident, byte[] body) throws IOException {
        String md5 = ex.getRequestHeaders().getFirst("Content-MD5");
        try {
            if (md5 != null && !md5.trim().equals(Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(body)))) {
                return error(400, "Content-MD5 does not match");
            }
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        synchronized (store) {
            Map<String, Object> foto = store.get("erfassungsdaten/fotos", ident);
            if (foto == null) return error(404, "Unknown photo " + ident);
            foto.put("Data", Base64.getEncoder().encodeToString(body));
            store.put("erfassungsdaten/fotos", foto);
        }
        return json(200, Collections.singletonList(map("Ident", ident)));
    }

    private Reply remove(String table, String ident) {
        if (store.delete(table, ident) || store.wasDeleted(table, ident)) {
            return json(200, Collections.singletonList(map("Ident", ident)));
        }
        return error(404, "Unknown " + table + "/" + ident);
    }

    // ---- helpers ----

    private static Object orEmpty(Object o) {
        return o == null ? "" : o;
    }

    /** A LinkedHashMap from key/value pairs (values may be null). */
    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static byte[] gzip(byte[] data) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream z = new GZIPOutputStream(bytes)) {
            z.write(data);
        }
        return bytes.toByteArray();
    }

    /**
     * The given data file, else stubs/server-data.json in or above the working directory or the
     * directory the classes were loaded from (e.g. target/classes).
     */
    private Path resolveDataFile() throws IOException {
        if (dataFile != null) return Paths.get(dataFile);
        List<Path> starts = new ArrayList<>();
        starts.add(Paths.get("").toAbsolutePath());
        try {
            starts.add(Paths.get(StubServer.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
        } catch (Exception ignored) {
            // no code source: the working directory must do
        }
        for (Path start : starts) {
            for (Path dir = start; dir != null; dir = dir.getParent()) {
                Path p = dir.resolve(DATA_FILE);
                if (Files.isRegularFile(p)) return p;
            }
        }
        throw new IOException(DATA_FILE + " not found; set stubserver.data or --data");
    }

    /** Args: [port] or --port=N --user=U --password=P --version=V --data=FILE. */
    public static void main(String[] args) throws Exception {
        StubServer s = new StubServer().port(Integer.getInteger("stubserver.port", MAIN_PORT));
        for (String a : args) {
            String v = a.substring(a.indexOf('=') + 1);
            if (a.matches("\\d+") || a.startsWith("--port=")) s.port(Integer.parseInt(v));
            else if (a.startsWith("--user=")) s.user(v);
            else if (a.startsWith("--password=")) s.password(v);
            else if (a.startsWith("--version=")) s.applicationVersion(v);
            else if (a.startsWith("--data=")) s.dataFile(v);
            else throw new IllegalArgumentException("unknown argument " + a);
        }
        s.start();
        System.out.println("Stub server at " + s.baseUrl() + " (user " + s.user + ", ApplicationVersion " + s.version + ")");
        Thread.currentThread().join();
    }
}

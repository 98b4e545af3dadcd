// Stand-in for the company's time-tracking web service (see StubServer): its in-memory tables.
package stubserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * In-memory tables of the stub server. A table is named by its service path in lower case, e.g.
 * "stammdaten/personal". Every stored or deleted row gets LstChg (now) and LstChgCnt ("0x" + hex)
 * from one global counter that grows by one on every change. Deleted rows move to the table's deleted
 * list as a full copy with a new counter.
 */
final class Store {
    private final Map<String, Map<String, Map<String, Object>>> tables = new LinkedHashMap<>();
    private final Map<String, List<Map<String, Object>>> deleted = new LinkedHashMap<>();
    private long counter;
    /** Top-level sections of the data file other than "tables" (benutzerinfo, rechte, ...). */
    final Map<String, Object> config = new LinkedHashMap<>();

    /** Paths the client calls; they answer [] even when the data file leaves them out. */
    static final String[] KNOWN = {"stammdaten/elemente", "standardarbeitszeiten", "rollen",
            "stammdaten/personal", "stammdaten/teams", "stammdaten/baubereiche", "stammdaten/bauteile",
            "stammdaten/taetigkeiten", "stammdaten/lohnarten", "stammdaten/geraete", "stammdaten/baustellen",
            "stammdaten/arbeitszeitkalender", "stammdaten/baustellentypen", "arbeitszeitkonto",
            "v2/master/accounts", "v2/collected/currentaccounts/balances", "v2/collected/accounts/balances",
            "planung", "v2/plannings", "erfassungsdaten/personalzeiten", "lohndaten/tickets"};

    Store() {
        for (String t : KNOWN) table(t);
    }

    // ---- data file ----

    @SuppressWarnings("unchecked")
    synchronized void load(Path file) throws IOException {
        Map<String, Object> root = (Map<String, Object>) expand(Json.parse(
                new String(Files.readAllBytes(file), StandardCharsets.UTF_8)));
        for (Map.Entry<String, Object> e : root.entrySet()) {
            if (!e.getKey().equals("tables")) config.put(e.getKey(), e.getValue());
        }
        Map<String, Object> data = (Map<String, Object>) root.getOrDefault("tables", new LinkedHashMap<>());
        for (Map.Entry<String, Object> e : data.entrySet()) {
            for (Object row : (List<Object>) e.getValue()) {
                Map<String, Object> r = (Map<String, Object>) row;
                if (r.get("Kalender") instanceof String) r.put("Kalender", calendar(r));
                put(e.getKey(), r);
            }
        }
    }

    private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{(today|year)([+-]\\d+)?(?:\\|([^}]*))?}");

    /**
     * Resolves date placeholders so the data stays current: "${today}", "${today+3}",
     * "${today-1|yyyy-MM-dd}" (default pattern dd.MM.yyyy) and "${year}" (a number when it is the
     * whole value, e.g. for Jahr).
     */
    @SuppressWarnings("unchecked")
    private static Object expand(Object v) {
        if (v instanceof Map) {
            Map<String, Object> m = new LinkedHashMap<>();
            ((Map<String, Object>) v).forEach((k, x) -> m.put(String.valueOf(expand(k)), expand(x)));
            return m;
        }
        if (v instanceof List) {
            List<Object> l = new ArrayList<>();
            for (Object x : (List<Object>) v) l.add(expand(x));
            return l;
        }
        if (!(v instanceof String)) return v;
        String s = (String) v;
        Matcher m = PLACEHOLDER.matcher(s);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            int offset = m.group(2) == null ? 0 : Integer.parseInt(m.group(2).replace("+", ""));
            String text;
            if (m.group(1).equals("year")) {
                text = String.valueOf(LocalDate.now().getYear() + offset);
                if (m.start() == 0 && m.end() == s.length()) return Long.parseLong(text);
            } else {
                String pattern = m.group(3) == null ? "dd.MM.yyyy" : m.group(3);
                text = LocalDate.now().plusDays(offset).format(DateTimeFormatter.ofPattern(pattern));
            }
            m.appendReplacement(out, Matcher.quoteReplacement(text));
        }
        m.appendTail(out);
        return out.toString();
    }

    /**
     * Expands the shorthand "weekdays:&lt;Index&gt;" of a work-time calendar: every Monday to Friday
     * of the calendar's Jahr uses time block Index, weekends have none; "daily:&lt;Index&gt;" uses it on
     * every day.
     */
    private static List<Object> calendar(Map<String, Object> cal) {
        int index = Integer.parseInt(((String) cal.get("Kalender")).replaceAll("\\D", ""));
        boolean daily = ((String) cal.get("Kalender")).startsWith("daily");
        int year = ((Number) cal.get("Jahr")).intValue();
        List<Object> months = new ArrayList<>();
        for (int month = 1; month <= 12; month++) {
            List<Object> days = new ArrayList<>();
            LocalDate d = LocalDate.of(year, month, 1);
            for (; d.getMonthValue() == month; d = d.plusDays(1)) {
                days.add(daily || d.getDayOfWeek().getValue() <= 5 ? (Object) (long) index : null);
            }
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("Monat", (long) month);
            m.put("Zeiten", days);
            months.add(m);
        }
        return months;
    }

    // ---- rows ----

    private Map<String, Map<String, Object>> table(String name) {
        deleted.computeIfAbsent(name, k -> new ArrayList<>());
        return tables.computeIfAbsent(name, k -> new LinkedHashMap<>());
    }

    synchronized boolean has(String table) {
        return tables.containsKey(table);
    }

    /** Stores a row (insert or replace by Ident, which is created when missing); returns a copy. */
    synchronized Map<String, Object> put(String table, Map<String, Object> row) {
        return put(table, row, new Date());
    }

    /** As put, for a change made at the given time (its LstChg). */
    synchronized Map<String, Object> put(String table, Map<String, Object> row, Date changed) {
        Map<String, Object> r = Json.copy(row);
        if (r.get("Ident") == null) r.put("Ident", UUID.randomUUID().toString());
        String ident = r.get("Ident").toString();
        stamp(table, r, changed);
        table(table).remove(ident);   // re-insert so the map keeps counter order
        table(table).put(ident, r);
        deleted.get(table).removeIf(d -> ident.equals(d.get("Ident")));
        return Json.copy(r);
    }

    /** Moves a row to the deleted list with a new counter; false when it is not stored. */
    synchronized boolean delete(String table, String ident) {
        Map<String, Object> r = live(table).remove(ident);
        if (r == null) return false;
        stamp(table, r);
        deleted.get(table).add(r);
        return true;
    }

    synchronized boolean wasDeleted(String table, String ident) {
        return gone(table).stream().anyMatch(d -> ident.equals(d.get("Ident")));
    }

    synchronized Map<String, Object> get(String table, String ident) {
        Map<String, Object> r = live(table).get(ident);
        return r == null ? null : Json.copy(r);
    }

    synchronized Map<String, Object> find(String table, String key, Object value) {
        if (value == null) return null;
        for (Map<String, Object> r : live(table).values()) {
            if (value.equals(r.get(key))) return Json.copy(r);
        }
        return null;
    }

    /** Copies of the live (or deleted) rows with a counter above {@code after}, ascending. */
    synchronized List<Map<String, Object>> feed(String table, long after, boolean deletedRows) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> r : deletedRows ? gone(table) : live(table).values()) {
            if (count(r) > after) out.add(Json.copy(r));
        }
        out.sort((a, b) -> Long.compare(count(a), count(b)));
        return out;
    }

    private Map<String, Map<String, Object>> live(String table) {
        return tables.getOrDefault(table, Collections.emptyMap());
    }

    private List<Map<String, Object>> gone(String table) {
        return deleted.getOrDefault(table, Collections.emptyList());
    }

    synchronized long counter() {
        return counter;
    }

    static long count(Map<String, Object> row) {
        return Long.parseLong(((String) row.get("LstChgCnt")).substring(2), 16);
    }

    private void stamp(String table, Map<String, Object> r) {
        stamp(table, r, new Date());
    }

    private void stamp(String table, Map<String, Object> r, Date now) {
        String iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US).format(now);
        // The v2 endpoints' readers take LstChg / LastChange in ISO form, the others dd.MM.yyyy.
        r.put("LstChg", table.startsWith("v2/") ? iso : new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.US).format(now));
        r.put("LstChgCnt", "0x" + Long.toHexString(++counter));
        if (table.startsWith("v2/plannings")) r.put("LastChange", iso);
    }

    /** The Ident of an element and all its ancestors, following ParentIdent in stammdaten/elemente. */
    synchronized List<String> elementPath(String ident) {
        List<String> path = new ArrayList<>();
        Map<String, Map<String, Object>> elements = live("stammdaten/elemente");
        for (String e = ident; e != null && !path.contains(e); ) {
            path.add(e);
            Map<String, Object> r = elements.get(e);
            e = r == null || r.get("ParentIdent") == null ? null : r.get("ParentIdent").toString();
        }
        return path;
    }
}

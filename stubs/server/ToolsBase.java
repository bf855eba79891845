// Stand-in for the app's servers, for local runs and tests: the shared state and small helpers of
// the self-care controllers (Controllers, ToolsDashboard). Everything is kept in memory.

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class ToolsBase {

    /** A request parameter that is missing; answered with 400. */
    static final class Missing extends RuntimeException {
        Missing(String name) {
            super("missing " + name);
        }
    }

    /** One numbered record of a user: a glucose reminder, a medicine or a medicine reminder. */
    static final class Rec {
        final int id;
        final String user;
        int order;
        final Map<String, String> f = new HashMap<>();
        final List<String> days = new ArrayList<>();     // "monday".."sunday"
        final List<String> times = new ArrayList<>();    // "HH:mm", kept sorted
        final List<Integer> medics = new ArrayList<>();  // medicine ids (medicine reminders)

        Rec(int id, String user, int order) {
            this.id = id;
            this.user = user;
            this.order = order;
        }
    }

    /**
     * The records of one kind. The app numbers a new record count+1, so orders stay 1..n per user
     * and close up when one is removed; ids never change.
     */
    static final class Book {
        final List<Rec> all = new ArrayList<>();
        int nextId = 1;

        Rec find(String user, int order) {
            for (Rec r : all) if (r.user.equals(user) && r.order == order) return r;
            return null;
        }

        Rec byId(int id) {
            for (Rec r : all) if (r.id == id) return r;
            return null;
        }

        List<Rec> of(String user) {
            List<Rec> out = new ArrayList<>();
            for (Rec r : all) if (r.user.equals(user)) out.add(r);
            out.sort(Comparator.comparingInt(r -> r.order));
            return out;
        }

        Rec create(String user, int order) {
            Rec r = new Rec(nextId++, user, order);
            all.add(r);
            return r;
        }

        void remove(Rec r) {
            all.remove(r);
            for (Rec o : all) if (o.user.equals(r.user) && o.order > r.order) o.order--;
        }
    }

    static final String[] MEALS = {"breakfast", "morning_meal", "lunch", "tea", "dinner", "after_dinner"};

    static final Book glucoseAlerts = new Book();
    static final Book medics = new Book();
    static final Book medicAlerts = new Book();
    /** s2 rows, one per user_id + record_date + meal. */
    static final List<Map<String, String>> glucoseRows = new ArrayList<>();
    /** s1 thresholds, one per user_id + record_date. */
    static final List<Map<String, String>> indicators = new ArrayList<>();
    /** s1p HbA1c values, one per user_id + record_date. */
    static final List<Map<String, String>> percents = new ArrayList<>();
    /** Glucose unit per user, "mmol" or "mg". */
    static final Map<String, String> units = new HashMap<>();

    // ---- requests and replies ----

    static String need(Map<String, String> p, String name) {
        String v = p.get(name);
        if (v == null) throw new Missing(name);
        return v;
    }

    static Controllers.Result ok(Object o) {
        return new Controllers.Result(200, StubServer.Json.write(o));
    }

    static Controllers.Result done() {
        return ok(obj("result", "true"));
    }

    static Controllers.Result notFound() {
        return new Controllers.Result(404, "not found");
    }

    /** The user's glucose unit, "mmol" unless the thresholds were last saved in "mg". */
    static String unit(String user) {
        return units.getOrDefault(user, "mmol");
    }

    /** Rows of a dated list for one user and date, created on first use. */
    static Map<String, String> dated(List<Map<String, String>> list, String user, String date) {
        for (Map<String, String> r : list)
            if (r.get("user_id").equals(user) && r.get("record_date").equals(date)) return r;
        Map<String, String> r = new HashMap<>();
        r.put("user_id", user);
        r.put("record_date", date);
        list.add(r);
        return r;
    }

    /** The user's row with the latest record_date on or before date, or null. */
    static Map<String, String> latest(List<Map<String, String>> list, String user, String date) {
        Map<String, String> best = null;
        for (Map<String, String> r : list)
            if (r.get("user_id").equals(user) && r.get("record_date").compareTo(date) <= 0
                    && (best == null || r.get("record_date").compareTo(best.get("record_date")) > 0))
                best = r;
        return best;
    }

    static void copy(Map<String, String> p, Map<String, String> to, String... keys) {
        for (String k : keys) if (p.containsKey(k)) to.put(k, p.get(k));
    }

    static Map<String, Object> pick(Map<String, String> from, String... keys) {
        Map<String, Object> o = new LinkedHashMap<>();
        for (String k : keys) o.put(k, from.get(k));
        return o;
    }

    /** The user's glucose rows by date, then meal. */
    static List<Map<String, String>> rowsOf(String user) {
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> r : glucoseRows) if (r.get("user_id").equals(user)) out.add(r);
        out.sort(Comparator.comparing((Map<String, String> r) -> r.get("record_date"))
                .thenComparingInt(r -> mealIndex(r.get("meal"))));
        return out;
    }

    static int mealIndex(String meal) {
        for (int i = 0; i < MEALS.length; i++) if (MEALS[i].equals(meal)) return i;
        return MEALS.length;
    }

    static String today() {
        return LocalDate.now().toString();
    }

    static String now() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    static double round2(double v) {
        return Math.round(v * 100) / 100.0;
    }

    // ---- JSON objects, written by StubServer.Json ----

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> o = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }
}

// Stand-in for the app's servers, for local runs and tests: the self-care controllers under
// /self_tool_hk/controller/ (glucose, medicines, medicine reminders; the dashboard is in
// ToolsDashboard). State is kept in memory and seeded from stubs/data/tools_seed.tsv.

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * Routes a controller name, HTTP method and section parameter to in-memory handlers for glucose
 * indicators, readings and reminders, medicines, and medicine reminders, and replies with a status
 * and a JSON body. The dashboard controller is passed on to ToolsDashboard. handle is
 * synchronized, so requests change the shared state one at a time. A Missing,
 * NumberFormatException or DateTimeParseException becomes a 400 reply carrying the exception
 * message. The static block fills the sort table, then replays the seed file as POST requests
 * through handle. A seed line that fails throws during class initialization, so the class cannot
 * be used.
 */
public final class Controllers extends ToolsBase {

    public static final class Result {
        public final int status;
        public final String body;

        Result(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }

    static final String[] IND_KEYS = {"custom_low_glucose_value", "custom_low_glucose_unit",
            "custom_normal_glucose_lower", "custom_normal_glucose_upper", "custom_normal_glucose_unit",
            "custom_high_glucose_value", "custom_high_glucose_unit"};
    static final String[] ROW_KEYS = {"record_date", "meal", "before_meal_value", "after_meal_value",
            "before_meal_indicator_unit", "after_meal_indicator_unit", "remark"};
    static final String[] MEDIC_KEYS = {"medic_name", "medic_doctor", "medic_reason", "medic_start_date",
            "medic_end_date", "medic_other", "medic_method", "medic_freq_unit", "medic_freq_value",
            "medic_quan_unit", "medic_quan_value", "medic_doctor_remark", "medic_doctor_other"};

    /** The medicine list's sort codes and the field each sorts by. */
    static final Map<String, String> SORTS = new HashMap<>();

    static {
        SORTS.put("sortrecord", "record_date");
        SORTS.put("sortstart", "medic_start_date");
        SORTS.put("sortend", "medic_end_date");
        SORTS.put("sortmedic", "medic_name");
        SORTS.put("sortreason", "medic_reason");
        SORTS.put("sorttreat", "medic_method");
        seed();
    }

    public static synchronized Result handle(String controller, String method, Map<String, String> params,
                                             Map<String, byte[]> files) {
        try {
            switch (controller) {
                case "glucoseController.php":
                    return glucose(method, params);
                case "medicController.php":
                    return medic(method, params);
                case "medicAlertController.php":
                    return medicAlert(method, params);
                case "dashboardController.php":
                    return ToolsDashboard.handle(method, params, files);
                default:
                    return notFound();
            }
        } catch (Missing | NumberFormatException | DateTimeParseException e) {
            return new Result(400, e.getMessage());
        }
    }

    // ---- glucoseController.php ----

    static Result glucose(String method, Map<String, String> p) {
        String user = need(p, "user_id");
        switch (method + " " + p.getOrDefault("section", "")) {
            case "GET getUnit":
                return ok(obj("unit", unit(user)));
            case "GET s1": {
                String date = need(p, "record_date");
                Map<String, String> ind = latest(indicators, user, date);
                Map<String, String> percent = latest(percents, user, date);
                return ok(obj("indicator", ind == null ? null : pick(ind, IND_KEYS),
                        "last_percent", percent == null ? null : percent.get("blood_glocuse_percent")));
            }
            case "POST s1":
                copy(p, dated(indicators, user, need(p, "record_date")), IND_KEYS);
                if (p.containsKey("custom_low_glucose_unit")) units.put(user, p.get("custom_low_glucose_unit"));
                return done();
            case "POST s1p": {
                String date = need(p, "record_date");
                String value = need(p, "blood_glocuse_percent");
                percents.removeIf(r -> r.get("user_id").equals(user) && r.get("record_date").equals(date));
                if (!value.isEmpty()) dated(percents, user, date).put("blood_glocuse_percent", value);
                return done();
            }
            case "POST s2": {
                String date = need(p, "record_date");
                String meal = need(p, "meal");
                Map<String, String> row = null;
                for (Map<String, String> r : glucoseRows)
                    if (r.get("user_id").equals(user) && r.get("record_date").equals(date) && r.get("meal").equals(meal))
                        row = r;
                if ("REMOVE".equals(p.get("opt"))) {
                    glucoseRows.remove(row);
                    return done();
                }
                if (row == null) {
                    row = new HashMap<>();
                    row.put("user_id", user);
                    glucoseRows.add(row);
                }
                copy(p, row, ROW_KEYS);
                return done();
            }
            case "GET getEvent": {
                List<Object> out = new ArrayList<>();
                for (Map<String, String> r : rowsOf(user)) out.add(pick(r, ROW_KEYS));
                return ok(out);
            }
            case "GET s3":
                if ("SPECIFIC".equals(p.get("opt"))) {
                    Rec r = glucoseAlerts.find(user, order(p));
                    return r == null ? notFound() : ok(alertJson(r));
                }
                return ok(alertList(glucoseAlerts, user, p));
            case "POST s3":
                copy(p, alertFor(glucoseAlerts, user, p).f, "remind", "total_day", "start_time", "end_time");
                return done();
            case "POST alert_day":
                return alertDay(glucoseAlerts, user, p);
            case "POST alert_time":
                return alertTime(glucoseAlerts, user, p, true);
            case "POST removeAlert":
                return removeRec(glucoseAlerts, user, order(p));
            default:
                return notFound();
        }
    }

    // ---- medicController.php: medicines, keyed by user_id + medic_order ----

    static Result medic(String method, Map<String, String> p) {
        String user = need(p, "user_id");
        switch (method + " " + p.getOrDefault("section", "")) {
            case "GET ": {
                String key = SORTS.getOrDefault(p.get("sort"), "record_date");
                List<Rec> list = medics.of(user);
                Comparator<Rec> by = key.equals("medic_reason")
                        ? Comparator.comparingInt(r -> Integer.parseInt(r.f.get(key)))
                        : Comparator.comparing(r -> r.f.getOrDefault(key, ""));
                list.sort(by.thenComparingInt(r -> r.order));
                List<Object> records = new ArrayList<>();
                for (Rec r : list.subList(0, Math.min(list.size(), pageSize(p)))) records.add(medicJson(r));
                return ok(obj("total_record", list.size(), "record", records));
            }
            case "GET getEvent":
                return ok(events(medics, user));
            case "POST ": {
                int order = Integer.parseInt(need(p, "medic_order"));
                Rec m = medics.find(user, order);
                if (m == null) {
                    m = medics.create(user, order);
                    m.f.put("record_date", p.getOrDefault("record_date", today()));
                    m.f.put("medic_reason", "999");
                    m.f.put("medic_method", "999");
                }
                copy(p, m.f, MEDIC_KEYS);
                m.f.put("updated_at", now());
                return done();
            }
            case "GET getByOrder": {
                Rec m = medics.find(user, Integer.parseInt(need(p, "medic_order")));
                return m == null ? notFound() : ok(medicJson(m));
            }
            case "POST removeAlert":
                return removeRec(medics, user, Integer.parseInt(need(p, "medic_order")));
            case "POST alert_time":
                return alertTime(medics, user, p, false);
            default:
                return notFound();
        }
    }

    static Map<String, Object> medicJson(Rec m) {
        Map<String, Object> o = obj("id", m.id, "medic_order", "" + m.order,
                "record_date", m.f.get("record_date"), "updated_at", m.f.get("updated_at"));
        o.putAll(pick(m.f, MEDIC_KEYS));
        o.put("alert_time", timesJson(m));
        return o;
    }

    // ---- medicAlertController.php: medicine reminders ----

    static Result medicAlert(String method, Map<String, String> p) {
        String user = need(p, "user_id");
        switch (method + " " + p.getOrDefault("section", "")) {
            case "GET s3":
                return ok(alertList(medicAlerts, user, p));
            case "GET getEvent":
                return ok(events(medicAlerts, user));
            case "POST main":
                copy(p, alertFor(medicAlerts, user, p).f, "remind", "total_day", "start_time", "end_time");
                return done();
            case "GET getAlertByOrder": {
                Rec r = medicAlerts.find(user, order(p));
                if (r == null) return notFound();
                List<Object> avail = new ArrayList<>();
                for (Rec m : medics.of(user))
                    if (m.f.get("medic_name") != null && !m.f.get("medic_name").isEmpty())
                        avail.add(obj("id", m.id, "medic_name", m.f.get("medic_name")));
                return ok(obj("record", alertJson(r), "avail_medic_list", avail));
            }
            case "POST alert_day":
                return alertDay(medicAlerts, user, p);
            case "POST addMedic": {
                Rec r = medicAlerts.find(user, order(p));
                Rec m = medics.byId(Integer.parseInt(need(p, "medic_id")));
                if (r == null || m == null || !m.user.equals(user)) return notFound();
                r.medics.remove((Integer) m.id);
                if (!need(p, "is_add").equals("1")) return done();
                r.medics.add(m.id);
                return ok(medicJson(m));
            }
            case "POST alert_time":
                return alertTime(medicAlerts, user, p, true);
            case "POST removeAlert":
                return removeRec(medicAlerts, user, order(p));
            default:
                return notFound();
        }
    }

    // ---- shared by the reminder sections ----

    static int order(Map<String, String> p) {
        return Integer.parseInt(need(p, "alert_order"));
    }

    static int pageSize(Map<String, String> p) {
        return p.containsKey("pagesize") ? Integer.parseInt(p.get("pagesize")) : Integer.MAX_VALUE;
    }

    /** The reminder named by alert_order, created (with record_date) when it does not exist yet. */
    static Rec alertFor(Book b, String user, Map<String, String> p) {
        Rec r = b.find(user, order(p));
        if (r == null) {
            r = b.create(user, order(p));
            r.f.put("record_date", p.getOrDefault("record_date", today()));
        }
        return r;
    }

    static Map<String, Object> alertJson(Rec r) {
        Map<String, Object> o = obj("alert_order", "" + r.order, "record_date", r.f.get("record_date"),
                "remind", r.f.get("remind"), "start_time", r.f.get("start_time"), "end_time", r.f.get("end_time"),
                "total_day", r.f.get("total_day"));
        if (medicAlerts.all.contains(r)) {
            List<Object> list = new ArrayList<>();
            for (int id : r.medics) list.add(obj("medic_id", "" + id, "details", medicJson(medics.byId(id))));
            o.put("medic_list", list);
        }
        List<Object> days = new ArrayList<>();
        for (String d : r.days) days.add(obj("remind_day", d));
        o.put("alert_day", days);
        o.put("alert_time", timesJson(r));
        return o;
    }

    static Map<String, Object> alertList(Book b, String user, Map<String, String> p) {
        List<Rec> list = b.of(user);
        List<Object> records = new ArrayList<>();
        for (Rec r : list.subList(0, Math.min(list.size(), pageSize(p)))) records.add(alertJson(r));
        return obj("total_record", list.size(), "record", records);
    }

    static List<Object> events(Book b, String user) {
        TreeSet<String> dates = new TreeSet<>();
        for (Rec r : b.of(user)) dates.add(r.f.get("record_date"));
        List<Object> out = new ArrayList<>();
        for (String d : dates) out.add(obj("record_date", d));
        return out;
    }

    static List<Object> timesJson(Rec r) {
        List<Object> out = new ArrayList<>();
        for (String t : r.times) out.add(obj("remind_time", t));
        return out;
    }

    /** Adds the comma lists some saves carry along: remind_time_list, remind_day_list, medic_alert_list. */
    static void takeLists(Rec r, Map<String, String> p) {
        copy(p, r.f, "remind", "start_time", "end_time");
        for (String t : split(p.get("remind_time_list"))) addTime(r, t);
        for (String d : split(p.get("remind_day_list"))) if (!r.days.contains(d)) r.days.add(d);
        for (String id : split(p.get("medic_alert_list"))) {
            Rec m = medics.byId(Integer.parseInt(id));
            if (m != null && m.user.equals(r.user) && !r.medics.contains(m.id)) r.medics.add(m.id);
        }
    }

    static List<String> split(String list) {
        List<String> out = new ArrayList<>();
        if (list != null) for (String s : list.split(",")) if (!s.trim().isEmpty()) out.add(s.trim());
        return out;
    }

    static void addTime(Rec r, String time) {
        if (!r.times.contains(time)) r.times.add(time);
        Collections.sort(r.times);
    }

    static Result alertDay(Book b, String user, Map<String, String> p) {
        String opt = p.getOrDefault("opt", "");
        if (opt.isEmpty()) {
            Rec r = alertFor(b, user, p);
            String day = need(p, "remind_day");
            if (!r.days.contains(day)) r.days.add(day);
            takeLists(r, p);
            return done();
        }
        Rec r = b.find(user, order(p));
        if (r == null) return notFound();
        if (opt.equals("REMOVEALL")) r.days.clear();
        else if (opt.equals("REMOVE")) r.days.remove(need(p, "remind_day"));
        else return notFound();
        return done();
    }

    /** Adds or removes (opt=REMOVE) one time; replies the full remaining list [{remind_time}]. */
    static Result alertTime(Book b, String user, Map<String, String> p, boolean isReminder) {
        String time = need(p, "remind_time");
        boolean remove = "REMOVE".equals(p.get("opt"));
        Rec r = isReminder && !remove ? alertFor(b, user, p) : b.find(user, order(p));
        if (r == null) return notFound();
        if (remove) {
            r.times.remove(time);
        } else {
            addTime(r, time);
            if (isReminder) takeLists(r, p);
        }
        return ok(timesJson(r));
    }

    static Result removeRec(Book b, String user, int order) {
        Rec r = b.find(user, order);
        if (r == null) return notFound();
        b.remove(r);
        if (b == medics) for (Rec a : medicAlerts.all) a.medics.remove((Integer) r.id);
        return done();
    }

    // ---- seed ----

    /**
     * Replays stubs/data/tools_seed.tsv (folder from the system property stubs.data) as POSTs:
     * each line is controller, section ("-" for none), then key=value fields, tab-separated.
     */
    static void seed() {
        String dir = System.getProperty("stubs.data", "stubs/data");
        List<String> lines;
        try {
            lines = Files.readAllLines(Paths.get(dir, "tools_seed.tsv"), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read the tools seed in " + dir, e);
        }
        for (String line : lines) {
            if (line.trim().isEmpty() || line.startsWith("#")) continue;
            String[] cols = line.split("\t");
            Map<String, String> p = new HashMap<>();
            if (!cols[1].equals("-")) p.put("section", cols[1]);
            for (int i = 2; i < cols.length; i++) {
                int eq = cols[i].indexOf('=');
                p.put(cols[i].substring(0, eq), cols[i].substring(eq + 1));
            }
            Result r = handle(cols[0], "POST", p, new HashMap<>());
            if (r.status != 200) throw new IllegalStateException("seed line failed (" + r.status + "): " + line);
        }
    }
}

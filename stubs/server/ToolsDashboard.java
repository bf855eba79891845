// Stand-in for the app's servers, for local runs and tests: dashboardController.php (notices,
// calendar events, chart data, the home page summary and card order, photo upload). Computed from
// the state in ToolsBase and, for the food diary, from Store.

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

final class ToolsDashboard extends ToolsBase {

    /** The home page cards; glucose, calorie and sugar are on, the rest off. */
    static final String[] CARDS = {"bp_upper", "bp_lower", "glucose", "temp", "fat", "waist", "bmi", "calorie",
            "emotion", "exercise", "weight", "sugar"};
    static final List<String> CARDS_ON = Arrays.asList("glucose", "calorie", "sugar");
    static final List<String> GRAPH_CATS = Arrays.asList("weight", "waist", "fat", "bmi", "exercise", "glucose",
            "upper_pressure", "lower_pressure", "emotion", "temp", "calorie", "carbon");
    /** The thresholds the glucose page shows while none are saved, in mmol/L. */
    static final Map<String, String> DEFAULT_IND = new HashMap<>();
    /** The first day searched for diary days; the guest's sample data begins in 2017. */
    static final LocalDate DIARY_FROM = LocalDate.of(2016, 1, 1);
    /** Notices are listed up to this many days after today. */
    static final int NOTICE_DAYS_AHEAD = 30;

    /** is_finished per user|notice_id|notice_date. */
    static final Map<String, String> finished = new HashMap<>();
    /** Notice id per reminder and time, handed out on first use so that it stays the same. */
    static final Map<String, Integer> noticeIds = new HashMap<>();
    static final List<byte[]> uploads = new ArrayList<>();

    static {
        DEFAULT_IND.put("custom_low_glucose_value", "3.9");
        DEFAULT_IND.put("custom_normal_glucose_lower", "4.0");
        DEFAULT_IND.put("custom_normal_glucose_upper", "6.0");
        DEFAULT_IND.put("custom_high_glucose_value", "7.8");
    }

    static Controllers.Result handle(String method, Map<String, String> p, Map<String, byte[]> files) {
        String section = p.getOrDefault("section", "");
        if (method.equals("POST") && section.isEmpty()) {
            byte[] file = files == null ? null : files.get("files[]");
            if (file == null) throw new Missing("files[]");
            uploads.add(file);
            return done();
        }
        String user = need(p, "user_id");
        switch (method + " " + section) {
            case "GET getNoticeForApp":
                return ok(notices(user));
            case "POST updateAlertForApp":
                finished.put(user + "|" + need(p, "notice_id") + "|" + need(p, "notice_date"), need(p, "is_finished"));
                return done();
            case "GET getEventForApp": {
                Set<String> days = new LinkedHashSet<>();
                for (Map<String, String> r : rowsOf(user)) days.add(r.get("record_date"));
                List<Object> glucose = new ArrayList<>();
                for (String d : days) glucose.add(obj("record_date", d));
                List<Object> diary = new ArrayList<>();
                for (LocalDate d = DIARY_FROM; !d.isAfter(LocalDate.now()); d = d.plusDays(1))
                    if (!food(user, d.toString(), "carbohydrate").isEmpty()) diary.add(obj("record_date", d.toString()));
                return ok(Arrays.asList(glucose, diary));
            }
            case "GET graphForApp":
                return graph(user, p);
            case "GET summary":
                return ok(summary(user, need(p, "record_date")));
            case "GET order": {
                Map<String, Object> o = obj("user_id", user);
                for (String card : CARDS) o.put(card, CARDS_ON.contains(card) ? "1" : "0");
                return ok(o);
            }
            default:
                return notFound();
        }
    }

    // ---- notices ----

    static List<Map<String, Object>> notices(String user) {
        List<Map<String, Object>> out = new ArrayList<>();
        addNotices(out, glucoseAlerts, user, "glucose");
        addNotices(out, medicAlerts, user, "medic");
        out.sort(Comparator.comparing((Map<String, Object> n) -> (String) n.get("day"))
                .thenComparing(n -> (String) n.get("remind_time")));
        return out;
    }

    /**
     * One notice per time on each day of the reminder's date range whose weekday it names, up to
     * NOTICE_DAYS_AHEAD after today.
     */
    static void addNotices(List<Map<String, Object>> out, Book b, String user, String type) {
        LocalDate last = LocalDate.now().plusDays(NOTICE_DAYS_AHEAD);
        for (Rec r : b.of(user)) {
            String start = r.f.get("start_time");
            String end = r.f.get("end_time");
            if (start == null || start.isEmpty() || end == null || end.isEmpty()) continue;
            LocalDate to = LocalDate.parse(end).isAfter(last) ? last : LocalDate.parse(end);
            for (LocalDate d = LocalDate.parse(start); !d.isAfter(to); d = d.plusDays(1)) {
                if (!r.days.contains(d.getDayOfWeek().name().toLowerCase(Locale.ROOT))) continue;
                for (String time : r.times) {
                    String id = "" + noticeIds.computeIfAbsent(type + r.id + "|" + time, k -> noticeIds.size() + 1);
                    out.add(obj("day", d.toString(), "record_date", r.f.get("record_date"), "alert_order", "" + r.order,
                            "alert_type", type, "remind_time", time, "remind_msg", message(r, type), "id", id,
                            "is_finished", "1".equals(finished.get(user + "|" + id + "|" + d)) ? 1 : 0));
                }
            }
        }
    }

    /** The reminder's message code made readable, with the names of a medicine reminder's medicines. */
    static String message(Rec r, String type) {
        String msg = r.f.getOrDefault("remind", "").replace('_', ' ');
        List<String> names = new ArrayList<>();
        if (type.equals("medic"))
            for (int id : r.medics) if (medics.byId(id) != null) names.add(medics.byId(id).f.getOrDefault("medic_name", ""));
        return names.isEmpty() ? msg : msg + " (" + String.join(", ", names) + ")";
    }

    // ---- charts ----

    /** One key per day that has data: glucose rows, or the diary's carbohydrate/calorie totals. */
    static Controllers.Result graph(String user, Map<String, String> p) {
        String cat = need(p, "cat");
        if (!GRAPH_CATS.contains(cat)) return notFound();
        LocalDate start = LocalDate.parse(need(p, "start"));
        LocalDate end = LocalDate.parse(need(p, "end"));
        String unit = p.getOrDefault("unit", unit(user));
        List<Map<String, String>> rows = rowsOf(user);
        List<Object> events = new ArrayList<>();
        Map<String, Object> out = obj("all_events", events, "start", start.toString(), "end", end.toString());
        for (LocalDate d = start; !d.isAfter(end); d = d.plusDays(1)) {
            String day = d.toString();
            List<Object> items = new ArrayList<>();
            if (cat.equals("glucose")) {
                for (Map<String, String> r : rows) if (r.get("record_date").equals(day)) items.add(glucoseItem(user, r, unit));
            } else if (cat.equals("carbon") || cat.equals("calorie")) {
                Map<String, Float> meals = food(user, day, cat.equals("carbon") ? "carbohydrate" : "calorie");
                if (!meals.isEmpty()) {
                    Map<String, Object> item = obj("record_date", day);
                    if (cat.equals("carbon")) {
                        for (String meal : new String[]{"a", "b", "c", "d", "e", "f"})
                            item.put(meal, meals.containsKey(meal) ? round2(meals.get(meal)) : null);
                    } else {
                        item.put("total_energy", round2(total(meals)));
                    }
                    items.add(item);
                }
            }
            if (!items.isEmpty()) {
                out.put(day, items);
                events.add(obj("record_date", day));
            }
        }
        return ok(out);
    }

    /** A glucose row with the thresholds in force that day, all in the given unit. */
    static Map<String, Object> glucoseItem(String user, Map<String, String> row, String unit) {
        Map<String, Object> o = obj("record_date", row.get("record_date"), "meal", row.get("meal"),
                "before_meal_value", convert(row.get("before_meal_value"), row.get("before_meal_indicator_unit"), unit),
                "after_meal_value", convert(row.get("after_meal_value"), row.get("after_meal_indicator_unit"), unit));
        Map<String, String> ind = latest(indicators, user, row.get("record_date"));
        String[][] keys = {{"custom_low_glucose_value", "custom_low_glucose_unit"},
                {"custom_normal_glucose_lower", "custom_normal_glucose_unit"},
                {"custom_normal_glucose_upper", "custom_normal_glucose_unit"},
                {"custom_high_glucose_value", "custom_high_glucose_unit"}};
        for (String[] k : keys)
            o.put(k[0], ind == null ? convert(DEFAULT_IND.get(k[0]), "mmol", unit) : convert(ind.get(k[0]), ind.get(k[1]), unit));
        return o;
    }

    /** A glucose value converted between "mmol" and "mg" (mg = mmol * 18.018, as on the glucose page); null when empty. */
    static Double convert(String value, String from, String to) {
        if (value == null || value.isEmpty()) return null;
        double v = Double.parseDouble(value);
        boolean fromMg = "mg".equals(from);
        boolean toMg = "mg".equals(to);
        if (fromMg != toMg) v = toMg ? v * 18.018 : v / 18.018;
        return round2(v);
    }

    /**
     * The day's diary total of one food field per meal letter a..f, added up like the diary page:
     * round(value * qty * ratio * 100 / quantity) / 100 per item. Items with qty 0 are left out.
     */
    static Map<String, Float> food(String user, String date, String field) {
        Map<String, Float> meals = new TreeMap<>();
        String selection = Store.selection(user, date);
        if (selection == null) return meals;
        for (String item : selection.split("!")) {
            int us = item.indexOf('_');
            int at = item.indexOf('@');
            if (us < 0 || at < us || num(item.substring(at + 1)) <= 0) continue;
            Map<String, String> f = Store.food(Integer.parseInt(item.substring(0, us)));
            int quantity = f == null ? 0 : (int) num(f.get("quantity"));
            float value = quantity == 0 ? 0
                    : Math.round(num(f.get(field)) * num(item.substring(at + 1)) * num(f.get("ratio")) * 100 / quantity) / 100f;
            meals.merge(item.substring(us + 1, at), value, Float::sum);
        }
        return meals;
    }

    static float num(String s) {
        try {
            return Float.parseFloat(s);
        } catch (RuntimeException e) {
            return 0;
        }
    }

    static float total(Map<String, Float> meals) {
        float sum = 0;
        for (float v : meals.values()) sum += v;
        return sum;
    }

    // ---- home page summary ----

    /**
     * GuestData.DASHBOARD_SUMMARY_JSON's shape. glucose (the day's mean reading in the user's
     * unit), calorie and sugar (the day's diary calories and carbohydrate grams) compare the
     * latest day with data on or before date to the one before it; the other keys hold nulls.
     */
    static Map<String, Object> summary(String user, String date) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (String k : new String[]{"weight", "bmi", "fat", "temp"}) out.put(k, trend(new ArrayList<>()));
        out.put("glucose", trend(glucoseDays(user, date)));
        out.put("medic", trend(new ArrayList<>()));
        out.put("up_pressure", obj("current", null));
        out.put("low_pressure", obj("current", null));
        out.put("exe", obj("current", null, "prev", null));
        out.put("calorie", trend(foodDays(user, date, "calorie")));
        out.put("sugar", trend(foodDays(user, date, "carbohydrate")));
        return out;
    }

    /** {current, prev, diff} from day values, latest first. */
    static Map<String, Object> trend(List<Double> values) {
        Double current = values.size() > 0 ? round2(values.get(0)) : null;
        Double prev = values.size() > 1 ? round2(values.get(1)) : null;
        return obj("current", current, "prev", prev, "diff", prev == null ? null : round2(current - prev));
    }

    static List<Double> glucoseDays(String user, String date) {
        Map<String, List<Double>> byDay = new TreeMap<>(Comparator.reverseOrder());
        for (Map<String, String> r : rowsOf(user)) {
            if (r.get("record_date").compareTo(date) > 0) continue;
            for (String k : new String[]{"before_meal", "after_meal"}) {
                Double v = convert(r.get(k + "_value"), r.get(k + "_indicator_unit"), unit(user));
                if (v != null) byDay.computeIfAbsent(r.get("record_date"), d -> new ArrayList<>()).add(v);
            }
        }
        List<Double> out = new ArrayList<>();
        for (List<Double> values : byDay.values()) {
            double sum = 0;
            for (double v : values) sum += v;
            out.add(sum / values.size());
        }
        return out;
    }

    /** Day totals of the two latest diary days within a year up to date. */
    static List<Double> foodDays(String user, String date, String field) {
        List<Double> out = new ArrayList<>();
        LocalDate d = LocalDate.parse(date);
        for (int i = 0; i <= 366 && out.size() < 2; i++, d = d.minusDays(1)) {
            Map<String, Float> meals = food(user, d.toString(), field);
            if (!meals.isEmpty()) out.add((double) total(meals));
        }
        return out;
    }
}

// Stand-in for the app's servers, for local runs and tests: the actions of
// /foodbank_apps/_api/api_service.php (login, diary, bookmarks, plan, meal targets) over Store's
// in-memory state. Every reply is {"result","data","error_msg"}.

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ApiService {

    static final String[] MEALS = {"breakfast", "lightbreak", "lunch", "tea", "dinner", "nightsnack"};

    static String handle(Map<String, String> p) {
        synchronized (Store.class) {
            try {
                String action = p.getOrDefault("action", "");
                if (action.equals("login")) return ok(login(p));
                Store.User u = Store.users.get(p.get("user_id"));
                if (u == null) throw new IllegalArgumentException("Unknown user");
                if (action.equals("update_push_id")) {
                    // Sent right after login, with no token.
                    u.pushId = p.get("push_id");
                    u.pushApp = p.get("app");
                    return ok(new LinkedHashMap<>());
                }
                if (!u.tokens.contains(p.get("user_token"))) throw new IllegalArgumentException("Invalid token");
                switch (action) {
                    case "sync": return ok(sync(u.id, p.get("data")));
                    case "update_food_selection": return ok(updateFoodSelection(u.id, p));
                    case "check_food_selection": return ok(checkFoodSelection(u.id, p));
                    case "remove_food_selection": return ok(removeFoodSelection(u.id, p));
                    case "update_record": return ok(updateRecord(u.id, p));
                    case "update_bookmark": return ok(updateBookmark(u.id, p));
                    case "insert_carbon_food": return ok(insertCarbonFood(u.id, p));
                    case "update_carbon_food": return ok(updateCarbonFood(u.id, p));
                    case "remove_carbon_food": return ok(removeCarbonFood(u.id, p));
                    case "sync_plan_data": return ok(syncPlanData(u.id));
                    case "update_fe_setting": return ok(updateFeSetting(u.id, p));
                    default: throw new IllegalArgumentException("Unknown action: " + action);
                }
            } catch (Exception e) {
                return fail(e.getMessage() == null ? e.toString() : e.getMessage());
            }
        }
    }

    static String ok(Object data) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("result", "true");
        m.put("data", data);
        m.put("error_msg", "");
        return StubServer.Json.write(m);
    }

    static String fail(String message) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("result", "false");
        m.put("data", "");
        m.put("error_msg", message);
        return StubServer.Json.write(m);
    }

    static Map<String, Object> login(Map<String, String> p) {
        Store.User u = Store.userByName(p.getOrDefault("user_name", ""));
        if (u == null || !u.password.equals(p.get("user_pwd")))
            throw new IllegalArgumentException("Wrong user name or password");
        String token = UUID.randomUUID().toString().replace("-", "");
        u.tokens.add(token);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", u.id);
        m.put("token", token);
        m.put("name", u.name);
        m.put("gender", u.gender);
        return m;
    }

    /** Takes in the app's unsent changes (if any), then replies with everything stored for the user. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> sync(String userId, String data) {
        if (data != null && !data.trim().isEmpty()) {
            for (Object o : (List<Object>) StubServer.Json.parse(data)) {
                Map<String, Object> pending = (Map<String, Object>) o;
                if (pending.containsKey("bookmarks")) {
                    for (Object b : (List<Object>) pending.get("bookmarks")) {
                        Map<String, Object> bm = (Map<String, Object>) b;
                        Store.Bookmark stored = Store.bookmarks.computeIfAbsent(userId, k -> new Store.Bookmark());
                        stored.list = String.valueOf(bm.get("bookmark_list"));
                        stored.lastUpdate = String.valueOf(bm.get("last_update"));
                    }
                }
                if (pending.containsKey("records")) {
                    for (Object r : (List<Object>) pending.get("records")) {
                        Map<String, Object> rec = (Map<String, Object>) r;
                        Store.Day d = Store.day(userId, String.valueOf(rec.get("record_date")));
                        String weight = String.valueOf(rec.get("today_weight"));
                        // The app writes a missing weight as "null"; the reply must stay a number.
                        d.weight = weight.equals("null") ? "0" : weight;
                        d.isKg = Integer.parseInt(String.valueOf(rec.get("is_kg")));
                        d.selection = String.valueOf(rec.get("food_selection"));
                        d.createDt = String.valueOf(rec.get("create_date"));
                        d.updateDt = String.valueOf(rec.get("last_date"));
                    }
                }
            }
        }
        Map<String, Object> m = new LinkedHashMap<>();
        Store.Bookmark b = Store.bookmarks.get(userId);
        if (b != null) {
            Map<String, Object> bm = new LinkedHashMap<>();
            bm.put("bookmark_list", b.list);
            bm.put("last_update", b.lastUpdate);
            m.put("bookmark", bm);
        }
        List<Object> records = new ArrayList<>();
        for (Map.Entry<String, Store.Day> e : Store.days(userId).entrySet()) {
            Store.Day d = e.getValue();
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("record_dt", e.getKey());
            r.put("weight", d.weight);
            r.put("is_kg", d.isKg);
            r.put("selection", d.selection);
            r.put("create_dt", d.createDt);
            r.put("update_dt", d.updateDt);
            records.add(r);
        }
        m.put("record", records);
        m.put("plan", planRows(userId));
        return m;
    }

    /** "<id>_<meal>@<qty>!..." as an ordered map "<id>_<meal>" -> qty. */
    static LinkedHashMap<String, String> parseSelection(String text) {
        LinkedHashMap<String, String> m = new LinkedHashMap<>();
        for (String entry : text.split("!")) {
            String[] kv = entry.split("@");
            if (kv.length == 2 && !kv[0].isEmpty() && !kv[1].isEmpty()) m.put(kv[0], kv[1]);
        }
        return m;
    }

    static String formatSelection(Map<String, String> m) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : m.entrySet()) sb.append(e.getKey()).append('@').append(e.getValue()).append('!');
        return sb.toString();
    }

    /** Sets the sent meal quantities of one food in the day's selection; a zero removes that meal's entry. */
    static Object updateFoodSelection(String userId, Map<String, String> p) {
        LinkedHashMap<String, String> sent = parseSelection(p.getOrDefault("selection", ""));
        Store.Day d = Store.day(userId, p.get("record_dt"));
        LinkedHashMap<String, String> sel = parseSelection(d.selection);
        for (Map.Entry<String, String> e : sent.entrySet()) {
            if (Float.parseFloat(e.getValue()) == 0f) sel.remove(e.getKey());
            else sel.put(e.getKey(), e.getValue());
        }
        d.selection = formatSelection(sel);
        d.updateDt = Store.now();
        return new LinkedHashMap<>();
    }

    static Object checkFoodSelection(String userId, Map<String, String> p) {
        String text = Store.selection(userId, p.get("record_dt"));
        LinkedHashMap<String, String> sel = parseSelection(text == null ? "" : text);
        Map<String, Object> m = new LinkedHashMap<>();
        for (String meal : new String[]{"a", "b", "c", "d", "e", "f"})
            m.put(meal, sel.getOrDefault(p.get("food_id") + "_" + meal, "0"));
        return m;
    }

    /** Removes the "<id>_<meal>!..." entries from the day's selection. */
    static Object removeFoodSelection(String userId, Map<String, String> p) {
        Store.Day d = Store.days(userId).get(p.get("record_dt"));
        if (d == null) throw new IllegalArgumentException("Record not found");
        LinkedHashMap<String, String> sel = parseSelection(d.selection);
        for (String key : p.getOrDefault("selection", "").split("!")) sel.remove(key);
        d.selection = formatSelection(sel);
        d.updateDt = Store.now();
        return new LinkedHashMap<>();
    }

    static Object updateRecord(String userId, Map<String, String> p) {
        Store.Day d = Store.day(userId, p.get("record_dt"));
        d.weight = String.valueOf(Float.parseFloat(p.get("today_weight")));
        d.isKg = Integer.parseInt(p.get("is_kg"));
        d.updateDt = Store.now();
        return new LinkedHashMap<>();
    }

    /** bookmark = food id, insert "1" adds it to the comma-separated list, "0" removes it. */
    static Object updateBookmark(String userId, Map<String, String> p) {
        Store.Bookmark b = Store.bookmarks.computeIfAbsent(userId, k -> new Store.Bookmark());
        String food = p.get("bookmark").trim();
        List<String> ids = new ArrayList<>();
        for (String s : b.list.split(",")) if (!s.trim().isEmpty() && !s.trim().equals(food)) ids.add(s.trim());
        if ("1".equals(p.get("insert"))) ids.add(food);
        b.list = String.join(",", ids);
        b.lastUpdate = Store.now();
        return new LinkedHashMap<>();
    }

    static Object insertCarbonFood(String userId, Map<String, String> p) {
        int foodId = Integer.parseInt(p.get("food_id"));
        Map<Integer, Store.Plan> plan = Store.plan(userId);
        // A food already in the plan stays as it is; the app then tells the user it is there.
        if (plan.containsKey(foodId)) return new LinkedHashMap<>();
        Store.Plan row = new Store.Plan();
        row.foodId = foodId;
        row.intakeDate = p.get("record_dt");
        row.createdAt = row.updatedAt = Store.now();
        plan.put(foodId, row);
        return new LinkedHashMap<>();
    }

    static Object updateCarbonFood(String userId, Map<String, String> p) {
        Store.Plan row = Store.plan(userId).get(Integer.parseInt(p.get("food_id")));
        if (row == null) throw new IllegalArgumentException("The food is not in the plan");
        row.quant = String.valueOf(Float.parseFloat(p.get("qty")));
        row.chosen = Integer.parseInt(p.get("chosen"));
        row.updatedAt = Store.now();
        return new LinkedHashMap<>();
    }

    static Object removeCarbonFood(String userId, Map<String, String> p) {
        if (Store.plan(userId).remove(Integer.parseInt(p.get("food_id"))) == null)
            throw new IllegalArgumentException("The food is not in the plan");
        return new LinkedHashMap<>();
    }

    static List<Object> planRows(String userId) {
        List<Object> rows = new ArrayList<>();
        for (Store.Plan row : Store.plan(userId).values()) {
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("intake_date", row.intakeDate);
            r.put("food_id", row.foodId);
            r.put("is_chosen", row.chosen);
            r.put("quant", row.quant);
            r.put("created_at", row.createdAt);
            r.put("updated_at", row.updatedAt);
            rows.add(r);
        }
        return rows;
    }

    static Map<String, Object> syncPlanData(String userId) {
        Map<String, Object> m = new LinkedHashMap<>();
        List<Object> record = new ArrayList<>();
        Store.Fe f = Store.fe.get(userId);
        if (f != null) {
            Map<String, Object> r = new LinkedHashMap<>();
            for (int i = 0; i < MEALS.length; i++) r.put(MEALS[i], f.meals[i]);
            r.put("created_dt", f.createdDt);
            r.put("updated_dt", f.updatedDt);
            record.add(r);
        }
        m.put("record", record);
        m.put("plan", planRows(userId));
        return m;
    }

    /** The six per-meal targets from the app's targets page. */
    static Object updateFeSetting(String userId, Map<String, String> p) {
        int[] meals = new int[MEALS.length];
        for (int i = 0; i < MEALS.length; i++) meals[i] = Integer.parseInt(p.get(MEALS[i]));
        Store.Fe f = Store.fe.get(userId);
        if (f == null) {
            f = new Store.Fe();
            f.createdDt = Store.now();
            Store.fe.put(userId, f);
        }
        f.meals = meals;
        f.updatedDt = Store.now();
        return new LinkedHashMap<>();
    }
}

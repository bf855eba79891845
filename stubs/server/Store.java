// Stand-in for the app's servers, for local runs and tests: the stub server's in-memory state,
// seeded at start from the tab-separated files in stubs/data/. Nothing is written back to disk.

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class Store {

    /** One account. A user may hold several tokens, one per login. */
    static class User {
        String id, userName, password, name;
        int gender;
        Set<String> tokens = new HashSet<>();
        String pushId, pushApp;
    }

    /** One diary day: weight and the food selection in the app's text form. */
    static class Day {
        String weight = "0", selection = "", createDt, updateDt;
        int isKg = -1;
    }

    /** One food in a user's carbohydrate plan. */
    static class Plan {
        String intakeDate, quant = "0", createdAt, updatedAt;
        int foodId, chosen;
    }

    static class Bookmark {
        String list = "", lastUpdate;
    }

    /** The six per-meal targets: breakfast, lightbreak, lunch, tea, dinner, nightsnack. */
    static class Fe {
        int[] meals = new int[6];
        String createdDt, updatedDt;
    }

    static final Map<String, User> users = new LinkedHashMap<>();
    static final Map<Integer, Map<String, String>> foods = new LinkedHashMap<>();
    static final Map<String, TreeMap<String, Day>> days = new HashMap<>();
    static final Map<String, Bookmark> bookmarks = new HashMap<>();
    static final Map<String, LinkedHashMap<Integer, Plan>> plans = new HashMap<>();
    static final Map<String, Fe> fe = new HashMap<>();

    static synchronized void load(Path dir) throws IOException {
        for (Map<String, String> r : readTsv(dir.resolve("users.tsv"))) {
            User u = new User();
            u.id = r.get("id");
            u.userName = r.get("user_name");
            u.password = r.get("password");
            u.name = r.get("name");
            u.gender = Integer.parseInt(r.get("gender"));
            users.put(u.id, u);
        }
        for (Map<String, String> r : readTsv(dir.resolve("foods.tsv")))
            foods.put(Integer.parseInt(r.get("id")), r);
        for (Map<String, String> r : readTsv(dir.resolve("records.tsv"))) {
            Day d = day(r.get("user_id"), r.get("record_dt"));
            d.weight = r.get("weight");
            d.isKg = Integer.parseInt(r.get("is_kg"));
            d.selection = r.get("selection");
            d.createDt = r.get("create_dt");
            d.updateDt = r.get("update_dt");
        }
    }

    /** Rows of a tab-separated file whose first non-comment line names the columns. */
    static List<Map<String, String>> readTsv(Path file) throws IOException {
        List<Map<String, String>> rows = new ArrayList<>();
        String[] header = null;
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] cells = line.split("\t", -1);
            if (header == null) {
                header = cells;
                continue;
            }
            Map<String, String> row = new LinkedHashMap<>();
            for (int i = 0; i < header.length; i++) row.put(header[i], i < cells.length ? cells[i] : "");
            rows.add(row);
        }
        return rows;
    }

    // ---- used by Controllers ----

    /** The day's food selection text (<foodId>_<meal a-f>@<qty>!...), or null when there is no such day. */
    public static synchronized String selection(String userId, String date) {
        TreeMap<String, Day> list = days.get(userId);
        Day d = list == null ? null : list.get(date);
        return d == null ? null : d.selection;
    }

    /** The catalogue row for a food (field -> value, as in foods.tsv), or null. */
    public static synchronized Map<String, String> food(int id) {
        return foods.get(id);
    }

    // ---- used by ApiService and StubServer ----

    static User userByName(String userName) {
        for (User u : users.values()) if (u.userName.equals(userName)) return u;
        return null;
    }

    /** Makes an account and returns it, or returns null when the user name is taken. */
    static synchronized User register(String userName, String password, String name, int gender) {
        if (userByName(userName) != null) return null;
        int id = 1000;
        for (String k : users.keySet()) id = Math.max(id, Integer.parseInt(k));
        User u = new User();
        u.id = String.valueOf(id + 1);
        u.userName = userName;
        u.password = password;
        u.name = name;
        u.gender = gender;
        users.put(u.id, u);
        return u;
    }

    /** The user's diary day, made empty when missing. */
    static Day day(String userId, String date) {
        TreeMap<String, Day> list = days.computeIfAbsent(userId, k -> new TreeMap<>());
        Day d = list.get(date);
        if (d == null) {
            d = new Day();
            d.createDt = d.updateDt = now();
            list.put(date, d);
        }
        return d;
    }

    static TreeMap<String, Day> days(String userId) {
        return days.computeIfAbsent(userId, k -> new TreeMap<>());
    }

    static LinkedHashMap<Integer, Plan> plan(String userId) {
        return plans.computeIfAbsent(userId, k -> new LinkedHashMap<>());
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}

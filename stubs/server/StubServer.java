// Stand-in for the app's servers, for local runs and tests: one HTTPS server on 127.0.0.1:443 that
// answers every host the app calls (stubs/hosts maps them here). Plain JDK, state in memory.
// Run from the project root: java -cp <classes> StubServer <keystore.p12> <password>

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Starts one HTTPS server with the key and password from a PKCS12 key store named on the command
 * line, and loads Store from stubs/data before accepting requests. Every request goes through
 * handle, which first reads the query parameters and then the body. On a duplicate key, the body
 * value replaces the query value. handle then dispatches by path to ApiService, Controllers, the
 * food catalogue, the photo files, or the register and password-help pages. Any exception becomes
 * a 500 reply with the exception text, and each exchange is closed afterwards.
 */
public class StubServer {

    static final Path DATA = Paths.get("stubs", "data");
    static final String CONTROLLER = "/self_tool_hk/controller/";
    static final String JSON = "application/json; charset=utf-8";
    static final String HTML = "text/html; charset=utf-8";
    static final String PHOTOS = "/foodbank_tool/photos/";
    static final String PHOTO_URL = "https://www.foodsync.example" + PHOTOS;
    static final String[] INT_FIELDS = {"version", "id", "quantity", "gram_per_unit", "isdisabled"};
    static final String[] PHOTO_FIELDS = {"photo_record", "photo_search", "photo_bookmark"};

    public static void main(String[] args) throws Exception {
        char[] password = args[1].toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[0])) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        Store.load(DATA);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", StubServer::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("Stub server listening on https://127.0.0.1:443");
    }

    static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            Map<String, String> params = new LinkedHashMap<>();
            Map<String, byte[]> files = new LinkedHashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), StandardCharsets.UTF_8, params);
            readBody(ex, params, files);

            if (path.equals("/foodbank_apps/_api/api_service.php") && method.equals("POST")) {
                send(ex, 200, JSON, ApiService.handle(params));
            } else if (path.startsWith(CONTROLLER)) {
                Controllers.Result r = Controllers.handle(path.substring(CONTROLLER.length()), method, params, files);
                send(ex, r.status, JSON, r.body);
            } else if (path.equals("/foodbank_tool/fbdb_json.php")) {
                String v = params.get("version");
                send(ex, 200, JSON, catalogue(v == null || v.isEmpty() ? 0 : Integer.parseInt(v)));
            } else if (path.startsWith(PHOTOS) && method.equals("GET")) {
                String name = path.substring(PHOTOS.length());
                Path file = DATA.resolve("photos").resolve(name);
                if (name.contains("/") || name.startsWith(".") || !Files.isRegularFile(file)) notFound(ex);
                else send(ex, 200, "image/jpeg", Files.readAllBytes(file));
            } else if (path.equals("/zh-hk/register") || path.equals("/zh-cn/register")) {
                if (method.equals("POST")) register(ex, params);
                else send(ex, 200, HTML, page("Register", REGISTER_FORM));
            } else if (path.equals("/zh-hk/pwdHelper") || path.equals("/zh-cn/pwdHelper")) {
                send(ex, 200, HTML, page("Password help",
                        "<p>Forgot your password? Passwords cannot be recovered here. Please contact the"
                        + " service team to have it reset, or register a new account.</p>"));
            } else {
                notFound(ex);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=utf-8", "Internal error: " + e);
        } finally {
            ex.close();
        }
    }

    /** The foods newer than the app's catalogue version, as the top-level JSON array SyncTask reads. */
    static String catalogue(int version) {
        List<Object> list = new ArrayList<>();
        for (Map<String, String> food : Store.foods.values()) {
            if (Integer.parseInt(food.get("version")) <= version) continue;
            Map<String, Object> m = new LinkedHashMap<>(food);
            for (String f : INT_FIELDS) m.put(f, Integer.parseInt(food.get(f)));
            for (String f : PHOTO_FIELDS) m.put(f, food.get(f).isEmpty() ? "" : PHOTO_URL + food.get(f));
            list.add(m);
        }
        return Json.write(list);
    }

    static final String REGISTER_FORM =
            "<form method=\"post\">"
            + "<p><label>User name<br><input name=\"user_name\" required></label></p>"
            + "<p><label>Password<br><input name=\"password\" type=\"password\" required></label></p>"
            + "<p><label>Display name<br><input name=\"display_name\" required></label></p>"
            + "<p><label>Gender<br><select name=\"gender\">"
            + "<option value=\"1\">Male</option><option value=\"2\">Female</option></select></label></p>"
            + "<p><button type=\"submit\">Register</button></p></form>";

    static void register(HttpExchange ex, Map<String, String> p) throws IOException {
        Store.User u = Store.register(p.getOrDefault("user_name", ""), p.getOrDefault("password", ""),
                p.getOrDefault("display_name", ""), Integer.parseInt(p.getOrDefault("gender", "-1")));
        if (u == null) {
            send(ex, 409, HTML, page("Register",
                    "<p>The user name " + esc(p.get("user_name")) + " is taken. Please choose another.</p>"
                    + REGISTER_FORM));
        } else {
            send(ex, 200, HTML, page("Registered",
                    "<p>The account " + esc(u.userName) + " was made. You can now log in with it in the app.</p>"));
        }
    }

    static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width\"><title>" + title + "</title></head>"
                + "<body><h1>" + title + "</h1>" + body + "</body></html>";
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---- request and reply ----

    static void readBody(HttpExchange ex, Map<String, String> params, Map<String, byte[]> files) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type == null) return;
        String lower = type.toLowerCase();
        if (lower.startsWith("application/x-www-form-urlencoded")) {
            String charset = headerParam(type, "charset");
            parseForm(new String(body, StandardCharsets.ISO_8859_1),
                    charset == null ? StandardCharsets.UTF_8 : Charset.forName(charset), params);
        } else if (lower.startsWith("multipart/form-data")) {
            parseMultipart(body, headerParam(type, "boundary"), params, files);
        }
    }

    static String headerParam(String header, String name) {
        Matcher m = Pattern.compile("(?i);\\s*" + name + "=\"?([^\";]+)\"?").matcher(header);
        return m.find() ? m.group(1) : null;
    }

    static void parseForm(String text, Charset charset, Map<String, String> params) {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, charset), URLDecoder.decode(value, charset));
        }
    }

    /** Text parts go to params (UTF-8), parts with a filename go to files. */
    static void parseMultipart(byte[] body, String boundary, Map<String, String> params, Map<String, byte[]> files) {
        // ISO-8859-1 maps each byte to one char, so part contents convert back to the same bytes.
        String all = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary;
        int pos = all.indexOf(delimiter);
        while (pos >= 0) {
            int start = pos + delimiter.length();
            if (all.startsWith("--", start)) break;
            int next = all.indexOf("\r\n" + delimiter, start);
            if (next < 0) break;
            String part = all.substring(start + 2, next);
            int split = part.indexOf("\r\n\r\n");
            String headers = part.substring(0, split);
            byte[] content = part.substring(split + 4).getBytes(StandardCharsets.ISO_8859_1);
            String name = dispositionParam(headers, "name");
            String filename = dispositionParam(headers, "filename");
            if (filename != null) files.put(name, content);
            else params.put(name, new String(content, StandardCharsets.UTF_8));
            pos = next + 2;
        }
    }

    static String dispositionParam(String headers, String name) {
        Matcher m = Pattern.compile("[;\\s]" + name + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        send(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    static void notFound(HttpExchange ex) throws IOException {
        send(ex, 404, "text/plain; charset=utf-8", "Not found");
    }

    /** A tiny JSON writer (Map, Collection, String, Number, Boolean, null) and reader. */
    static class Json {

        static String write(Object value) {
            StringBuilder sb = new StringBuilder();
            write(value, sb);
            return sb.toString();
        }

        static void write(Object v, StringBuilder sb) {
            if (v == null) {
                sb.append("null");
            } else if (v instanceof Map) {
                sb.append('{');
                boolean first = true;
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    if (!first) sb.append(',');
                    first = false;
                    string(String.valueOf(e.getKey()), sb);
                    sb.append(':');
                    write(e.getValue(), sb);
                }
                sb.append('}');
            } else if (v instanceof Collection) {
                sb.append('[');
                boolean first = true;
                for (Object o : (Collection<?>) v) {
                    if (!first) sb.append(',');
                    first = false;
                    write(o, sb);
                }
                sb.append(']');
            } else if (v instanceof Number || v instanceof Boolean) {
                sb.append(v);
            } else {
                string(v.toString(), sb);
            }
        }

        static void string(String s, StringBuilder sb) {
            sb.append('"');
            for (char c : s.toCharArray()) {
                if (c == '"' || c == '\\') sb.append('\\').append(c);
                else if (c == '\n') sb.append("\\n");
                else if (c == '\r') sb.append("\\r");
                else if (c == '\t') sb.append("\\t");
                else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                else sb.append(c);
            }
            sb.append('"');
        }

        /** Objects become LinkedHashMap, arrays ArrayList, numbers Double or Long. */
        static Object parse(String text) {
            int[] pos = {0};
            Object v = value(text, pos);
            skip(text, pos);
            if (pos[0] != text.length()) throw new IllegalArgumentException("Bad JSON at " + pos[0]);
            return v;
        }

        static void skip(String s, int[] p) {
            while (p[0] < s.length() && Character.isWhitespace(s.charAt(p[0]))) p[0]++;
        }

        static Object value(String s, int[] p) {
            skip(s, p);
            if (p[0] >= s.length()) throw new IllegalArgumentException("Bad JSON: unexpected end");
            char c = s.charAt(p[0]);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                p[0]++;
                skip(s, p);
                if (s.charAt(p[0]) == '}') {
                    p[0]++;
                    return m;
                }
                while (true) {
                    skip(s, p);
                    String key = (String) value(s, p);
                    skip(s, p);
                    expect(s, p, ':');
                    m.put(key, value(s, p));
                    skip(s, p);
                    if (s.charAt(p[0]) == ',') p[0]++;
                    else {
                        expect(s, p, '}');
                        return m;
                    }
                }
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                p[0]++;
                skip(s, p);
                if (s.charAt(p[0]) == ']') {
                    p[0]++;
                    return l;
                }
                while (true) {
                    l.add(value(s, p));
                    skip(s, p);
                    if (s.charAt(p[0]) == ',') p[0]++;
                    else {
                        expect(s, p, ']');
                        return l;
                    }
                }
            }
            if (c == '"') {
                StringBuilder sb = new StringBuilder();
                p[0]++;
                while (s.charAt(p[0]) != '"') {
                    char ch = s.charAt(p[0]++);
                    if (ch == '\\') {
                        char esc = s.charAt(p[0]++);
                        switch (esc) {
                            case 'n': sb.append('\n'); break;
                            case 'r': sb.append('\r'); break;
                            case 't': sb.append('\t'); break;
                            case 'b': sb.append('\b'); break;
                            case 'f': sb.append('\f'); break;
                            case 'u': sb.append((char) Integer.parseInt(s.substring(p[0], p[0] + 4), 16)); p[0] += 4; break;
                            default: sb.append(esc);
                        }
                    } else {
                        sb.append(ch);
                    }
                }
                p[0]++;
                return sb.toString();
            }
            for (String word : new String[]{"true", "false", "null"}) {
                if (s.startsWith(word, p[0])) {
                    p[0] += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = p[0];
            while (p[0] < s.length() && "+-0123456789.eE".indexOf(s.charAt(p[0])) >= 0) p[0]++;
            String num = s.substring(start, p[0]);
            if (num.isEmpty()) throw new IllegalArgumentException("Bad JSON at " + start);
            if (num.matches("-?\\d+")) return Long.parseLong(num);
            return Double.parseDouble(num);
        }

        static void expect(String s, int[] p, char c) {
            if (p[0] >= s.length() || s.charAt(p[0]) != c)
                throw new IllegalArgumentException("Bad JSON at " + p[0] + ": expected " + c);
            p[0]++;
        }
    }
}

/*
 * Stand-in for the app's own server, which is not part of the project and can't be had (see
 * README). It answers the calls in ../shared/PROJECT.md from the seed data in stubs/server/seed.json
 * and serves the pictures in stubs/server/img, on 127.0.0.1 only.
 *
 * Run on its own: mvn -q test-compile exec:java [-Dexec.args=PORT]
 */
package stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class GuideServer {
    /** Rows a list call answers at most; smaller than the seed, so that paging shows. */
    public static final int PAGE = 6;

    final HttpServer http;
    final File dir;
    final JSONObject seed;
    /** "user_id/type" to the ids that user keeps as favourites (type 0 shops, 1 goods). */
    final Map<String, Set<Integer>> favorites = new HashMap<>();
    final Map<Integer, String> tokens = new HashMap<>();
    final Set<Integer> userIds = new HashSet<>();
    /** Every call received, its name under "call" beside its fields. */
    public final List<Map<String, String>> requests = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    /** Answers set for a call in place of the seed's, such as a broken reply. */
    public final Map<String, String> fixed = new ConcurrentHashMap<>();
    /** Calls (or pictures, by their path) whose next answer waits until the latch is counted down. */
    public final Map<String, CountDownLatch> held = new ConcurrentHashMap<>();

    public GuideServer(File dir, int port) throws Exception {
        this.dir = dir;
        seed = new JSONObject(new String(Files.readAllBytes(new File(dir, "seed.json").toPath()), StandardCharsets.UTF_8));
        for (JSONObject u : all("users")) userIds.add(u.getInt("id"));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static GuideServer start(int port) throws Exception {
        return new GuideServer(new File("stubs/server"), port);
    }

    public static void main(String[] args) throws Exception {
        GuideServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Stand-in server at " + server.url());
    }

    /** What MainActivity.URL is set to. */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    /** The fields of the last call of that name, or null. */
    public Map<String, String> last(String call) {
        synchronized (requests) {
            for (int i = requests.size() - 1; i >= 0; i--)
                if (call.equals(requests.get(i).get("call"))) return requests.get(i);
        }
        return null;
    }

    void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring(1);
        byte[] body;
        String type = "application/json; charset=utf-8";
        int status = 200;
        CountDownLatch gate = held.remove(path.replace(".php", ""));
        if (gate != null) {
            try {
                gate.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        }
        if (path.startsWith("img/")) {
            File file = new File(dir, path);
            type = "image/png";
            if (file.isFile() && !path.contains("..")) body = Files.readAllBytes(file.toPath());
            else {
                status = 404;
                body = new byte[0];
            }
        } else {
            Map<String, String> p = form(ex.getRequestBody());
            p.put("call", path.replace(".php", ""));
            requests.add(p);
            String answer;
            try {
                synchronized (this) {
                    answer = answer(p.get("call"), p);
                }
            } catch (Exception e) {
                answer = "error";
            }
            body = answer.getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    static Map<String, String> form(InputStream in) throws IOException {
        Map<String, String> p = new HashMap<>();
        String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            p.put(key, eq < 0 ? null : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return p;
    }

    String answer(String call, Map<String, String> p) throws Exception {
        if (fixed.containsKey(call)) return fixed.get(call);
        switch (call) {
            case "getMainCategory":
                return seed.getJSONArray("categories").toString();
            case "getCity":
                return seed.getJSONArray("cities").toString();
            case "getCompanies":
                return getCompanies(p);
            case "getItems":
                return getItems(p);
            case "getItem":
                return getItem(p);
            case "getCompanyPage":
                return getCompanyPage(p);
            case "getContact":
                return getContact(p);
            case "getDiscount":
                return getDiscount(p);
            case "getFavorites":
                return getFavorites(p);
            case "setFavorite":
                return setFavorite(p);
            case "setToken":
                return setToken(p);
            case "authorize":
                return authorize(p);
            case "getMap":
                return getMap(p);
        }
        return "error";
    }

    // ------------------------------------------------------------------ the calls

    String getCompanies(Map<String, String> p) throws Exception {
        int category = num(p, "category_id");
        Set<Integer> from = ids(p.get("from"));
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject c : all("companies")) {
            if (c.getInt("category_id") != category) continue;
            boolean inCity = from == null;
            for (JSONObject s : all("shops"))
                if (s.getInt("company_id") == c.getInt("id") && from != null && from.contains(s.getInt("city_id"))) inCity = true;
            if (inCity) rows.add(new JSONObject().put("id", c.getInt("id")).put("name", c.getString("name")).put("icon", c.getString("icon")));
        }
        return page(rows, p).toString();
    }

    String getItems(Map<String, String> p) throws Exception {
        int content = num(p, "type_content");
        double lat = dbl(p, "latitude"), lon = dbl(p, "longitude");
        Set<Integer> from = ids(p.get("from"));
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject g : all("goods")) {
            JSONObject shop;
            if (content == 0) {
                Set<Integer> companies = ids(req(p, "company_id"));
                if (g.getInt("category_id") != num(p, "category_id") || companies == null || !companies.contains(g.getInt("company_id"))) continue;
                shop = nearestShop(g, from, lat, lon);
            } else if (content == 1) {
                shop = sells(g, num(p, "local_id")) ? byId("shops", num(p, "local_id")) : null;
            } else if (content == 2) {
                shop = nearestShop(g, from, lat, lon);
            } else return "error";
            if (shop != null && matches(g, p.get("search"))) rows.add(row(g, shop, lat, lon));
        }
        sort(rows, p.containsKey("sort") ? num(p, "sort") : 0);
        return page(rows, p).toString();
    }

    String getItem(Map<String, String> p) throws Exception {
        JSONObject g = byId("goods", num(p, "item_id"));
        String user = req(p, "user_id");
        if (g == null) return "error";
        JSONArray params = new JSONArray();
        for (int i = 0; i < g.getJSONArray("params").length(); i++) params.put(g.getJSONArray("params").get(i));
        return new JSONObject().put("name", g.getString("name")).put("price", g.getDouble("price"))
                .put("discount", g.getDouble("discount")).put("price_discount", priceDiscount(g))
                .put("from_time", g.isNull("from_time") ? JSONObject.NULL : g.getString("from_time"))
                .put("to_time", g.isNull("to_time") ? JSONObject.NULL : g.getString("to_time"))
                .put("date_to", g.isNull("date_to") ? JSONObject.NULL : g.getString("date_to"))
                .put("favorite", favorites(user, 1).contains(g.getInt("id")) ? 1 : 0)
                .put("images", g.getJSONArray("images")).put("params", params).put("data_mod", g.getString("added")).toString();
    }

    /** No user is sent with this call, so the star shows whether any user keeps the shop. */
    String getCompanyPage(Map<String, String> p) throws Exception {
        JSONObject shop = byId("shops", num(p, "local_id"));
        if (shop == null) return "error";
        JSONObject company = byId("companies", shop.getInt("company_id"));
        int views = 0;
        List<JSONObject> inShop = new ArrayList<>();
        for (JSONObject g : all("goods"))
            if (sells(g, shop.getInt("id"))) {
                inShop.add(g);
                views += g.getInt("views");
            }
        JSONArray discounted = new JSONArray(), newest = new JSONArray();
        for (JSONObject g : inShop) if (g.getDouble("discount") > 0) discounted.put(strip(g));
        inShop.sort(Comparator.comparing((JSONObject g) -> g.optString("added")).reversed());
        for (JSONObject g : inShop) newest.put(strip(g));
        boolean favorite = false;
        for (Map.Entry<String, Set<Integer>> e : favorites.entrySet())
            if (e.getKey().endsWith("/0") && e.getValue().contains(shop.getInt("id"))) favorite = true;
        return new JSONObject().put("name", company.getString("name")).put("city", cityName(shop))
                .put("icon", company.getString("icon")).put("address", shop.getString("address")).put("view", views)
                .put("favorite", favorite ? 1 : 0).put("len", km(shop, dbl(p, "latitude"), dbl(p, "longitude")))
                .put("discount_items", discounted).put("new_items", newest).toString();
    }

    String getContact(Map<String, String> p) throws Exception {
        int shop = num(p, "local_id");
        JSONArray rows = new JSONArray();
        for (JSONObject c : all("contacts"))
            if (c.getInt("shop_id") == shop)
                rows.put(new JSONObject().put("type", c.getInt("type")).put("name", c.getString("name")).put("value", c.getString("value")));
        return rows.toString();
    }

    String getDiscount(Map<String, String> p) throws Exception {
        double lat = dbl(p, "latitude"), lon = dbl(p, "longitude");
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject g : all("goods")) {
            JSONObject shop = nearestShop(g, null, lat, lon);
            if (g.getDouble("discount") > 0 && matches(g, p.get("word"))) rows.add(row(g, shop, lat, lon));
        }
        sort(rows, 3);
        return page(rows, p).toString();
    }

    String getFavorites(Map<String, String> p) throws Exception {
        int type = num(p, "type");
        double lat = dbl(p, "latitude"), lon = dbl(p, "longitude");
        Set<Integer> kept = favorites(req(p, "user_id"), type);
        List<JSONObject> rows = new ArrayList<>();
        if (type == 0) {
            for (JSONObject s : all("shops")) {
                JSONObject company = byId("companies", s.getInt("company_id"));
                if (kept.contains(s.getInt("id")) && matches(company, p.get("search")))
                    rows.add(new JSONObject().put("id", s.getInt("id")).put("name", company.getString("name"))
                            .put("icon", company.getString("icon")).put("address", s.getString("address"))
                            .put("city", cityName(s)).put("dis", km(s, lat, lon)));
            }
        } else {
            for (JSONObject g : all("goods"))
                if (kept.contains(g.getInt("id")) && matches(g, p.get("search")))
                    rows.add(row(g, nearestShop(g, null, lat, lon), lat, lon)
                            .put("image", g.getJSONArray("images")).put("data_mod", g.getString("added")));
        }
        JSONArray answer = page(rows, p);
        return answer.length() == 0 ? "null" : answer.toString();
    }

    String setFavorite(Map<String, String> p) throws Exception {
        int id = num(p, "item_id"), type = num(p, "type"), flag = num(p, "flag");
        if (byId(type == 0 ? "shops" : "goods", id) == null || type > 1 || flag > 1) return "error";
        Set<Integer> kept = favorites(req(p, "user_id"), type);
        if (flag == 1) kept.add(id);
        else kept.remove(id);
        return new JSONObject().put("favorite", flag).toString();
    }

    String setToken(Map<String, String> p) throws Exception {
        String token = req(p, "token");
        req(p, "imei");
        int user = p.containsKey("user_id") && userIds.contains(num(p, "user_id")) ? num(p, "user_id") : Collections.max(userIds) + 1;
        userIds.add(user);
        tokens.put(user, token);
        return new JSONObject().put("user_id", user).toString();
    }

    String authorize(Map<String, String> p) throws Exception {
        String key = req(p, "key");
        req(p, "user_id");
        if (key.equals("logout")) return new JSONObject().put("aut", 0).toString();
        if (!key.equals("login")) return "error";
        for (JSONObject u : all("users"))
            if (u.getString("login").equals(req(p, "login")) && u.getString("password").equals(req(p, "password")))
                return new JSONObject().put("aut", 1).toString();
        return new JSONObject().put("aut", 0).toString();
    }

    /** Markers; ids already shown (the "ids" field) are left out, nearest first, PAGE at most. */
    String getMap(Map<String, String> p) throws Exception {
        String type = req(p, "type");
        double lat = dbl(p, "latitude"), lon = dbl(p, "longitude");
        Set<Integer> shown = ids(p.get("ids"));
        List<JSONObject> rows = new ArrayList<>();
        if (type.equals("all") || type.equals("company")) {
            for (JSONObject g : all("goods")) {
                if (type.equals("company") && !ids(req(p, "company_id")).contains(g.getInt("company_id"))) continue;
                JSONObject marker = marker(g.getInt("id"), g, nearestShop(g, null, lat, lon), lat, lon);
                if (type.equals("company")) marker.put("image", g.getJSONArray("images").getString(0));
                rows.add(marker);
            }
        } else if (type.equals("item")) {
            JSONObject g = byId("goods", num(p, "item_id"));
            for (JSONObject s : all("shops")) if (sells(g, s.getInt("id"))) rows.add(marker(g.getInt("id"), g, s, lat, lon));
        } else if (type.equals("normal") || type.equals("shop")) {
            JSONObject own = type.equals("shop") ? byId("shops", num(p, "local_id")) : null;
            for (JSONObject s : all("shops"))
                if (own == null || own.getInt("company_id") == s.getInt("company_id"))
                    rows.add(marker(s.getInt("id"), null, s, lat, lon));
        } else return "error";
        List<JSONObject> left = new ArrayList<>();
        for (JSONObject r : rows) if (shown == null || !shown.contains(r.getInt("id"))) left.add(r);
        left.sort(Comparator.comparingDouble((JSONObject r) -> r.optDouble("dist")));
        JSONArray answer = new JSONArray();
        for (int i = 0; i < left.size() && i < PAGE; i++) {
            left.get(i).remove("dist");
            answer.put(left.get(i));
        }
        return answer.toString();
    }

    // ------------------------------------------------------------------ rules

    JSONObject marker(int id, JSONObject good, JSONObject shop, double lat, double lon) throws Exception {
        JSONObject company = byId("companies", shop.getInt("company_id"));
        return new JSONObject().put("id", id).put("title", good == null ? company.getString("name") : good.getString("name"))
                .put("discription", good == null ? shop.getString("address") : company.getString("name") + ", " + Math.round(priceDiscount(good)) + " грн")
                .put("icon", good == null ? company.getString("icon") : good.getJSONArray("images").getString(0))
                .put("latitude", shop.getDouble("latitude")).put("longitude", shop.getDouble("longitude"))
                .put("dist", km(shop, lat, lon));
    }

    JSONObject row(JSONObject g, JSONObject shop, double lat, double lon) throws Exception {
        return new JSONObject().put("id", g.getInt("id")).put("category_id", g.getInt("category_id"))
                .put("company_id", g.getInt("company_id")).put("name", g.getString("name"))
                .put("price", g.getDouble("price")).put("price_discount", priceDiscount(g)).put("discount", g.getDouble("discount"))
                .put("category_name", byId("categories", g.getInt("category_id")).getString("name"))
                .put("company_name", byId("companies", g.getInt("company_id")).getString("name"))
                .put("dist", km(shop, lat, lon)).put("view", g.getInt("views")).put("image", g.getJSONArray("images").getString(0))
                .put("date_discount", g.isNull("date_to") ? "" : g.getString("date_to")).put("local_id", shop.getInt("id")).put("added", g.getString("added"));
    }

    static JSONObject strip(JSONObject g) throws Exception {
        return new JSONObject().put("id", g.getInt("id")).put("name", g.getString("name")).put("price", g.getDouble("price"))
                .put("discount", g.getDouble("discount")).put("icon", g.getJSONArray("images").getString(0));
    }

    static double priceDiscount(JSONObject g) throws Exception {
        return Math.round(g.getDouble("price") * (100 - g.getDouble("discount"))) / 100.0;
    }

    /** 0 price up, 1 price down, 2 rating (views), 3 nearest, 4 newest. */
    static void sort(List<JSONObject> rows, int sort) {
        Comparator<JSONObject> by;
        switch (sort) {
            case 0: by = Comparator.comparingDouble(r -> r.optDouble("price_discount")); break;
            case 1: by = Comparator.comparingDouble((JSONObject r) -> r.optDouble("price_discount")).reversed(); break;
            case 2: by = Comparator.comparingInt((JSONObject r) -> r.optInt("view")).reversed(); break;
            case 3: by = Comparator.comparingDouble(r -> r.optDouble("dist")); break;
            case 4: by = Comparator.comparing((JSONObject r) -> r.optString("added")).reversed(); break;
            default: throw new IllegalArgumentException("sort " + sort);
        }
        rows.sort(by);
    }

    static JSONArray page(List<JSONObject> rows, Map<String, String> p) {
        int offset = p.containsKey("offset") ? Integer.parseInt(p.get("offset").trim()) : 0;
        JSONArray answer = new JSONArray();
        for (int i = offset; i < rows.size() && i < offset + PAGE; i++) answer.put(rows.get(i));
        return answer;
    }

    /** The eligible shop (in one of the "from" cities, when given) that sells g nearest to the user. */
    JSONObject nearestShop(JSONObject g, Set<Integer> from, double lat, double lon) throws Exception {
        JSONObject best = null;
        for (JSONObject s : all("shops"))
            if (sells(g, s.getInt("id")) && (from == null || from.contains(s.getInt("city_id"))) && (best == null || km(s, lat, lon) < km(best, lat, lon)))
                best = s;
        return best;
    }

    static boolean sells(JSONObject g, int shop) throws Exception {
        JSONArray shops = g.getJSONArray("shops");
        for (int i = 0; i < shops.length(); i++) if (shops.getInt(i) == shop) return true;
        return false;
    }

    /** Case-insensitive: the word stands anywhere in the name. No word matches all. */
    static boolean matches(JSONObject o, String word) throws Exception {
        return word == null || word.isEmpty() || o.getString("name").toLowerCase().contains(word.toLowerCase());
    }

    /** Great-circle distance in km from the shop to the given point, to 0.1 km. */
    static double km(JSONObject shop, double lat, double lon) throws Exception {
        double la1 = Math.toRadians(shop.getDouble("latitude")), la2 = Math.toRadians(lat);
        double dLa = la2 - la1, dLo = Math.toRadians(lon - shop.getDouble("longitude"));
        double a = Math.pow(Math.sin(dLa / 2), 2) + Math.cos(la1) * Math.cos(la2) * Math.pow(Math.sin(dLo / 2), 2);
        return Math.round(2 * 6371 * Math.asin(Math.sqrt(a)) * 10) / 10.0;
    }

    String cityName(JSONObject shop) throws Exception {
        return byId("cities", shop.getInt("city_id")).getString("name");
    }

    Set<Integer> favorites(String user, int type) {
        return favorites.computeIfAbsent(Integer.parseInt(user.trim()) + "/" + type, k -> new HashSet<>());
    }

    List<JSONObject> all(String table) throws Exception {
        JSONArray a = seed.getJSONArray(table);
        List<JSONObject> rows = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) rows.add(a.getJSONObject(i));
        return rows;
    }

    JSONObject byId(String table, int id) throws Exception {
        for (JSONObject o : all(table)) if (o.getInt("id") == id) return o;
        return null;
    }

    /** A comma list such as " 4,9" or "3,0,7"; 0s and blanks are passed over. Null when absent. */
    static Set<Integer> ids(String list) {
        if (list == null || list.trim().isEmpty()) return null;
        Set<Integer> ids = new HashSet<>();
        for (String s : list.split(",")) if (!s.trim().isEmpty() && Integer.parseInt(s.trim()) != 0) ids.add(Integer.parseInt(s.trim()));
        return ids;
    }

    static String req(Map<String, String> p, String name) {
        String value = p.get(name);
        if (value == null || value.trim().isEmpty()) throw new IllegalArgumentException("missing " + name);
        return value;
    }

    static int num(Map<String, String> p, String name) {
        return Integer.parseInt(req(p, name).trim());
    }

    static double dbl(Map<String, String> p, String name) {
        return Double.parseDouble(req(p, name).trim());
    }
}

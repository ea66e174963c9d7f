// Stand-in for the app's API server: in memory, on 127.0.0.1, for the tests and the start.
package apistub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class ApiServer {
    static final String COVER_PATH = "/covers/";
    // The cover templates: the names FirstCollectionsAdapter gives its starter collections.
    static final List<String> COVERS = Arrays.asList("layers", "blueprints", "book", "shirt", "foodmuffin",
            "heart", "news", "browser", "basketball", "processor", "mappin", "tv");
    static final int INBOX = -1, BEST = -2, ARTICLES = -3, TRASH = -99;

    static class User {
        int id;
        String fullName, email, password;
        boolean pro;
        String proExpire = "";
        JSONArray groups = new JSONArray();
        JSONObject config = new JSONObject();
    }

    static class Col {
        int id, owner, parent;
        String title = "", excerpt = "", cover = "", view = "list";
        boolean isPublic;
        Map<Integer, String> roles = new LinkedHashMap<>();
    }

    static class Drop {
        int id, user, col, coverId;
        String link = "", title = "", excerpt = "", cover = "", domain = "", type = "link", html = "";
        JSONArray tags = new JSONArray(), media = new JSONArray();
    }

    private final HttpServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    /**
     * Accounts, sessions, collections and bookmarks live only in these maps, so they are gone once
     * the process stops, unlike the stored accounts of the Raindrop.io service.
     */
    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<String, Integer> sessions = new HashMap<>();
    private final Map<Integer, Col> cols = new LinkedHashMap<>();
    private final Map<Integer, Drop> drops = new LinkedHashMap<>();
    private int nextId = 1;

    private ApiServer(int port) throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.setExecutor(pool);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                try {
                    if (down) send(ex, 503, no());
                    else serve(ex);
                } catch (Exception e) {
                    byte[] b = "{\"result\":false,\"error\":\"7\"}".getBytes(StandardCharsets.UTF_8);
                    ex.sendResponseHeaders(200, b.length);
                    ex.getResponseBody().write(b);
                    ex.close();
                }
            }
        });
    }

    public static ApiServer start(int port) throws Exception {
        ApiServer s = new ApiServer(port);
        s.server.start();
        return s;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    /** For tests only: while true, every request is answered 503, as by a server that is down. */
    public volatile boolean down;

    /** For tests only: "pro" is a purchase, which this stand-in never sells. */
    public synchronized void setPro(String email, boolean pro) throws Exception {
        User u = byEmail(email);
        u.pro = pro;
        u.proExpire = pro ? java.time.LocalDate.now().plusYears(1).toString() : "";
    }

    // ---- HTTP ----

    private void serve(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
        JSONObject in = form(ex.getRequestURI().getRawQuery());
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        JSONObject b = type != null && type.startsWith("application/json") ? new JSONObject(body) : form(body);
        for (Iterator<String> it = b.keys(); it.hasNext(); ) {
            String k = it.next();
            in.put(k, b.get(k));
        }

        if (path.equals("/api/parse")) {
            // loopj 1.4.8 decodes the request URL before sending, so the page's own "&" may arrive bare.
            String q = ex.getRequestURI().getRawQuery();
            send(ex, 200, parse(q != null && q.startsWith("url=") ? URLDecoder.decode(q.substring(4), "UTF-8") : in.optString("url")));
        } else if (path.startsWith(COVER_PATH) && path.endsWith(".png")
                && COVERS.contains(path.substring(COVER_PATH.length(), path.length() - 4))) {
            send(ex, 200, "image/png", png(path.substring(COVER_PATH.length(), path.length() - 4)));
        } else if (path.equals("/makethumb/") && isLocal(hostOf(in.optString("url")))) {
            redirect(ex, in.optString("url"));
        } else if (path.equals("/auth/logout")) {
            synchronized (this) {
                sessions.remove(sid(ex));
            }
            ex.getResponseHeaders().add("Set-Cookie", "sid=; Path=/; Expires=Thu, 01 Jan 1970 00:00:00 GMT");
            send(ex, 200, ok());
        } else if (path.matches("/auth/[a-z0-9]+")) {
            String provider = path.substring(6);
            synchronized (this) {
                User u = byEmail(provider + "@social.local");
                if (u == null) {
                    u = newUser(provider.substring(0, 1).toUpperCase() + provider.substring(1), provider + "@social.local", null);
                }
                signIn(ex, u);
            }
            redirect(ex, baseUrl() + "/");
        } else if (path.equals("/")) {
            send(ex, 200, ok());
        } else if (path.startsWith("/api/")) {
            JSONObject res;
            synchronized (this) {
                res = api(method, path.substring(5), in, ex);
            }
            send(ex, res == null ? 404 : 200, res == null ? no() : res);
        } else {
            send(ex, 404, no());
        }
    }

    private static void send(HttpExchange ex, int code, JSONObject json) throws Exception {
        send(ex, code, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws Exception {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    private static void redirect(HttpExchange ex, String to) throws Exception {
        ex.getResponseHeaders().set("Location", to);
        ex.sendResponseHeaders(302, -1);
        ex.close();
    }

    private static String sid(HttpExchange ex) {
        String cookies = ex.getRequestHeaders().getFirst("Cookie");
        if (cookies != null) {
            for (String c : cookies.split(";")) {
                String[] kv = c.trim().split("=", 2);
                if (kv[0].equals("sid") && kv.length == 2) return kv[1];
            }
        }
        return "";
    }

    private void signIn(HttpExchange ex, User u) throws Exception {
        String token = UUID.randomUUID().toString();
        sessions.put(token, u.id);
        ex.getResponseHeaders().add("Set-Cookie", "sid=" + token + "; Path=/");
    }

    /** A form or query string; "a[0]=x", "a[]=x" and "m[0][k]=x" (loopj's arrays and maps) become nested objects. */
    static JSONObject form(String s) throws Exception {
        JSONObject o = new JSONObject();
        if (s == null) return o;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            String[] key = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), "UTF-8").replace("]", "").split("\\[", -1);
            String val = i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), "UTF-8");
            JSONObject node = o;
            for (int j = 0; j < key.length - 1; j++) {
                String k = key[j].isEmpty() ? String.valueOf(node.length()) : key[j];
                JSONObject next = node.optJSONObject(k);
                if (next == null) {
                    next = new JSONObject();
                    node.put(k, next);
                }
                node = next;
            }
            String last = key[key.length - 1];
            node.put(last.isEmpty() ? String.valueOf(node.length()) : last, val);
        }
        return o;
    }

    /** The values of an array-like form field, in index order. */
    static JSONArray list(JSONObject in, String name) throws Exception {
        Object v = in.opt(name);
        if (v instanceof JSONArray) return (JSONArray) v;
        JSONArray out = new JSONArray();
        if (v instanceof JSONObject) {
            JSONObject o = (JSONObject) v;
            TreeMap<Integer, Object> sorted = new TreeMap<>();
            for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                String k = it.next();
                sorted.put(toInt(k), o.get(k));
            }
            for (Object x : sorted.values()) out.put(x);
        } else if (v != null) {
            out.put(v);
        }
        return out;
    }

    static int toInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static JSONObject ok() throws Exception {
        return new JSONObject().put("result", true);
    }

    static JSONObject no() throws Exception {
        return new JSONObject().put("result", false);
    }

    static JSONObject err(String code) throws Exception {
        return no().put("error", code);
    }

    // ---- API ----

    private JSONObject api(String method, String path, JSONObject in, HttpExchange ex) throws Exception {
        String[] p = path.split("/");
        String route = method + " " + p[0] + (p.length > 2 ? "/" + p[2] : "");
        if (route.equals("POST user")) return signUp(in);
        if (route.equals("POST auth") && path.equals("auth/login")) return login(in, ex);
        if (route.equals("GET coverTemplates")) return ok().put("path", COVER_PATH).put("items", new JSONArray(COVERS));

        Integer uid = sessions.get(sid(ex));
        User me = uid == null ? null : users.get(uid);
        if (me == null) return no();
        int id = p.length > 1 ? toInt(p[1]) : 0;
        Col c = cols.get(id);
        String role = c == null ? null : role(c, me);
        Drop d = drops.get(id);

        switch (route) {
            case "GET user":
                return ok().put("user", userJson(me));
            case "PUT userConfig":
                // The groups apart, each key given is kept in the user's config (the reader's font settings).
                for (Iterator<String> it = in.keys(); it.hasNext(); ) {
                    String k = it.next();
                    if (k.equals("groups")) me.groups = in.getJSONArray(k);
                    else me.config.put(k, in.get(k));
                }
                return ok();
            case "GET collections": {
                int parent = toInt(in.optString("parent", "0"));
                JSONArray items = new JSONArray();
                for (Col x : cols.values()) {
                    if (role(x, me) == null) continue;
                    Col px = cols.get(x.parent);
                    boolean top = px == null || role(px, me) == null;
                    if (parent == 0 ? top : x.parent == parent && !top) items.put(colJson(x, me));
                }
                return ok().put("items", items);
            }
            case "GET childrens": {
                JSONArray items = new JSONArray();
                for (Col x : cols.values()) {
                    Col px = cols.get(x.parent);
                    if (role(x, me) != null && px != null && role(px, me) != null) items.put(colJson(x, me));
                }
                return ok().put("items", items);
            }
            case "POST collection":
                return saveCol(me, new Col(), in);
            case "GET collection":
                return role == null ? no() : ok().put("item", colJson(c, me));
            case "PUT collection":
                return c == null || c.owner != me.id ? no() : saveCol(me, c, in);
            case "DELETE collection":
                if (c == null || c.owner != me.id) return no();
                removeCol(c);
                return ok();
            case "GET collection/collaborators": {
                if (role == null) return no();
                JSONArray items = new JSONArray().put(member(users.get(c.owner), "owner"));
                for (Map.Entry<Integer, String> e : c.roles.entrySet()) items.put(member(users.get(e.getKey()), e.getValue()));
                return ok().put("items", items);
            }
            case "PUT collection/role": {
                if (c == null || c.owner != me.id) return no();
                int who = in.optInt("userId");
                String level = in.optString("accesslevel");
                if (level.isEmpty()) c.roles.remove(who);
                else if ((level.equals("member") || level.equals("viewer")) && users.containsKey(who) && who != c.owner) c.roles.put(who, level);
                else return err("7");
                return ok();
            }
            case "PUT collection/unshare":
                if (role == null) return no();
                if (c.owner == me.id) c.roles.clear();
                else c.roles.remove(me.id);
                return ok();
            case "GET collection/invite": {
                String level = in.optString("accesslevel");
                if (c == null || c.owner != me.id || !(level.equals("member") || level.equals("viewer"))) return err("7");
                int joined = 0;
                for (String email : in.optString("emails").split("[,;\\s]+")) {
                    User u = byEmail(email);
                    if (u != null && u.id != c.owner) {
                        c.roles.put(u.id, level);
                        joined++;
                    }
                }
                return joined > 0 ? ok() : err("7");
            }
            case "GET raindrops":
                return raindrops(me, id, in);
            case "GET raindrop":
                return d == null || !canRead(d, me) ? no() : ok().put("item", dropJson(d, true));
            case "POST raindrop":
                return saveDrop(me, new Drop(), in);
            case "PUT raindrop":
                return d == null || !canWrite(d, me) ? no() : saveDrop(me, d, in);
            case "DELETE raindrop":
                if (d == null || !canWrite(d, me)) return no();
                if (d.col == TRASH) drops.remove(d.id);
                else d.col = TRASH;
                return ok();
            case "POST prepareCover": {
                Drop x = drops.get(in.optInt("id"));
                if (x == null || !canWrite(x, me)) return no();
                setCover(x);
                return ok().put("item", dropJson(x, false));
            }
            case "GET tags":
                return tags(me);
        }
        return null;
    }

    // ---- accounts ----

    private JSONObject signUp(JSONObject in) throws Exception {
        String name = in.optString("fullName").trim(), email = in.optString("email").trim().toLowerCase();
        String password = in.optString("password");
        if (name.isEmpty()) return err("4");
        if (email.isEmpty()) return err("5");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return err("2");
        if (password.isEmpty()) return err("3");
        if (byEmail(email) != null) return err("1");
        return ok().put("user", userJson(newUser(name, email, password)));
    }

    private JSONObject login(JSONObject in, HttpExchange ex) throws Exception {
        String email = in.optString("email").trim(), password = in.optString("password");
        if (email.isEmpty()) return err("5");
        if (password.isEmpty()) return err("3");
        User u = byEmail(email);
        if (u == null || u.password == null || !u.password.equals(hash(password))) return err("7");
        signIn(ex, u);
        return ok().put("user", userJson(u));
    }

    private User newUser(String name, String email, String password) throws Exception {
        User u = new User();
        u.id = nextId++;
        u.fullName = name;
        u.email = email;
        u.password = password == null ? null : hash(password);
        users.put(u.id, u);
        return u;
    }

    private User byEmail(String email) throws Exception {
        for (User u : users.values()) if (u.email.equalsIgnoreCase(email.trim())) return u;
        return null;
    }

    private static String hash(String s) {
        return hex("SHA-256", s);
    }

    private static String hex(String algorithm, String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte x : MessageDigest.getInstance(algorithm).digest(s.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", x));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** "pro" and "proExpire" come only for a pro user: the app hides its PRO link whenever "pro" is present. */
    private static JSONObject userJson(User u) throws Exception {
        JSONObject o = new JSONObject().put("_id", u.id).put("fullName", u.fullName).put("email", u.email)
                .put("email_MD5", hex("MD5", u.email.toLowerCase())).put("groups", new JSONArray(u.groups.toString()))
                .put("config", new JSONObject(u.config.toString()));
        return u.pro ? o.put("pro", true).put("proExpire", u.proExpire) : o;
    }

    private static JSONObject member(User u, String role) throws Exception {
        return new JSONObject().put("_id", u.id).put("fullName", u.fullName).put("email", u.email).put("role", role);
    }

    // ---- collections ----

    /** "owner", "member", "viewer" or null; a collection's collaborators also see its nested collections. */
    private String role(Col c, User u) throws Exception {
        for (Col x = c; x != null; x = cols.get(x.parent)) {
            if (x.owner == u.id) return "owner";
            if (x.roles.containsKey(u.id)) return x.roles.get(u.id);
        }
        return null;
    }

    private JSONObject colJson(Col c, User me) throws Exception {
        int count = 0;
        for (Drop d : drops.values()) if (d.col == c.id) count++;
        JSONObject o = new JSONObject().put("_id", c.id).put("title", c.title).put("excerpt", c.excerpt)
                .put("cover", c.cover.isEmpty() ? new JSONArray() : new JSONArray().put(COVER_PATH + c.cover + ".png"))
                .put("count", count).put("public", c.isPublic).put("view", c.view).put("author", c.owner == me.id);
        Col parent = cols.get(c.parent);
        if (parent != null && role(parent, me) != null) o.put("parent", new JSONObject().put("$id", c.parent));
        return o;
    }

    private JSONObject saveCol(User me, Col c, JSONObject in) throws Exception {
        String title = in.has("title") ? in.optString("title").trim() : c.title;
        if (title.isEmpty()) return err("6");
        int parent = c.parent;
        if (in.has("parentId")) {
            parent = in.optString("parentId").equals("root") ? 0 : toInt(in.optString("parentId"));
            for (int x = parent; x != 0; x = cols.get(x).parent) {
                if (!cols.containsKey(x) || cols.get(x).owner != me.id || x == c.id) return err("7");
            }
        }
        c.title = title;
        c.parent = parent;
        if (in.has("excerpt")) c.excerpt = in.optString("excerpt");
        if (COVERS.contains(in.optString("cover_path"))) c.cover = in.optString("cover_path");
        if (in.has("public")) c.isPublic = in.optString("public").equals("1") || in.optString("public").equals("true");
        if (!in.optString("view").isEmpty()) c.view = in.optString("view");
        if (c.id == 0) {
            c.id = nextId++;
            c.owner = me.id;
            cols.put(c.id, c);
        }
        return ok().put("item", colJson(c, me));
    }

    /** Removes the collection and those nested in it; their bookmarks go to their owner's trash. */
    private void removeCol(Col c) throws Exception {
        for (Col x : new ArrayList<>(cols.values())) if (x.parent == c.id) removeCol(x);
        for (Drop d : drops.values()) {
            if (d.col == c.id) {
                d.col = TRASH;
                d.user = c.owner;
            }
        }
        cols.remove(c.id);
    }

    // ---- bookmarks ----

    private boolean canRead(Drop d, User me) throws Exception {
        return d.col > 0 ? role(cols.get(d.col), me) != null : d.user == me.id;
    }

    private boolean canWrite(Drop d, User me) throws Exception {
        if (d.col <= 0) return d.user == me.id;
        String r = role(cols.get(d.col), me);
        return "owner".equals(r) || "member".equals(r);
    }

    private JSONObject raindrops(User me, int cid, JSONObject in) throws Exception {
        if (cid > 0 && (!cols.containsKey(cid) || role(cols.get(cid), me) == null)) return no();
        if (cid < 0 && cid != INBOX && cid != BEST && cid != ARTICLES && cid != TRASH) return no();
        JSONArray search = in.optString("search").isEmpty() ? new JSONArray() : new JSONArray(in.optString("search"));
        List<Drop> found = new ArrayList<>();
        for (Drop d : drops.values()) {
            boolean inView;
            if (cid > 0) inView = d.col == cid;
            else if (d.user != me.id) inView = false;
            else if (cid == 0) inView = d.col != TRASH;
            else if (cid == ARTICLES) inView = d.col != TRASH && d.type.equals("article");
            else inView = d.col == cid;
            if (inView && matches(d, search)) found.add(d);
        }
        Collections.reverse(found);
        int perPage = Math.max(1, in.optInt("perpage", 25)), page = Math.max(0, in.optInt("page", 0));
        JSONArray items = new JSONArray();
        for (int i = page * perPage; i < Math.min(found.size(), (page + 1) * perPage); i++) items.put(dropJson(found.get(i), false));
        return ok().put("items", items).put("count", found.size());
    }

    /** Every search entry must match: {key: "word"|"tag"|"domain", val}. */
    private static boolean matches(Drop d, JSONArray search) throws Exception {
        for (int i = 0; i < search.length(); i++) {
            JSONObject q = search.getJSONObject(i);
            String val = q.optString("val").toLowerCase();
            boolean hit = false;
            if (q.optString("key").equals("tag")) {
                for (int t = 0; t < d.tags.length(); t++) hit |= d.tags.getString(t).equalsIgnoreCase(val);
            } else if (q.optString("key").equals("domain")) {
                hit = d.domain.equals(val) || d.domain.endsWith("." + val);
            } else {
                hit = (d.title + " " + d.excerpt + " " + d.link + " " + d.tags.join(" ")).toLowerCase().contains(val);
            }
            if (!hit) return false;
        }
        return true;
    }

    private JSONObject saveDrop(User me, Drop d, JSONObject in) throws Exception {
        String title = in.optString("title").trim();
        if (title.isEmpty()) return err("6");
        int col = in.optInt("collectionId", INBOX);
        if (col == 0) col = INBOX;
        int owner = me.id;
        if (col > 0) {
            String r = cols.containsKey(col) ? role(cols.get(col), me) : null;
            if (!"owner".equals(r) && !"member".equals(r)) return err("7");
            owner = cols.get(col).owner;
        } else if (col != INBOX && col != BEST && col != TRASH) {
            return err("7");
        }
        d.link = in.has("link") ? in.optString("link") : in.optString("url");
        d.title = title;
        d.excerpt = in.optString("excerpt");
        d.type = Arrays.asList("link", "article", "image", "video").contains(in.optString("type")) ? in.optString("type") : "link";
        LinkedHashSet<String> tags = new LinkedHashSet<>();
        JSONArray t = list(in, "tags");
        for (int i = 0; i < t.length(); i++) if (!t.optString(i).trim().isEmpty()) tags.add(t.optString(i).trim());
        d.tags = new JSONArray(tags);
        d.media = new JSONArray();
        JSONArray m = list(in, "media");
        for (int i = 0; i < m.length(); i++) {
            JSONObject x = m.optJSONObject(i);
            if (x != null && !x.optString("link").isEmpty()) d.media.put(new JSONObject().put("type", x.optString("type", "image")).put("link", x.optString("link")));
        }
        d.coverId = in.optInt("cover");
        if (in.has("html")) d.html = in.optString("html");
        d.domain = hostOf(d.link).replaceFirst("^www\\.", "");
        d.col = col;
        d.user = owner;
        setCover(d);
        if (d.id == 0) {
            d.id = nextId++;
            drops.put(d.id, d);
        }
        return ok().put("item", dropJson(d, false));
    }

    private static void setCover(Drop d) throws Exception {
        if (d.coverId < 0 || d.coverId >= d.media.length()) d.coverId = 0;
        d.cover = d.media.length() > 0 ? d.media.getJSONObject(d.coverId).getString("link") : "";
    }

    private static JSONObject dropJson(Drop d, boolean withHtml) throws Exception {
        JSONObject o = new JSONObject().put("_id", d.id).put("link", d.link).put("title", d.title).put("excerpt", d.excerpt)
                .put("cover", d.cover).put("coverId", d.coverId).put("domain", d.domain).put("type", d.type)
                .put("tags", d.tags).put("media", d.media).put("collection", new JSONObject().put("$id", d.col));
        return withHtml ? o.put("html", d.html) : o;
    }

    private JSONObject tags(User me) throws Exception {
        final Map<String, Integer> counts = new TreeMap<>();
        for (Drop d : drops.values()) {
            if (d.user != me.id || d.col == TRASH) continue;
            for (int i = 0; i < d.tags.length(); i++) {
                Integer n = counts.get(d.tags.getString(i));
                counts.put(d.tags.getString(i), n == null ? 1 : n + 1);
            }
        }
        List<String> names = new ArrayList<>(counts.keySet());
        Collections.sort(names, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                return counts.get(b) - counts.get(a);
            }
        });
        JSONArray items = new JSONArray();
        for (String n : names) items.put(new JSONObject().put("_id", n).put("count", counts.get(n)));
        return ok().put("items", items);
    }

    // ---- parse and images ----

    static String hostOf(String url) {
        try {
            String h = new URI(url.trim()).getHost();
            return h == null ? "" : h.toLowerCase();
        } catch (Exception e) {
            return "";
        }
    }

    /** Only this machine: "localhost" or an address literal of its own (no name is looked up). */
    static boolean isLocal(String host) {
        try {
            if (host.equals("localhost")) return true;
            if (!host.matches("[0-9.]+|\\[[0-9a-f:.]+\\]")) return false;
            InetAddress a = InetAddress.getByName(host.replaceAll("[\\[\\]]", ""));
            return a.isLoopbackAddress() || a.isAnyLocalAddress() || NetworkInterface.getByInetAddress(a) != null;
        } catch (IOException e) {
            return false;
        }
    }

    /** Fetches the page and reads its title, description, images, type and article text; an unreachable page gives the domain alone. */
    static JSONObject parse(String url) throws Exception {
        JSONObject item = new JSONObject().put("domain", hostOf(url).replaceFirst("^www\\.", ""));
        try {
            String at = url.trim();
            HttpURLConnection con = null;
            for (int hops = 0; hops < 5; hops++) {
                // Every hop, redirect targets included, must be an http address on this machine;
                // anything else returns the domain alone, whereas the Raindrop.io parser reads
                // public web pages.
                if (!isLocal(hostOf(at)) || !at.startsWith("http")) return ok().put("item", item);
                con = (HttpURLConnection) new URL(at).openConnection();
                con.setInstanceFollowRedirects(false);
                con.setConnectTimeout(3000);
                con.setReadTimeout(3000);
                if (con.getResponseCode() / 100 != 3) break;
                at = new URI(at).resolve(con.getHeaderField("Location")).toString();
            }
            if (con.getResponseCode() != 200) return ok().put("item", item);
            String type = con.getContentType() == null ? "" : con.getContentType().toLowerCase();
            byte[] bytes;
            try (InputStream s = con.getInputStream()) {
                bytes = s.readNBytes(4 << 20);
            }
            JSONObject o = new JSONObject().put("link", at).put("domain", item.get("domain"))
                    .put("excerpt", "").put("html", "").put("coverId", 0).put("media", new JSONArray()).put("tags", new JSONArray());
            String file = at.replaceAll("[?#].*", "").replaceAll(".*/", "");
            if (type.startsWith("image/") || type.startsWith("video/")) {
                o.put("title", file).put("type", type.substring(0, 5));
                if (type.startsWith("image/")) o.put("media", new JSONArray().put(new JSONObject().put("type", "image").put("link", at)));
            } else {
                String raw = new String(bytes, StandardCharsets.ISO_8859_1);
                Matcher cs = Pattern.compile("charset=[\"']?([\\w-]+)", Pattern.CASE_INSENSITIVE).matcher(type + " " + raw);
                String html = new String(bytes, cs.find() && Charset.isSupported(cs.group(1)) ? Charset.forName(cs.group(1)) : StandardCharsets.UTF_8);
                html = html.replaceAll("(?is)<script.*?</script>|<style.*?</style>|<!--.*?-->", "");
                Map<String, String> meta = new HashMap<>();
                List<String> imgs = new ArrayList<>();
                Matcher m = Pattern.compile("(?is)<(meta|img)\\s[^>]*>").matcher(html);
                while (m.find()) {
                    Map<String, String> a = attrs(m.group());
                    if (m.group(1).equalsIgnoreCase("img") && a.containsKey("src")) imgs.add(a.get("src"));
                    String key = a.containsKey("property") ? a.get("property") : a.get("name");
                    if (key != null && a.containsKey("content") && !meta.containsKey(key.toLowerCase())) meta.put(key.toLowerCase(), a.get("content"));
                }
                LinkedHashSet<String> images = new LinkedHashSet<>();
                if (meta.containsKey("og:image")) images.add(meta.get("og:image"));
                images.addAll(imgs);
                JSONArray media = new JSONArray();
                for (String src : images) {
                    if (src.trim().startsWith("data:") || media.length() >= 10) continue;
                    media.put(new JSONObject().put("type", "image").put("link", new URI(at).resolve(src.trim()).toString()));
                }
                String title = meta.containsKey("og:title") ? meta.get("og:title") : first(html, "(?is)<title[^>]*>(.*?)</title>");
                String desc = meta.containsKey("description") ? meta.get("description") : meta.containsKey("og:description") ? meta.get("og:description") : "";
                String og = meta.containsKey("og:type") ? meta.get("og:type").toLowerCase() : "";
                String kind = og.startsWith("video") || Pattern.compile("(?i)<video[\\s>]").matcher(html).find() ? "video"
                        : og.equals("article") || Pattern.compile("(?i)<article[\\s>]").matcher(html).find() ? "article" : "link";
                o.put("title", title == null ? "" : text(title)).put("excerpt", text(desc)).put("type", kind).put("media", media);
                if (kind.equals("article")) {
                    String body = first(html, "(?is)<article[^>]*>(.*?)</article>");
                    if (body == null) body = first(html, "(?is)<body[^>]*>(.*?)(?:</body>|$)");
                    if (body != null) o.put("html", body.trim());
                }
            }
            JSONArray media = o.getJSONArray("media");
            o.put("cover", media.length() > 0 ? media.getJSONObject(0).getString("link") : "");
            return ok().put("item", o);
        } catch (Exception e) {
            return ok().put("item", item);
        }
    }

    private static String first(String s, String regex) {
        Matcher m = Pattern.compile(regex).matcher(s);
        return m.find() ? m.group(1) : null;
    }

    private static Map<String, String> attrs(String tag) {
        Map<String, String> a = new HashMap<>();
        Matcher m = Pattern.compile("([\\w:-]+)\\s*=\\s*(\"([^\"]*)\"|'([^']*)'|([^\\s>]+))").matcher(tag);
        while (m.find()) {
            String v = m.group(3) != null ? m.group(3) : m.group(4) != null ? m.group(4) : m.group(5);
            a.put(m.group(1).toLowerCase(), text(v));
        }
        return a;
    }

    /** Tags dropped, entities decoded, white space collapsed. */
    static String text(String s) {
        s = s.replaceAll("<[^>]*>", " ").replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">")
                .replace("&quot;", "\"").replace("&#39;", "'").replace("&apos;", "'");
        Matcher m = Pattern.compile("&#(x?)([0-9a-fA-F]+);").matcher(s);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            int cp = Integer.parseInt(m.group(2), m.group(1).isEmpty() ? 10 : 16);
            m.appendReplacement(sb, Matcher.quoteReplacement(new String(Character.toChars(cp))));
        }
        m.appendTail(sb);
        return sb.toString().replace("&amp;", "&").replaceAll("\\s+", " ").trim();
    }

    /** A cover template's icon: a disc in the template's own colour. */
    static byte[] png(String name) throws Exception {
        int size = 96, rgb = Color.HSBtoRGB(COVERS.indexOf(name) / (float) COVERS.size(), 0.65f, 0.85f);
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        for (int x = 0; x < size; x++) {
            for (int y = 0; y < size; y++) {
                int dx = x - size / 2, dy = y - size / 2;
                if (dx * dx + dy * dy < size * size / 4) img.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}

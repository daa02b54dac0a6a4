/*
 * Stand-in for the home-automation server that the app reaches at a project's local URL (and at a
 * custom cloud URL), used by the tests and by the README's start command. It is not that server:
 * it keeps states, objects, VIS projects and login sessions in memory and answers the requests the
 * app's code sends (see shared/SERVERS.md), computing each answer from the request and that memory.
 *
 *   GET  /                          200 + a page naming what it holds; 401 on wrong credentials
 *   POST /login, /loginApp          {username,password[,stayLoggedIn]} -> 200 + Set-Cookie or 401
 *   GET  /visProjects?adapter=A     {"result":[...]} for an adapter that has projects, else 404
 *   GET  /state/{id}                with "Accept: application/json" the state {"val","ack","ts"},
 *                                   otherwise its plain value as JSON (true, 21.5, "on"); 404 unknown
 *   POST /state/{id}                {"val":...[,"ack":...]}: stores it, typed by the object's
 *                                   common.type; {id}=cloud.N.remote.command with {value,deviceName,
 *                                   name} also stores cloud.N.remote.{deviceName}.{name} = value
 *   GET  /object/{pattern}?depth=N&type=T  objects whose id matches the pattern (* = any text);
 *                                   depth N = number of id segments returned, deeper objects show as
 *                                   a "virtual" entry at that level when no object stands there
 *   GET  /adapter/{adapter}/{icon}  a small PNG for an adapter that owns objects, else 404
 *   GET  /vis-2/index.html ...      a plain page for each app the code opens
 * When credentials are set, every request but /login(/loginApp) needs Basic auth with them or the
 * session cookie a login gave out.
 */
package com.selravel.visu.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class HomeServerStub {

    /** One request as received: method, decoded path, raw query (or null) and body. */
    public record Request(String method, String path, String query, String body) {}

    private static final List<String> APP_PAGES = List.of(
            "/vis-2/index.html", "/vis/index.html", "/lovelace/index.html", "/devices/index.html",
            "/habpanel/index.html", "/iqontrol/index.html", "/material/index.html", "/jarvis/",
            "/jarvis/index.html");
    private static final DateTimeFormatter COOKIE_DATE =
            DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).withZone(ZoneOffset.UTC);

    private final int requestedPort;
    private HttpServer server;
    private ExecutorService executor;
    private volatile String user;
    private volatile String pass;
    private volatile long sessionSeconds = 3600;
    private final Map<String, JSONObject> states = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> objects = new ConcurrentHashMap<>();
    private final Map<String, List<String>> visProjects = new ConcurrentHashMap<>();
    private final Map<String, Long> sessions = new ConcurrentHashMap<>();
    private final List<Request> requests = Collections.synchronizedList(new ArrayList<>());

    /** A stand-in on a free port chosen at start. */
    public HomeServerStub() { this(0); }

    public HomeServerStub(int port) { this.requestedPort = port; }

    public synchronized HomeServerStub start() {
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
        } catch (IOException e) {
            throw new IllegalStateException("home server stand-in cannot listen on " + requestedPort, e);
        }
        executor = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "home-server-stub"); t.setDaemon(true); return t; });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        startAsDaemon(server);
        return this;
    }

    /** Starts the server from a daemon thread: its dispatcher thread inherits that, so no JVM waits for it. */
    static void startAsDaemon(HttpServer server) {
        Thread starter = new Thread(server::start, "stub-starter");
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public int port() { return server.getAddress().getPort(); }

    public String url() { return "http://127.0.0.1:" + port(); }

    public synchronized void stop() {
        if (server != null) server.stop(0);
        if (executor != null) executor.shutdownNow();
        server = null;
    }

    /** Credentials the server asks for; null clears them (then every request is let in). */
    public void setCredentials(String user, String pass) { this.user = user; this.pass = pass; }

    /** Lifetime of the sessions /login and /loginApp give out. */
    public void setSessionSeconds(long seconds) { this.sessionSeconds = seconds; }

    /** Stores a state as the device would report it (ack true); jsonValue is a JSON literal: true, 21.5, "on". */
    public void setState(String id, String jsonValue) {
        try {
            storeState(id, new JSONTokener(jsonValue).nextValue(), true);
        } catch (JSONException e) {
            throw new IllegalArgumentException("not a JSON value: " + jsonValue, e);
        }
    }

    /** The stored state as JSON ({"val","ack","ts"}), or null when unknown. */
    public String getState(String id) {
        JSONObject s = states.get(id);
        return s == null ? null : s.toString();
    }

    /** The stored value as text (strings without quotes), or null when unknown. */
    public String getValue(String id) {
        JSONObject s = states.get(id);
        return s == null ? null : String.valueOf(s.opt("val"));
    }

    /** Adds an object for /object/: commonJson like {"name":"Lamp","type":"boolean","role":"switch","write":true}. */
    public void addObject(String id, String type, String commonJson) {
        try {
            objects.put(id, new JSONObject().put("_id", id).put("type", type)
                    .put("common", commonJson == null ? new JSONObject() : new JSONObject(commonJson)));
        } catch (JSONException e) {
            throw new IllegalArgumentException("not a JSON object: " + commonJson, e);
        }
    }

    /** The VIS projects of an adapter (vis-2.0, vis.0); an adapter without a call here has none. */
    public void setVisProjects(String adapter, String... names) { visProjects.put(adapter, List.of(names)); }

    public List<Request> requests() { synchronized (requests) { return new ArrayList<>(requests); } }

    public List<Request> posts() {
        List<Request> out = new ArrayList<>();
        for (Request r : requests()) if (r.method().equals("POST")) out.add(r);
        return out;
    }

    public void clearRequests() { requests.clear(); }

    /** Starts the stand-in on args[0] (default 8082) and blocks; for the README's start command. */
    public static void main(String[] args) throws InterruptedException {
        HomeServerStub stub = new HomeServerStub(args.length > 0 ? Integer.parseInt(args[0]) : 8082).start();
        System.out.println("home server stand-in at " + stub.url());
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------------------------------

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = URLDecoder.decode(ex.getRequestURI().getRawPath(), StandardCharsets.UTF_8);
            String query = ex.getRequestURI().getRawQuery();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            requests.add(new Request(method, path, query, body));

            if (method.equals("POST") && (path.equals("/login") || path.equals("/loginApp"))) {
                login(ex, body);
                return;
            }
            if (!authorized(ex)) {
                ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"home\"");
                send(ex, 401, "text/plain", "unauthorized");
                return;
            }
            if (path.equals("/") && method.equals("GET")) {
                send(ex, 200, "text/html", "<!DOCTYPE html><html><body><h1>Home server</h1><p>"
                        + states.size() + " states, " + objects.size() + " objects</p></body></html>");
            } else if (path.equals("/visProjects") && method.equals("GET")) {
                String adapter = queryParam(query, "adapter");
                List<String> names = adapter == null ? null : visProjects.get(adapter);
                if (names == null) send(ex, 404, "application/json", new JSONObject().put("error", "no adapter " + adapter).toString());
                else send(ex, 200, "application/json", new JSONObject().put("result", new JSONArray(names)).toString());
            } else if (path.startsWith("/state/")) {
                state(ex, method, path.substring("/state/".length()), body);
            } else if (path.startsWith("/object/") && method.equals("GET")) {
                objects(ex, path.substring("/object/".length()), query);
            } else if (path.startsWith("/adapter/") && method.equals("GET")) {
                icon(ex, path);
            } else if (APP_PAGES.contains(path) && method.equals("GET")) {
                String app = path.substring(1, path.indexOf('/', 1));
                send(ex, 200, "text/html", "<!DOCTYPE html><html><head><title>" + app + "</title></head><body><h1>"
                        + app + "</h1><p>" + (query == null ? "" : query) + "</p></body></html>");
            } else {
                send(ex, 404, "text/plain", "not found: " + path);
            }
        } catch (RuntimeException | JSONException e) {
            send(ex, 400, "text/plain", "bad request: " + e.getMessage());
        } finally {
            ex.close();
        }
    }

    private void login(HttpExchange ex, String body) throws IOException, JSONException {
        JSONObject json;
        try {
            json = new JSONObject(body);
        } catch (JSONException e) {
            send(ex, 400, "text/plain", "JSON body expected");
            return;
        }
        String u = json.optString("username", "");
        String p = json.optString("password", "");
        if (user != null && !(user.equals(u) && pass.equals(p))) {
            send(ex, 401, "application/json", new JSONObject().put("error", "wrong user or password").toString());
            return;
        }
        Instant expires = Instant.now().plusSeconds(sessionSeconds);
        String session = UUID.randomUUID().toString();
        sessions.put(session, expires.toEpochMilli());
        ex.getResponseHeaders().add("Set-Cookie", "session=" + session + "; Path=/; Expires="
                + COOKIE_DATE.format(expires) + "; HttpOnly");
        send(ex, 200, "application/json", new JSONObject().put("user", u).put("expires", expires.toString()).toString());
    }

    private boolean authorized(HttpExchange ex) {
        if (user == null) return true;
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth != null && auth.startsWith("Basic ")) {
            try {
                String decoded = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
                if (decoded.equals(user + ":" + pass)) return true;
            } catch (IllegalArgumentException ignored) {
                // not Base64: falls through to the cookie
            }
        }
        List<String> cookies = ex.getRequestHeaders().get("Cookie");
        if (cookies != null) {
            for (String header : cookies) {
                for (String c : header.split(";")) {
                    String[] kv = c.trim().split("=", 2);
                    Long until = kv.length == 2 && kv[0].equals("session") ? sessions.get(kv[1]) : null;
                    if (until != null && until > System.currentTimeMillis()) return true;
                }
            }
        }
        return false;
    }

    private void state(HttpExchange ex, String method, String id, String body) throws IOException, JSONException {
        if (method.equals("GET")) {
            JSONObject s = states.get(id);
            if (s == null) {
                send(ex, 404, "application/json", new JSONObject().put("error", "no state " + id).toString());
                return;
            }
            String accept = ex.getRequestHeaders().getFirst("Accept");
            Object val = s.opt("val");
            if (accept != null && accept.contains("application/json")) send(ex, 200, "application/json", s.toString());
            else send(ex, 200, "text/plain", val instanceof String ? JSONObject.quote((String) val) : String.valueOf(val));
            return;
        }
        if (!method.equals("POST")) {
            send(ex, 405, "text/plain", "GET or POST");
            return;
        }
        JSONObject json = new JSONObject(body);
        if (id.endsWith(".remote.command") && json.has("name")) {
            // A device report to the cloud adapter: kept as the command state and as the device's own state.
            storeState(id, json.toString(), false);
            String device = id.substring(0, id.length() - "command".length()) + json.optString("deviceName") + "." + json.getString("name");
            storeState(device, json.opt("value"), true);
            send(ex, 200, "application/json", states.get(device).toString());
            return;
        }
        if (!json.has("val")) throw new IllegalArgumentException("no val in body");
        storeState(id, typed(id, json.get("val")), json.optBoolean("ack", false));
        send(ex, 200, "application/json", states.get(id).toString());
    }

    /** Converts a written value to the type the state's object declares, as the server keeps it. */
    private Object typed(String id, Object val) throws JSONException {
        JSONObject o = objects.get(id);
        String type = o == null ? null : o.getJSONObject("common").optString("type", null);
        String text = String.valueOf(val).trim();
        if ("number".equals(type)) {
            try { return Long.parseLong(text); } catch (NumberFormatException ignored) { /* not whole */ }
            try { return Double.parseDouble(text); }
            catch (NumberFormatException e) { throw new IllegalArgumentException("not a number: " + text); }
        }
        if ("boolean".equals(type)) {
            if (text.equalsIgnoreCase("true") || text.equals("1")) return true;
            if (text.equalsIgnoreCase("false") || text.equals("0")) return false;
            throw new IllegalArgumentException("not a boolean: " + text);
        }
        return val;
    }

    private void storeState(String id, Object val, boolean ack) throws JSONException {
        JSONObject s = new JSONObject();
        s.put("val", val == null ? JSONObject.NULL : val);
        s.put("ack", ack);
        s.put("ts", System.currentTimeMillis());
        states.put(id, s);
    }

    private void objects(HttpExchange ex, String pattern, String query) throws IOException, JSONException {
        Pattern match = Pattern.compile(("\\Q" + pattern + "\\E").replace("*", "\\E.*\\Q"));
        String depthParam = queryParam(query, "depth");
        Integer depth = depthParam == null ? null : Integer.valueOf(depthParam);
        String type = queryParam(query, "type");
        Map<String, JSONObject> found = new TreeMap<>();
        for (JSONObject o : objects.values()) {
            String id = o.getString("_id");
            if (!match.matcher(id).matches()) continue;
            String[] segments = id.split("\\.");
            if (depth == null || segments.length == depth) {
                if (type == null || type.equals(o.getString("type"))) found.put(id, o);
            } else if (segments.length > depth && type == null) {
                // Deeper object: its level-N ancestor is listed as virtual unless an object stands there.
                String at = String.join(".", java.util.Arrays.copyOf(segments, depth));
                if (!objects.containsKey(at) && match.matcher(at).matches()) {
                    found.putIfAbsent(at, new JSONObject().put("_id", at).put("type", "virtual")
                            .put("common", new JSONObject().put("name", segments[depth - 1])));
                }
            }
        }
        send(ex, 200, "application/json", new JSONArray(found.values()).toString());
    }

    private void icon(HttpExchange ex, String path) throws IOException {
        String[] parts = path.split("/", 4);
        String adapter = parts.length > 3 ? parts[2] : "";
        boolean known = false;
        for (String id : objects.keySet()) {
            if (id.startsWith(adapter + ".") || id.startsWith("system.adapter." + adapter + ".") || id.equals("system.adapter." + adapter)) known = true;
        }
        if (!known || parts[3].isEmpty()) {
            send(ex, 404, "text/plain", "no icon " + path);
            return;
        }
        BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        int rgb = new Color(path.hashCode()).getRGB();
        for (int x = 0; x < 16; x++) for (int y = 0; y < 16; y++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        send(ex, 200, "image/png", png.toByteArray());
    }

    private static String queryParam(String query, String name) {
        if (query == null) return null;
        for (String part : query.split("&")) {
            String[] kv = part.split("=", 2);
            if (kv[0].equals(name)) return kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "";
        }
        return null;
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        send(ex, code, type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(body); }
    }
}

// Stand-in for the SDK's server (the real one is outside code that can't be had), for the tests and the example.
// Run: java stubs/server/StubServer.java PORT CONFIG KEYSTORE   (CONFIG: see apps.properties; KEYSTORE: PKCS12, password changeit)
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.security.KeyStore;
import java.util.*;
import javax.net.ssl.*;
import static java.nio.charset.StandardCharsets.UTF_8;

public class StubServer {
    static final Properties apps = new Properties();
    static final Map<String, Map<String, String>> starts = new HashMap<>(); // session token -> start params
    static final Map<String, List<String>> calls = new HashMap<>(); // "s"+session or "a"+app -> call objects
    static final Map<String, List<String>> sessions = new HashMap<>(); // app -> session tokens
    static String host;

    public static void main(String[] a) throws Exception {
        int port = Integer.parseInt(a[0]);
        host = "https://localhost:" + port;
        try (Reader r = Files.newBufferedReader(Path.of(a[1]))) { apps.load(r); }
        char[] pw = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(a[2])) { ks.load(in, pw); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(ssl));
        s.createContext("/", StubServer::handle);
        s.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        s.start();
        System.out.println("stub server on " + host);
    }

    static synchronized void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath(), m = x.getRequestMethod();
        Map<String, String> p = new LinkedHashMap<>();
        for (String kv : new String(x.getRequestBody().readAllBytes(), UTF_8).split("&")) {
            int e = kv.indexOf('=');
            if (e > 0) p.put(URLDecoder.decode(kv.substring(0, e), UTF_8), URLDecoder.decode(kv.substring(e + 1), UTF_8));
        }
        StringBuilder line = new StringBuilder(m + " " + path);
        for (String k : List.of("appToken", "sessionToken", "versionCode")) if (p.containsKey(k)) line.append(' ').append(k).append('=').append(p.get(k));
        System.out.println(line);
        System.out.flush();
        int i = path.lastIndexOf("/services/");
        String[] g = path.split("/", 3);
        byte[] out = null;
        if (m.equals("POST") && i >= 0) {
            String r = call(path.substring(0, i + 10), path.substring(i + 10), p);
            if (r != null) out = r.getBytes(UTF_8);
        } else if (m.equals("GET") && g.length == 3) {
            String f = apps.getProperty(g[2] + ".file");
            if (g[1].equals("download") && f != null && Files.exists(Path.of(f))) out = Files.readAllBytes(Path.of(f));
            if (g[1].equals("session") && starts.containsKey(g[2]))
                out = ("{\"start\":" + obj(null, starts.get(g[2])) + ",\"calls\":" + calls.get("s" + g[2]) + "}").getBytes(UTF_8);
            if (g[1].equals("app") && known(g[2]))
                out = ("{\"sessions\":" + list(sessions.get(g[2])) + ",\"calls\":" + calls.getOrDefault("a" + g[2], List.of()) + "}").getBytes(UTF_8);
        }
        x.getResponseHeaders().set("Content-Type", g[1].equals("download") ? "application/octet-stream" : "application/json; charset=utf-8");
        x.sendResponseHeaders(out == null ? 404 : 200, out == null ? -1 : out.length);
        if (out != null) x.getResponseBody().write(out);
        x.close();
    }

    static String call(String base, String m, Map<String, String> p) {
        String app = p.get("appToken"), st = p.get("sessionToken");
        switch (m) {
            case "startSession": {
                if (!known(app)) return fail(107, "");
                String ep = cfg(app, "endpoint", null), feats = q(cfg(app, "features", ""));
                if (ep != null && !ep.equals(base)) return fail(122, ",\"serverEndpoint\":" + q(host + ep));
                if (cfg(app, "fail", null) != null) return fail(Integer.parseInt(cfg(app, "fail", null)), ",\"options\":" + feats);
                String ver = cfg(app, "version", "0");
                if (!"true".equals(p.get("noUpdate")) && Integer.parseInt(p.getOrDefault("versionCode", "0")) < Integer.parseInt(ver))
                    return fail(101, ",\"newVersion\":" + q(cfg(app, "versionName", ver)) + ",\"downloadUrl\":" + q(host + "/download/" + app) + ",\"options\":" + feats);
                String t = UUID.randomUUID().toString();
                starts.put(t, p);
                calls.put("s" + t, new ArrayList<>());
                sessions.computeIfAbsent(app, k -> new ArrayList<>()).add(t);
                return "{\"status\":\"ok\",\"sessionToken\":" + q(t) + ",\"endpointAddress\":" + q(host + base) + ",\"options\":" + feats
                        + ",\"value\":" + cfg(app, "value", "1") + ",\"sessionUrl\":" + q(host + "/session/" + t)
                        + ",\"backgroundTimeUntilStopSession\":" + cfg(app, "background", "300000") + "}";
            }
            case "events":
                if (!starts.containsKey(st)) return fail(108, "");
            case "feedback": case "crash": case "upload": case "vcs":
                store(m, p);
                return "{\"status\":\"ok\"}";
            case "distribution":
                if (!known(app)) return fail(107, "");
                store(m, p);
                return "{\"status\":\"ok\",\"enabled\":" + !cfg(app, "distribution", "enabled").equals("disabled") + ",\"message\":" + q(cfg(app, "message", "")) + "}";
            default:
                return null;
        }
    }

    static void store(String m, Map<String, String> p) {
        String c = obj(m, p), st = p.get("sessionToken"), app = p.get("appToken");
        if (starts.containsKey(st)) calls.get("s" + st).add(c);
        if (known(app)) calls.computeIfAbsent("a" + app, k -> new ArrayList<>()).add(c);
    }

    static boolean known(String app) {
        return apps.stringPropertyNames().stream().anyMatch(k -> k.startsWith(app + "."));
    }

    static String cfg(String app, String field, String def) { return apps.getProperty(app + "." + field, def); }

    static String fail(int code, String more) { return "{\"status\":\"fail\",\"code\":" + code + more + "}"; }

    static String obj(String call, Map<String, String> p) { // "events" holds JSON already
        StringJoiner j = new StringJoiner(",", "{", "}");
        if (call != null) j.add("\"call\":" + q(call));
        p.forEach((k, v) -> j.add(q(k) + ":" + (k.equals("events") ? v : q(v))));
        return j.toString();
    }

    static String list(List<String> l) {
        StringJoiner j = new StringJoiner(",", "[", "]");
        if (l != null) l.forEach(s -> j.add(q(s)));
        return j.toString();
    }

    static String q(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : "" + c);
        return b.append('"').toString();
    }
}

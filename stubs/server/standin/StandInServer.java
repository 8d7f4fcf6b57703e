// Part of the stand-in for the app's backend, used by the tests and the start command:
// the HTTP server, its routing, and the public API (start, url, stop, state, route, main).
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Usage: {@code StandInServer s = StandInServer.start(0); ... s.url() ... s.state() ... s.stop();}
 * Routes are matched on the lower-cased path with "//" collapsed; every API reply is JSON.
 * The seed is read from the system property "standin.seed", default stubs/server/seed.json.
 */
public class StandInServer {

    /** One endpoint. Return a JSON-able object (Map, List, model) or a {@link Reply}. */
    public interface Handler {
        Object handle(Request request) throws Exception;
    }

    public static class Request {
        public final String method, path, contentType, base;
        public final Map<String, String> query;
        public final byte[] body;
        private JsonObject json;
        private Map<String, MultipartParser.Part> parts;

        Request(String method, String path, String contentType, String base, Map<String, String> query, byte[] body) {
            this.method = method;
            this.path = path;
            this.contentType = contentType == null ? "" : contentType;
            this.base = base;
            this.query = query;
            this.body = body;
        }

        /** Multipart parts by name (empty for other bodies). */
        public Map<String, MultipartParser.Part> parts() {
            if (parts == null)
                parts = contentType.toLowerCase().startsWith("multipart/") ? MultipartParser.parse(body, contentType) : new LinkedHashMap<String, MultipartParser.Part>();
            return parts;
        }

        /** The JSON object of the body, or of its "whdata"/"data" part; empty when there is none. */
        public JsonObject json() {
            if (json == null) {
                String text = new String(body, StandardCharsets.UTF_8);
                for (String name : new String[] { "whdata", "data" })
                    if (parts().containsKey(name))
                        text = parts().get(name).text();
                try {
                    json = JsonParser.parseString(text).getAsJsonObject();
                } catch (Exception e) {
                    json = new JsonObject();
                }
            }
            return json;
        }
    }

    /** A reply with its own status and body. */
    public static class Reply {
        public final int status;
        public final String contentType;
        public final byte[] body;

        public Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public static Reply json(int status, Object value) {
            return new Reply(status, "application/json; charset=UTF-8", GSON.toJson(value).getBytes(StandardCharsets.UTF_8));
        }
    }

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final State state = new State();
    private final Map<String, Handler> routes = new ConcurrentHashMap<>();

    private StandInServer(int port) throws IOException {
        Seed.load(state, System.getProperty("standin.seed", "stubs/server/seed.json"));
        new Api(state).register(this);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::serve);
        http.createContext(Engagement.PATH, Engagement.INSTANCE);
        http.createContext(BingImages.PATH, new BingImages());
        http.createContext(Instagram.PATH, new Instagram());
        http.createContext(WebPages.PATH, new WebPages());
        http.setExecutor(pool);
        http.start();
    }

    /** Starts on 127.0.0.1; port 0 picks a free port. */
    public static StandInServer start(int port) throws IOException {
        return new StandInServer(port);
    }

    /** E.g. "http://localhost:PORT". */
    public String url() {
        return "http://localhost:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** The server's state (users, posts, pushes, password resets...). */
    public State state() {
        return state;
    }

    /** Adds or replaces the handler of a path (case and "//" do not matter). */
    public void route(String path, Handler handler) {
        routes.put(normalise(path), handler);
    }

    static String normalise(String path) {
        String p = path.replaceAll("/{2,}", "/").toLowerCase();
        return p.length() > 1 && p.endsWith("/") ? p.substring(0, p.length() - 1) : p;
    }

    private void serve(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            String path = normalise(ex.getRequestURI().getRawPath() == null ? "/" : ex.getRequestURI().getRawPath());
            String host = ex.getRequestHeaders().getFirst("Host");
            String base = host == null ? url() : "http://" + host;
            if (path.startsWith("/images/")) {
                byte[] img = state.images.get(URLDecoder.decode(ex.getRequestURI().getRawPath().replaceAll("/{2,}", "/").substring(8), "UTF-8"));
                reply = img == null ? Reply.json(404, result("NotFound")) : new Reply(200, Images.contentType(img), img);
                if (img != null)
                    ex.getResponseHeaders().set("Cache-Control", "public, max-age=31536000");
            } else {
                Handler h = routes.get(path);
                if (h == null) {
                    reply = Reply.json(404, result("NotFound"));
                } else {
                    Request req = new Request(ex.getRequestMethod(), path, ex.getRequestHeaders().getFirst("Content-Type"), base,
                            query(ex.getRequestURI().getRawQuery()), read(ex.getRequestBody()));
                    Object out;
                    synchronized (state) {
                        out = h.handle(req);
                    }
                    reply = out instanceof Reply ? (Reply) out : Reply.json(200, out);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.json(500, result("Error"));
        }
        ex.getResponseHeaders().set("Content-Type", reply.contentType);
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(reply.body);
        }
    }

    private static Map<String, String> result(String value) {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("Result", value);
        return m;
    }

    /** Query parameters, decoded once. */
    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw != null)
            for (String kv : raw.split("&")) {
                int i = kv.indexOf('=');
                if (kv.isEmpty())
                    continue;
                q.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), "UTF-8"), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
            }
        return q;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; )
            out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** Starts on the port given as the first argument (default: a free port) and prints the URL. */
    public static void main(String[] args) throws IOException {
        StandInServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(s.url());
    }
}

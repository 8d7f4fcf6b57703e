// Part of the stand-in for the app's backend, used by the tests and the start command:
// the HTTP server, its routing, the public API (start, url, stop, state, route, main) and the
// HTTP helpers the stand-in's outside services share.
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
        public final String contentType, base;
        public final Map<String, String> query;
        public final byte[] body;
        private JsonObject json;
        private Map<String, byte[]> parts;

        Request(String contentType, String base, Map<String, String> query, byte[] body) {
            this.contentType = contentType;
            this.base = base;
            this.query = query;
            this.body = body;
        }

        /** Multipart parts by name (empty for other bodies). */
        public Map<String, byte[]> parts() {
            if (parts == null)
                parts = MultipartParser.parse(body, contentType);
            return parts;
        }

        /** The JSON object of the body, or of its "whdata"/"data" part; empty when there is none. */
        public JsonObject json() {
            if (json == null) {
                String text = new String(body, StandardCharsets.UTF_8);
                for (String name : new String[] { "whdata", "data" })
                    if (parts().containsKey(name))
                        text = new String(parts().get(name), StandardCharsets.UTF_8);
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

    /** Adds or replaces the handler of a path (case and "//" do not matter); returns the one it replaced. */
    public Handler route(String path, Handler handler) {
        return routes.put(normalise(path), handler);
    }

    static String normalise(String path) {
        String p = path.replaceAll("/{2,}", "/").toLowerCase();
        return p.length() > 1 && p.endsWith("/") ? p.substring(0, p.length() - 1) : p;
    }

    private void serve(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            String path = normalise(ex.getRequestURI().getRawPath());
            if (path.startsWith("/images/")) {
                byte[] img = state.images.get(URLDecoder.decode(path.substring(8), "UTF-8"));
                reply = img == null ? Reply.json(404, Api.m("Result", "NotFound")) : new Reply(200, Images.contentType(img), img);
                if (img != null)
                    ex.getResponseHeaders().set("Cache-Control", "public, max-age=31536000");
            } else {
                Handler h = routes.get(path);
                if (h == null) {
                    reply = Reply.json(404, Api.m("Result", "NotFound"));
                } else {
                    Request req = new Request(ex.getRequestHeaders().getFirst("Content-Type"), base(ex),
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
            reply = Reply.json(500, Api.m("Result", "Error"));
        }
        send(ex, reply);
    }

    // ---- HTTP helpers, shared with the outside services of the stand-in -----------------------

    /** The server's URL as the client named it, e.g. "http://localhost:PORT". */
    static String base(HttpExchange ex) {
        return "http://" + ex.getRequestHeaders().getFirst("Host");
    }

    static void send(HttpExchange ex, Reply reply) throws IOException {
        ex.getResponseHeaders().set("Content-Type", reply.contentType);
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(reply.body);
        }
    }

    /** Query (or form) parameters, decoded. */
    static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw != null)
            for (String kv : raw.split("&")) {
                int i = kv.indexOf('=');
                if (!kv.isEmpty())
                    q.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), "UTF-8"), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
            }
        return q;
    }

    static byte[] read(InputStream in) throws IOException {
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

// Part of the stand-in for the app's outside services, used by the tests and the start command:
// web pages with pictures, under /web, as a browser shares them into the app (WebScrapeActivity),
// and the small HTTP helpers the other outside services of the stand-in share.
package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Pages name their pictures as web pages do: by a path from the site's root, relative to the page,
 * by full URL, or only in a data-src that a script would load later. "{base}" stands for the
 * server's own URL.
 */
public class WebPages implements HttpHandler {

    public static final String PATH = "/web/";

    private static final Map<String, String> PAGES = new LinkedHashMap<>();

    static {
        PAGES.put("/web/pets.html", "<html><head><title>Pets of the week</title></head><body><h1>Pets of the week</h1>"
                + "<img src=\"/images/solid/cc7733.png\" alt=\"Ginger cat\">"
                + "<p>Found in the garden:</p><img src=\"../images/solid/333333.png\" alt=\"Black cat\">"
                + "<img src=\"{base}/images/solid/eeeeee.png\" alt=\"White cat\">"
                + "<img data-src=\"/images/solid/999999.png\" alt=\"Grey cat\"></body></html>");
        PAGES.put("/web/bikes.html", "<html><head><title>Bikes</title></head><body>"
                + "<img src=\"/images/solid/cc2222.png\" alt=\"Red bike\"><img src=\"/images/solid/2244cc.png\" alt=\"Blue bike\">"
                + "</body></html>");
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String page = PAGES.get(ex.getRequestURI().getPath());
        if (page == null)
            send(ex, 404, "text/html; charset=UTF-8", "<html><body>Not found</body></html>".getBytes(StandardCharsets.UTF_8));
        else
            send(ex, 200, "text/html; charset=UTF-8", page.replace("{base}", base(ex)).getBytes(StandardCharsets.UTF_8));
    }

    /** The server's URL as the client named it, e.g. "http://localhost:PORT". */
    static String base(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        return "http://" + (host == null ? ex.getLocalAddress().getHostString() + ":" + ex.getLocalAddress().getPort() : host);
    }

    /** Query parameters, decoded. */
    static Map<String, String> query(HttpExchange ex) throws IOException {
        Map<String, String> q = new LinkedHashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null)
            for (String kv : raw.split("&")) {
                int i = kv.indexOf('=');
                if (!kv.isEmpty())
                    q.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), "UTF-8"), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
            }
        return q;
    }

    static void json(HttpExchange ex, int status, Object value) throws IOException {
        send(ex, status, "application/json; charset=UTF-8", StandInServer.GSON.toJson(value).getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    static Map<String, Object> m(Object... kv) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2)
            map.put((String) kv[i], kv[i + 1]);
        return map;
    }
}

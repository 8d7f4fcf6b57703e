// Part of the stand-in for the app's outside services, used by the tests and the start command:
// web pages with pictures, under /web, as a browser shares them into the app (WebScrapeActivity).
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import standin.StandInServer.Reply;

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
        String html = page == null ? "<html><body>Not found</body></html>" : page.replace("{base}", StandInServer.base(ex));
        StandInServer.send(ex, new Reply(page == null ? 404 : 200, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8)));
    }
}

// Part of the stand-in for the app's outside services, used by the tests and the start command:
// the Bing image search of the Azure data market that the azuresearch client calls
// (GET /Bing/Search/v1/Image?Query='...'&$top=&$skip=&$format=json, Basic auth), answered from a
// small catalogue of pictures the stand-in serves.
package standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import standin.StandInServer.Reply;

import static standin.Api.m;

/**
 * Each catalogue entry is a title, a colour (a solid picture under /images/solid/) and the page it
 * was found on; one entry's picture is gone from its host (Bing still has its thumbnail), as
 * happens on the web. A result matches when its title holds every word of the query;
 * "filterui:..." words are Bing options.
 */
public class BingImages implements HttpHandler {

    public static final String PATH = "/Bing/Search/v1/Image";

    private static final String[][] CATALOGUE = {
            { "Ginger cat on a sofa", "cc7733", "/web/pets.html" },
            { "Black cat in the garden", "333333", "/web/pets.html" },
            { "Grey cat (picture removed)", null, "/web/pets.html" },
            { "White cat asleep", "eeeeee", "/web/pets.html" },
            { "Red bike for the hills", "cc2222", "/web/bikes.html" },
            { "Blue city bike", "2244cc", "/web/bikes.html" },
    };

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Basic ") || auth.length() <= 6) {
            StandInServer.send(ex, Reply.json(401, m("error", "The authorization type you provided is not supported.")));
            return;
        }
        Map<String, String> q = StandInServer.query(ex.getRequestURI().getRawQuery());
        String query = q.getOrDefault("Query", "").replaceAll("^'|'$", "").replaceAll("filterui:\\S*", "");
        int top = Integer.parseInt(q.get("$top")), skip = Integer.parseInt(q.get("$skip")), matched = 0;
        String base = StandInServer.base(ex);
        List<Object> results = new ArrayList<>();
        for (String[] e : CATALOGUE) {
            if (!Api.holdsAll(e[0], query) || matched++ < skip || results.size() >= top)
                continue;
            String big = e[1] == null ? "/images/gone/" + matched + ".png" : Images.solidPath(e[1], false);
            String small = Images.solidPath(e[1] == null ? "999999" : e[1], true);
            results.add(m("Title", e[0], "MediaUrl", base + big, "SourceUrl", base + e[2], "Thumbnail", m("MediaUrl", base + small)));
        }
        StandInServer.send(ex, Reply.json(200, m("d", m("results", results))));
    }
}

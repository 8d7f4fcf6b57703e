// Part of the stand-in for the app's outside services, used by the tests and the start command:
// Instagram's API as InstagramApp calls it, under /instagram: the OAuth sign-in of an app
// (implicit flow: the token comes back in the redirect's fragment) and the recent media of a tag,
// page by page, over posts the stand-in holds.
package standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import static standin.WebPages.m;

/**
 * GET /instagram/oauth/authorize/?client_id=&redirect_uri=&response_type=token redirects (302) to
 * redirect_uri#access_token=TOKEN: the stand-in's user has already said yes.
 * GET /instagram/v1/tags/{tag}/media/recent?access_token=TOKEN[&max_tag_id=N] answers PAGE posts,
 * newest first, with pagination.next_url while more are left; an unknown token gets 400.
 * The posts: TAGS[i] has COUNTS[i] posts, each a solid picture of its own colour.
 */
public class Instagram implements HttpHandler {

    public static final String PATH = "/instagram";
    static final int PAGE = 8;
    private static final String[] TAGS = { "sunset", "coffee" };
    private static final int[] COUNTS = { 12, 3 };

    private final Set<String> tokens = ConcurrentHashMap.newKeySet();

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().replaceAll("/+$", "");
        Map<String, String> q = WebPages.query(ex);
        if (path.equals(PATH + "/oauth/authorize")) {
            String redirect = q.get("redirect_uri");
            if (redirect == null || q.get("client_id") == null || !"token".equals(q.get("response_type"))) {
                WebPages.json(ex, 400, m("error_type", "OAuthException", "code", 400, "error_message", "Invalid request"));
                return;
            }
            String token = UUID.randomUUID().toString().replace("-", "");
            tokens.add(token);
            ex.getResponseHeaders().set("Location", redirect + "#access_token=" + token);
            WebPages.send(ex, 302, "text/html; charset=UTF-8", new byte[0]);
        } else if (path.matches(PATH + "/v1/tags/[^/]+/media/recent")) {
            if (!tokens.contains(q.getOrDefault("access_token", ""))) {
                WebPages.json(ex, 400, m("meta", m("error_type", "OAuthAccessTokenException", "code", 400,
                        "error_message", "The access_token provided is invalid.")));
                return;
            }
            String tag = path.split("/")[4].toLowerCase();
            int count = 0;
            for (int i = 0; i < TAGS.length; i++)
                if (TAGS[i].equals(tag))
                    count = COUNTS[i];
            int from = 0;
            try {
                from = Integer.parseInt(q.getOrDefault("max_tag_id", "0"));
            } catch (NumberFormatException ignored) {
            }
            String base = WebPages.base(ex);
            List<Object> data = new ArrayList<>();
            for (int n = from; n < count && n < from + PAGE; n++) {
                String id = tag + "_" + n, color = String.format("%02x%02x%02x", (tag.hashCode() + n * 40) & 0xff, 60 + n * 15, 200 - n * 10);
                Map<String, Object> picture = m("url", base + Images.solidPath(color, false), "width", 400, "height", 400);
                data.add(m("id", id, "type", "image", "tags", new String[] { tag }, "link", base + PATH + "/p/" + id + "/",
                        "caption", m("id", id, "text", "#" + tag + " number " + (n + 1)),
                        "images", m("standard_resolution", picture, "low_resolution", picture,
                                "thumbnail", m("url", base + Images.solidPath(color, true), "width", 100, "height", 100))));
            }
            Map<String, Object> pagination = from + PAGE < count
                    ? m("next_max_tag_id", "" + (from + PAGE), "next_url", base + PATH + "/v1/tags/" + tag + "/media/recent?access_token="
                            + q.get("access_token") + "&max_tag_id=" + (from + PAGE))
                    : m();
            WebPages.json(ex, 200, m("meta", m("code", 200), "data", data, "pagination", pagination));
        } else {
            WebPages.json(ex, 404, m("meta", m("code", 404, "error_message", "this page could not be found")));
        }
    }
}

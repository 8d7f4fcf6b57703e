// Part of the stand-in for the app's outside services, used by the tests and the start command:
// Instagram's API as InstagramApp calls it, under /instagram: the OAuth sign-in of an app
// (implicit flow: the token comes back in the redirect's fragment) and the recent media of a tag,
// page by page, over posts the stand-in holds.
package standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import standin.StandInServer.Reply;

import static standin.Api.m;

/**
 * GET /instagram/oauth/authorize/?client_id=&redirect_uri=&response_type=token redirects (302) to
 * redirect_uri#access_token=TOKEN: the stand-in's user has already said yes.
 * GET /instagram/v1/tags/{tag}/media/recent?access_token=TOKEN[&max_tag_id=N] answers PAGE posts,
 * newest first, with pagination.next_url while more are left; an unknown token gets 400.
 * Each post of a tag is a solid picture of its own colour.
 */
public class Instagram implements HttpHandler {

    public static final String PATH = "/instagram";
    private static final int PAGE = 8;
    /** Tag to its number of posts. */
    private static final Map<String, Integer> TAGS = new HashMap<>();

    static {
        TAGS.put("sunset", 12);
        TAGS.put("coffee", 3);
    }

    private final Set<String> tokens = ConcurrentHashMap.newKeySet();

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().replaceAll("/+$", "");
        Map<String, String> q = StandInServer.query(ex.getRequestURI().getRawQuery());
        if (path.equals(PATH + "/oauth/authorize")) {
            String redirect = q.get("redirect_uri");
            if (redirect == null || q.get("client_id") == null || !"token".equals(q.get("response_type"))) {
                StandInServer.send(ex, Reply.json(400, m("error_type", "OAuthException", "code", 400, "error_message", "Invalid request")));
                return;
            }
            String token = UUID.randomUUID().toString().replace("-", "");
            tokens.add(token);
            ex.getResponseHeaders().set("Location", redirect + "#access_token=" + token);
            StandInServer.send(ex, new Reply(302, "text/html; charset=UTF-8", new byte[0]));
        } else if (path.matches(PATH + "/v1/tags/[^/]+/media/recent")) {
            if (!tokens.contains(q.getOrDefault("access_token", ""))) {
                StandInServer.send(ex, Reply.json(400, m("meta", m("error_type", "OAuthAccessTokenException", "code", 400,
                        "error_message", "The access_token provided is invalid."))));
                return;
            }
            String tag = path.split("/")[4].toLowerCase();
            int count = TAGS.containsKey(tag) ? TAGS.get(tag) : 0;
            int from = Integer.parseInt(q.getOrDefault("max_tag_id", "0"));
            String base = StandInServer.base(ex);
            List<Object> data = new ArrayList<>();
            for (int n = from; n < count && n < from + PAGE; n++) {
                String color = String.format("%02x%02x%02x", (tag.hashCode() + n * 40) & 0xff, 60 + n * 15, 200 - n * 10);
                data.add(m("link", base + PATH + "/p/" + tag + "_" + n + "/", "caption", m("text", "#" + tag + " number " + (n + 1)),
                        "images", m("standard_resolution", m("url", base + Images.solidPath(color, false)),
                                "thumbnail", m("url", base + Images.solidPath(color, true)))));
            }
            Map<String, Object> pagination = from + PAGE < count
                    ? m("next_url", base + PATH + "/v1/tags/" + tag + "/media/recent?access_token=" + q.get("access_token") + "&max_tag_id=" + (from + PAGE))
                    : m();
            StandInServer.send(ex, Reply.json(200, m("data", data, "pagination", pagination)));
        } else {
            StandInServer.send(ex, Reply.json(404, m("meta", m("code", 404, "error_message", "this page could not be found"))));
        }
    }
}

// Part of the stand-in for the app's outside services, used by the tests: the analytics endpoint
// that the engagement service's ServiceClient calls (POST /log, POST /token, GET /message), served
// under /engagement. It keeps what it received for the tests to read.
package standin;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import standin.StandInServer.Reply;

/**
 * Requests must carry Basic credentials "APP_ID.deviceId:SDK_KEY" (401 otherwise); what they
 * bring is kept with that device id. A log batch is a {@code <log xmlns="urn:ubikod:ermin:0">}
 * document with one element per event; its text, or the text of its {@code <x>} child, is kept.
 */
public class Engagement implements HttpHandler {

    public static final String PATH = "/engagement", APP_ID = "cydeto-standin", SDK_KEY = "standin-sdk-key";
    /** The one analytics endpoint of the test JVM's stand-in server. */
    public static final Engagement INSTANCE = new Engagement();

    /** One event of a log batch: its element name, attributes and text. */
    public static class Entry {
        public String name, text;
        public final Map<String, String> attributes = new LinkedHashMap<>();
    }

    public static class Batch {
        public String deviceId;
        public final List<Entry> entries = new ArrayList<>();
    }

    /** Received batches, tokens (deviceId, type, token) and message requests (deviceId, id). */
    public final List<Batch> batches = new ArrayList<>();
    public final List<String[]> tokens = new ArrayList<>(), messageRequests = new ArrayList<>();
    /** Messages served by id (JSON); an unknown id answers 404. */
    public final Map<String, String> messages = new LinkedHashMap<>();
    /** The next this many requests answer 503 and are not kept. */
    public int failures;

    /** The connection string that points the app at this endpoint. */
    public static String connectionString(String serverUrl) {
        return "Endpoint=" + serverUrl + PATH + ";AppId=" + APP_ID + ";SdkKey=" + SDK_KEY;
    }

    /** The events a device sent, in order. */
    public synchronized List<Entry> entries(String deviceId) {
        List<Entry> out = new ArrayList<>();
        for (Batch b : batches)
            if (b.deviceId.equals(deviceId))
                out.addAll(b.entries);
        return out;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        byte[] body = StandInServer.read(ex.getRequestBody());
        int status;
        String reply = "{}";
        synchronized (this) {
            String action = ex.getRequestURI().getPath().substring(PATH.length()), method = ex.getRequestMethod();
            String deviceId = deviceId(ex.getRequestHeaders().getFirst("Authorization"));
            if (deviceId == null) {
                status = 401;
            } else if (failures > 0) {
                failures--;
                status = 503;
            } else if ("/log".equals(action) && "POST".equals(method)) {
                status = log(deviceId, body) ? 200 : 400;
            } else if ("/token".equals(action) && "POST".equals(method)) {
                Map<String, String> form = StandInServer.query(new String(body, StandardCharsets.UTF_8));
                tokens.add(new String[] { deviceId, form.get("type"), form.get("token") });
                status = 200;
            } else if ("/message".equals(action) && "GET".equals(method)) {
                String id = StandInServer.query(ex.getRequestURI().getRawQuery()).get("id");
                messageRequests.add(new String[] { deviceId, id });
                reply = messages.get(id);
                status = reply == null ? 404 : 200;
            } else {
                status = 404;
            }
        }
        StandInServer.send(ex, new Reply(status, "application/json; charset=UTF-8", (reply == null ? "{}" : reply).getBytes(StandardCharsets.UTF_8)));
    }

    /** The device id of valid credentials, else null. */
    private static String deviceId(String authorization) {
        if (authorization == null || !authorization.startsWith("Basic "))
            return null;
        String credentials;
        try {
            credentials = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        String prefix = APP_ID + ".", suffix = ":" + SDK_KEY;
        if (!credentials.startsWith(prefix) || !credentials.endsWith(suffix) || credentials.length() <= prefix.length() + suffix.length())
            return null;
        return credentials.substring(prefix.length(), credentials.length() - suffix.length());
    }

    private boolean log(String deviceId, byte[] body) {
        Element log;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            log = f.newDocumentBuilder().parse(new ByteArrayInputStream(body)).getDocumentElement();
        } catch (Exception e) {
            return false;
        }
        if (!"log".equals(log.getLocalName()) || !"urn:ubikod:ermin:0".equals(log.getNamespaceURI()))
            return false;
        Batch batch = new Batch();
        batch.deviceId = deviceId;
        for (Node n = log.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() != Node.ELEMENT_NODE)
                continue;
            Entry e = new Entry();
            e.name = n.getLocalName();
            NamedNodeMap attrs = n.getAttributes();
            for (int i = 0; i < attrs.getLength(); i++)
                if (!"xmlns".equals(attrs.item(i).getNodeName()))
                    e.attributes.put(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
            e.text = n.getTextContent().trim();
            batch.entries.add(e);
        }
        batches.add(batch);
        return true;
    }
}

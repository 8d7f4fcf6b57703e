// Stand-in for net.billylieurance.azuresearch.AzureSearchImageQuery (not served): queries the Bing
// image search of the Azure data market, or the server named by the "cydeto.server" system
// property, and parses its OData JSON reply.
package net.billylieurance.azuresearch;

import android.util.Base64;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class AzureSearchImageQuery {
    private static final String TAG = "AzureSearchImageQuery";
    private static final String server = System.getProperty("cydeto.server");
    /** GET endpoint; the app id is sent as both user and password of HTTP basic auth. */
    static final String ENDPOINT = (server == null ? "https://api.datamarket.azure.com" : server)
            + "/Bing/Search/v1/Image";

    private String appid;
    private String query;
    private int page = 1;
    private int perPage = 15;
    private AzureSearchResultSet queryResult;

    public void setAppid(String appid) {
        this.appid = appid;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    /** 1-based page number. */
    public void setPage(int page) {
        this.page = page;
    }

    public void setPerPage(int perPage) {
        this.perPage = perPage;
    }

    public void nextPage() {
        page++;
    }

    /** Result of the last doQuery; null when it failed. */
    public AzureSearchResultSet getQueryResult() {
        return queryResult;
    }

    /** Blocking: fetches the current page and keeps the parsed results, or null on failure. */
    public void doQuery() {
        queryResult = null;
        HttpURLConnection conn = null;
        try {
            String url = ENDPOINT + "?Query=" + encode("'" + query + "'")
                    + "&$top=" + perPage + "&$skip=" + (page - 1) * perPage + "&$format=json";
            conn = (HttpURLConnection) new URL(url).openConnection();
            String auth = Base64.encodeToString((appid + ":" + appid).getBytes("UTF-8"), Base64.NO_WRAP);
            conn.setRequestProperty("Authorization", "Basic " + auth);
            conn.setRequestProperty("Accept", "application/json");
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, "HTTP " + conn.getResponseCode() + " for " + url);
                return;
            }
            queryResult = parse(new JSONObject(read(conn.getInputStream())));
        } catch (IOException | JSONException e) {
            Log.e(TAG, "Query failed", e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static AzureSearchResultSet parse(JSONObject reply) throws JSONException {
        AzureSearchResultSet set = new AzureSearchResultSet();
        JSONArray results = reply.getJSONObject("d").getJSONArray("results");
        for (int i = 0; i < results.length(); i++) {
            JSONObject o = results.getJSONObject(i);
            AzureSearchImageResult r = new AzureSearchImageResult();
            r.title = o.optString("Title", null);
            r.mediaUrl = o.optString("MediaUrl", null);
            r.sourceUrl = o.optString("SourceUrl", null);
            JSONObject t = o.optJSONObject("Thumbnail");
            if (t != null) {
                r.thumbnail = new AzureSearchImageResult.Thumbnail();
                r.thumbnail.mediaUrl = t.optString("MediaUrl", null);
            }
            set.addResult(r);
        }
        return set;
    }

    private static String encode(String s) throws IOException {
        return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) != -1; ) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}

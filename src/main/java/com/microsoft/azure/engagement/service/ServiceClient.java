/*
 * Sends HTTP requests to the service host for log batches, push tokens and message fetches, and
 * hands each result to a callback. Each call becomes a PendingRequest kept in the pending set. Its
 * AsyncTask runs execute on a worker thread, then checks the Response in onPostExecute and either
 * removes the request and calls back or schedules a retry on the shared Handler with growing,
 * randomized delays. setAppId and setConfig must be called before any request, because execute
 * reads both for the URL and the Authorization header. cancelAll empties the pending set and can
 * report an error to every callback.
 */
package com.microsoft.azure.engagement.service;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.Base64;

import com.microsoft.azure.engagement.EngagementNativePushToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public final class ServiceClient {

    /**
     * Outcome of one request; each constructor sets one of body, json or exception, and code is 0
     * when execute could not obtain an HTTP status.
     */
    public static final class Response {

        public int code;
        public Exception exception;
        public JSONObject json;
        public String body;

        public Response(int code, String body) {
            this.code = code;
            this.body = body;
        }

        public Response(int code, JSONObject json) {
            this.code = code;
            this.json = json;
        }

        public Response(int code, Exception exception) {
            this.code = code;
            this.exception = exception;
        }

        /**
         * Gone means the server answered 410 and the request ended in an exception, which is how
         * execute reports HTTP error statuses.
         */
        public final boolean isGone() {
            return exception != null && code == 410;
        }

    }

    public static interface ResponseCallback {

        void onResponse(Response response);

    }

    public static enum HttpMethod {

        GET, POST

    }


    private static final Random random = new Random();
    /**
     * Scheduled retries are posted to this handler, and cancelAll removes them from it.
     */
    private static Handler handler = HandlerProvider.getHandler();

    /**
     * Insertion-ordered set of requests that have not yet called back; a request stays here across
     * retries and leaves only on final delivery or through cancelAll.
     */
    private final Set pending = new LinkedHashSet();

    private String appId;
    private ServiceConfig config;

    public final void setAppId(final String appId) {
        this.appId = appId;
    }

    public final void setConfig(final ServiceConfig config) {
        this.config = config;
    }

    /**
     * Callbacks are collected first and invoked only after the set is emptied, so a callback that
     * starts a new request adds it to a fresh set. With error=true, each callback receives code 0
     * and an IllegalStateException.
     */
    public final void cancelAll(final boolean error) {

        // populate the callbacks list
        final List callbacks = new ArrayList(pending.size());

        final Iterator iter = pending.iterator();
        while (iter.hasNext()) {

            final PendingRequest request = (PendingRequest) iter.next();

            if (request.task != null && !request.task.isCancelled()) {
                // A cancelled AsyncTask calls onCancelled instead of onPostExecute, so this task
                // will neither call back nor schedule a retry.
                request.task.cancel(true);
                request.task = null;
            }

            if (request.retryTask != null) {
                handler.removeCallbacks(request.retryTask);
                request.retryTask = null;
            }

            callbacks.add(request.callback);

            iter.remove();
        }

        // notify of error, if the caller requested it
        if (error) {
            final Iterator cbIter = callbacks.iterator();
            while (cbIter.hasNext()) {
                final ResponseCallback callback = (ResponseCallback) cbIter.next();
                callback.onResponse(new Response(0, new IllegalStateException("closed")));
            }
        }
    }

    public final void sendLogBatch(final LogBatch batch, final ResponseCallback callback) {
        // The batch XML is posted as the raw body, because for a non-form content type execute
        // sends params[0] as is.
        request(HttpMethod.POST, "application/xml", "log", callback, batch.toXml());
    }

    public final void sendPushToken(final EngagementNativePushToken pushToken, final ResponseCallback callback) {

        final String type = pushToken.getType().toString();

        // Form-encoded, so these four strings are sent as the pairs type and token.
        request(HttpMethod.POST, "application/x-www-form-urlencoded", "token", callback,
            "type", type,
            "token", pushToken.getToken());
    }

    public final void fetchMessage(final String messageId, final ResponseCallback callback) {
        // GET with the id as a query parameter; no content type is given for this request.
        request(HttpMethod.GET, null, "message", callback, "id", messageId);
    }

    /**
     * Params are name/value pairs, except for a non-form POST, where the single element is the
     * body.
     */
    private void request(final HttpMethod method, final String contentType, final String action, final ResponseCallback callback, final String... params) {
        final PendingRequest request = new PendingRequest(method, contentType, action, callback, params);
        pending.add(request);
        request.start();
    }

    private Response execute(final HttpMethod method, final String contentType, final String action, final String... params) {

        HttpURLConnection connection = null;
        try {
            // create URL
            final String host = config.getHost();
            final StringBuilder urlBuilder = new StringBuilder(host.startsWith("http") ? "" : "https://");
            urlBuilder.append(host).append("/").append(action);
            switch (method) {
                case GET:
                    // append parameters at the end of the URL
                    urlBuilder.append("?");
                    appendParams(urlBuilder, params);
                    break;
            }
            final URL url = new URL(urlBuilder.toString());

            connection = (HttpURLConnection) url.openConnection();

            // Up to 60 seconds to connect and 20 seconds of waiting between reads.
            connection.setConnectTimeout(60000);
            connection.setReadTimeout(20000);

            connection.setRequestMethod(method.toString());
            connection.setRequestProperty("Content-Type", contentType);

            // set the Authorization header
            final StringBuilder credentialsBuilder = new StringBuilder(appId);
            // The credentials string is appId.keyId:secret, Base64 encoded with NO_WRAP so the
            // header value stays on one line.
            credentialsBuilder.append(".").append(config.getKeyId());
            credentialsBuilder.append(":").append(config.getSecret());
            final String basicCredentials = Base64.encodeToString(credentialsBuilder.toString().getBytes("UTF-8"), Base64.NO_WRAP);
            connection.setRequestProperty("Authorization", "Basic " + basicCredentials);


            switch (method) {
                case POST:
                    connection.setDoOutput(true);
                    final String data;
                    if ("application/x-www-form-urlencoded".equals(contentType)) {
                        // encode the parameters
                        final StringBuilder sb = new StringBuilder();
                        appendParams(sb, params);
                        data = sb.toString();
                    } else {
                        // the first parameter is directly the data to be posted
                        data = params[0];
                    }
                    final byte[] dataBytes = data.getBytes("UTF-8");
                    // The exact byte count is declared up front so the body streams with a fixed
                    // Content-Length.
                    connection.setFixedLengthStreamingMode(dataBytes.length);
                    final OutputStream out = connection.getOutputStream();
                    out.write(dataBytes);
                    out.close();
                    break;
            }

            final int code = connection.getResponseCode();
            // getInputStream throws IOException for statuses of 400 and above, which sends those
            // answers to the IOException handler below.
            final InputStream in = connection.getInputStream();
            final String body = readResponse(connection, in);

            final String contentTypeHeader = connection.getHeaderField("Content-Type");
            // Only a Content-Type starting with application/json is parsed; a parse failure yields
            // code 0 with no body and no exception, which onPostExecute delivers without retrying.
            if (contentTypeHeader != null && contentTypeHeader.startsWith("application/json")) {
                return new Response(code, new JSONObject(body));
            }

            return new Response(code, body);

        } catch (final JSONException e) {

            return new Response(0, (String) null);

        } catch (final IOException e) {

            // it can be an HTTP error status
            if (connection != null) {
                try {
                    // After an error status the connection still holds the code, so a 410 becomes
                    // Response(410, e), which isGone recognizes; if the code cannot be read, the
                    // fallback below reports code 0.
                    final int errorCode = connection.getResponseCode();
                    final InputStream errorStream = connection.getErrorStream();
                    final String errorBody = readResponse(connection, errorStream);

                    return new Response(errorCode, e);

                } catch (Exception e1) {
                    // unable to get the infos needed to return a good exception
                }
            }

            return new Response(0, e);

        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String readResponse(final URLConnection connection, final InputStream in) throws IOException {

        // getContentLength is -1 when the length is unknown, so the initial capacity is at least
        // 16 characters.
        final StringBuilder buffer = new StringBuilder(Math.max(connection.getContentLength(), 16));

        final InputStreamReader reader = new InputStreamReader(in, "UTF-8");
        final char[] readBuffer = new char[1024];
        int read;
        while ((read = reader.read(readBuffer)) > 0) {
            buffer.append(readBuffer, 0, read);
        }

        return buffer.toString();
    }

    private static void appendParams(final StringBuilder urlBuilder, final String... params) throws UnsupportedEncodingException {

        // Params must come in name/value pairs; each side is URL-encoded in UTF-8 and pairs are
        // joined with &, so id with value a b gives id=a+b.
        for (int i = 0; i < params.length;) {
            urlBuilder.append(URLEncoder.encode(params[i++], "UTF-8"));
            urlBuilder.append("=");
            urlBuilder.append(URLEncoder.encode(params[i++], "UTF-8"));
            if (i < params.length) {
                urlBuilder.append("&");
            }
        }
    }

    final class PendingRequest {

        final HttpMethod method;
        final String contentType;
        final String path;
        final ResponseCallback callback;
        final String[] params;

        /**
         * 0 before the first failure; afterwards, the delay in milliseconds last used to schedule
         * a retry.
         */
        int retryDelay;
        Runnable retryTask;
        AsyncTask task;

        PendingRequest(final HttpMethod method, final String contentType, final String path, final ResponseCallback callback, final String... params) {
            this.method = method;
            this.contentType = contentType;
            this.path = path;
            this.callback = callback;
            this.params = params;
        }

        final void start() {

            task = new AsyncTask() {

                @Override
                protected final Object doInBackground(final Object[] params) {
                    return ServiceClient.this.execute(method, contentType, path, PendingRequest.this.params);
                }

                @Override
                protected final void onPostExecute(final Object res) {

                    final Response response = (Response) res;
                    final PendingRequest request = PendingRequest.this;
                    request.task = null;

                    // if a transport error (or 5xx unsupported or timeout )
                    if (response.exception == null || response.code >= 300 && response.code < 500 && response.code != 408) {
                        // The request leaves pending and calls back when no exception occurred, or
                        // when the status is 3xx or 4xx other than 408; transport failures (code
                        // 0), 408 and 5xx fall through to a retry.
                        pending.remove(request);
                        request.callback.onResponse(response);
                    } else {

                        // schedule the request for a later time

                        boolean retry = true;
                        // The stored delay doubles on each failure, capped at one hour, and is
                        // then jittered into [d/2, d). Example: the first failure gives d=60000
                        // and a wait of 30000 to 59999 ms; if that wait was 45000, the next
                        // failure gives d=90000 and a wait of 45000 to 89999.
                        if (request.retryDelay == 0) {
                            // first try fails : retry in 1 min
                            request.retryDelay = 1 * 60 * 1000;
                        } else if (request.retryDelay != 60 * 60 * 1000) { // not already max value
                            // double the retry time
                            request.retryDelay = Math.min(request.retryDelay * 2, 60 * 60 * 1000);
                        } else {
                            // A delay already equal to the one-hour cap is reused without jitter,
                            // and the request is still rescheduled below.
                            retry = false;
                        }

                        if (retry) {
                            // retry for sure
                            // => set a random retry between retryTime/2 and retryTime
                            request.retryDelay = request.retryDelay / 2 + random.nextInt(request.retryDelay / 2);
                        }

                        request.retryTask = new Runnable() {

                            @Override
                            public final void run() {
                                // Cleared before restarting, so cancelAll does not try to remove a
                                // retry that has already run.
                                request.retryTask = null;
                                request.start();
                            }

                        };
                        handler.postDelayed(request.retryTask, request.retryDelay);
                    }
                }
            };

            // From Honeycomb on, plain execute runs tasks one at a time; the thread pool lets
            // several requests run at once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                task.execute();
            }
        }

    }

}

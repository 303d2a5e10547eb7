/*
 * Sends blocking HTTP GET, POST, PUT and DELETE requests through HttpURLConnection and returns
 * each response body as one string. Every request method builds its connection with getConnection,
 * which adds version and variant headers plus any extra headers. It then reads the body,
 * gunzipping it when the server says so, picks up a refreshed auth token and disconnects in a
 * finally block. The *Auth variants read the token from a JVM system property, and
 * consumeRolledToken writes a fresh token back to that same property after a 2xx response, so
 * later Auth calls send it. Each request runs inside a NetworkActivity monitor and ends with one
 * log line holding elapsed time and any error; failures surface as ClientException carrying the
 * response code and any error body.
 */
package dk.au.perpos.core.webservice.client;

import dk.jalrolix.dispatch.Release;
import dk.au.perpos.core.userauthentication.AuthenticationTokenUtil;
import dk.au.perpos.core.webservice.NetworkActivity;
import dk.au.perpos.core.webservice.ResourceHandler;
import dk.au.perpos.core.webservice.UrlTools;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;

public class Client {
    /**
     * Response header whose value is printed as the id in the log line; it stays "" when a request
     * fails before the header is read.
     */
    public static final String HTTP_HEADER_PLAN_A_LOG_ID = "PlanA-LogId";

    /**
     * openConnection only prepares the connection without contacting the server, which is why all
     * request headers can still be set here; a null map leaves just the version and variant
     * headers.
     */
    private static HttpURLConnection getConnection(String url, Map<String,String> requestProperties) throws IOException {
        URL uri = UrlTools.toURL(url);
        HttpURLConnection connection = (HttpURLConnection) uri.openConnection();
        connection.setRequestProperty("PlanA-Version", Release.getVersionName());
        connection.setRequestProperty("PlanA-Variant", Release.getVariantName());

        if(requestProperties != null) {
            for(Map.Entry<String,String> e : requestProperties.entrySet()) {
                connection.getIfModifiedSince();
                connection.setRequestProperty(e.getKey(), e.getValue());
            }
        }
        return connection;
    }

    /**
     * The token header is added only for a non-null, non-empty token, so post, put and delete
     * calls without a token send no auth header at all.
     */
    private static HttpURLConnection getConnection(String url, String authToken) throws IOException {
        Map<String,String> requestProperties = new TreeMap<>();

        if(authToken != null && !authToken.isEmpty()) {
            requestProperties.put(AuthenticationTokenUtil.getHeaderName(), authToken);
        }

        return getConnection(url,requestProperties);
    }

    public static String get(String url) throws ClientException {
        Map<String,String> requestProperties = new TreeMap<>();
        return get(url,requestProperties);
    }

    /**
     * The token value is whatever the system property holds now, which consumeRolledToken may have
     * replaced after an earlier successful call.
     */
    public static String getAuth(String url) throws ClientException {
        Map<String,String> requestProperties = new TreeMap<>();
        requestProperties.put(AuthenticationTokenUtil.getHeaderName(),System.getProperty(AuthenticationTokenUtil.getHeaderName()));
        return get(url,requestProperties);
    }

    /**
     * Adds Accept-Encoding to the caller's map, so the map must accept put and keeps that entry
     * afterwards. getResponseCode is what actually sends the request, and it runs before the body
     * is read.
     */
    public static String get(String url, Map<String,String> requestProperties) throws ClientException {
        HttpURLConnection connection = null;
        int responseCode = -1;
        String logId = "";
        String error = null;
        long time = System.currentTimeMillis();
        try (
                NetworkActivity.NetworkActivityMonitor ignored = NetworkActivity.begin(url);
        ) {
            requestProperties.put("Accept-Encoding", "gzip");
            connection = getConnection(url, requestProperties);
            responseCode = connection.getResponseCode();
            String encoding = connection.getContentEncoding();
            String str = readInput(connection, encoding);
            consumeRolledToken(connection, responseCode);
            logId = connection.getHeaderField(HTTP_HEADER_PLAN_A_LOG_ID);
            return str;
        } catch (IOException ioe) {
            // Kept only for the log line written in the finally block.
            error = ioe.getClass().getName() + ": " + ioe.getMessage();
            if(connection != null) {
                try {
                    responseCode = connection.getResponseCode();
                } catch (IOException e) {
                    throw new ClientException(ioe, responseCode, readErrorBody(connection));
                }
            }
            // When getConnection itself failed, the connection is null, so the exception carries
            // code -1 and a null error body.
            throw new ClientException(ioe, responseCode, readErrorBody(connection));
        } finally {
            // Disconnect runs before the elapsed time is taken, so the logged time includes it; on
            // failure logId is still "".
            disconnectHelper(connection);
            time = System.currentTimeMillis() - time;
            log(ResourceHandler.Operation.Get, url, logId, time, error);
        }
    }



    /**
     * Sends no token header, because the null token is skipped in getConnection.
     */
    public static String post(String url, String data) throws ClientException {
        return post(url,data,null);
    }

    public static String postAuth(String url, String data) throws ClientException {
        return post(url,data,System.getProperty(AuthenticationTokenUtil.getHeaderName()));
    }

    /**
     * The body is sent form-urlencoded, so data must already be encoded by the caller. connect is
     * called before getOutputStream, and headers and method must be set before that point. For
     * status 400 and above, getInputStream inside readInput throws IOException, which routes error
     * responses into the catch block, where the code and error stream are read.
     */
    private static String post(String url, String data, String authToken) throws ClientException {
        HttpURLConnection connection = null;
        int responseCode = -1;
        String logId = "";
        String error = null;
        long time = System.currentTimeMillis();
        try (
            NetworkActivity.NetworkActivityMonitor ignored = NetworkActivity.begin(url);
        ) {
            connection = getConnection(url, authToken);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-type", "application/x-www-form-urlencoded; charset=UTF-8");
            connection.setRequestProperty("Accept-Encoding", "gzip");
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.connect();

            OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream(),
                    StandardCharsets.UTF_8);
            writer.write(data);
            writer.flush();
            // Closing the writer finishes the request body before the response is read.
            writer.close();

            String encoding = connection.getContentEncoding();
            String str = readInput(connection, encoding);
            responseCode = connection.getResponseCode();
            consumeRolledToken(connection, responseCode);
            logId = connection.getHeaderField(HTTP_HEADER_PLAN_A_LOG_ID);
            return str;
        } catch (IOException ioe) {
            error = ioe.getClass().getName() + ": " + ioe.getMessage();
            if(connection != null) {
                try {
                    responseCode = connection.getResponseCode();
                } catch (IOException e) {
                    throw new ClientException(ioe, responseCode, readErrorBody(connection));
                }
            }
            throw new ClientException(ioe, responseCode, readErrorBody(connection));
        } finally {
            disconnectHelper(connection);
            time = System.currentTimeMillis() - time;
            log(ResourceHandler.Operation.Post, url, logId, time, error);
        }
    }

    /**
     * Returns null when there is no connection, no error stream or a read failure, so a
     * ClientException may carry a null body; lines are joined without separators.
     */
    private static String readErrorBody(HttpURLConnection connection) {
        if (connection == null) {
            return null;
        }
        InputStream err = connection.getErrorStream();
        if (err == null) {
            return null;
        }

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(err, StandardCharsets.UTF_8))) {
            StringBuilder builder = new StringBuilder();
            String inputLine;
            while ((inputLine = reader.readLine()) != null) {
                builder.append(inputLine);
            }
            return builder.toString();
        } catch (IOException ignored) {
            return null;
        }
    }


    /**
     * Reads the input of a request, with or without gzip compression depending on the 'encoding'.
     *
     * @param connection Connection to read response from
     * @param encoding Value of header Content-Encoding
     * @return Response body as string
     * @throws IOException If a network error occurs
     */
    private static String readInput(HttpURLConnection connection, String encoding) throws IOException {
        // readLine drops line terminators, so a body of "a\nb" comes back as "ab". The check uses
        // contains, so a header such as "x-gzip" also selects decompression, and a null header
        // means plain UTF-8 text.
        StringBuilder builder = new StringBuilder();
        try (
                BufferedReader reader = encoding != null && encoding.contains("gzip")
                        ?
                        new BufferedReader(new InputStreamReader(new GZIPInputStream(connection.getInputStream()),
                                StandardCharsets.UTF_8))
                        :
                        new BufferedReader(new InputStreamReader(connection.getInputStream(),
                                StandardCharsets.UTF_8));
        ) {
            String inputLine;
            while ((inputLine = reader.readLine()) != null) {
                builder.append(inputLine);
            }
        }
        return builder.toString();
    }





    public static String put(String url, String data) throws ClientException {
        return put(url, data,null);
    }

    public static String putAuth(String url, String data) throws ClientException {
        return put(url, data,System.getProperty(AuthenticationTokenUtil.getHeaderName()));
    }

    /**
     * Sends a JSON body. There is no explicit connect, because getOutputStream opens the
     * connection itself, so the method and headers must be set before that call.
     */
    private static String put(String url, String data, String authToken) throws ClientException {
        HttpURLConnection connection = null;
        int responseCode = -1;
        String logId = "";
        String error = null;
        long time = System.currentTimeMillis();
        try (
                NetworkActivity.NetworkActivityMonitor ignored = NetworkActivity.begin(url);
        ) {
            connection = getConnection(url, authToken);
            connection.setDoOutput(true);
            connection.setRequestMethod("PUT");
            connection.setRequestProperty("Content-type", "application/json;charset=UTF-8");
            connection.setRequestProperty("Accept-Encoding", "gzip");

            // Writing and closing here completes the request body before the response is read.
            OutputStreamWriter writer =
                    new OutputStreamWriter(connection.getOutputStream(), StandardCharsets.UTF_8);
            writer.write(data);
            writer.flush();
            writer.close();

            String encoding = connection.getContentEncoding();
            String str = readInput(connection, encoding);
            responseCode = connection.getResponseCode();
            consumeRolledToken(connection, responseCode);
            logId = connection.getHeaderField(HTTP_HEADER_PLAN_A_LOG_ID);
            return str;
        } catch (IOException ioe) {
            error = ioe.getClass().getName() + ": " + ioe.getMessage();
            if(connection != null) {
                try {
                    responseCode = connection.getResponseCode();
                } catch (IOException e) {
                    throw new ClientException(ioe, responseCode, readErrorBody(connection));
                }
            }
            throw new ClientException(ioe, responseCode, readErrorBody(connection));
        } finally {
            disconnectHelper(connection);
            time = System.currentTimeMillis() - time;
            log(ResourceHandler.Operation.Put, url, logId, time, error);
        }
    }


    /**
     * SimpleDateFormat keeps mutable state, so each thread gets its own instance instead of
     * sharing one.
     */
    private static final ThreadLocal<SimpleDateFormat> formatter =
            ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));
    /**
     * Logging is on when the property is absent; when it is set, only a value that parses as true
     * keeps it on, so "yes" or "1" turn it off.
     */
    private static final boolean log = (System.getProperty("logWebRequests") == null) ||
            Boolean.parseBoolean(System.getProperty("logWebRequests"));
    private static void log(ResourceHandler.Operation op, String uri, String myId, long time,
                            String error) {
        if (!log) {
            return;
        }
        try {
            // Produces a line such as "<time>\tGet WEBLOG(abc) TIME(42) : REQUEST[<url>]", with "
            // ERROR[...]" appended only when an error was recorded.
            String msg = op.name() + " WEBLOG(" + myId + ") TIME(" + time + ") : ";
            String errorMsg = (error != null) ? " ERROR[" + error + "]" : "";
            System.out.println(formatter.get().format(new Date()) + "\t" + msg + "REQUEST[" +
                    uri + "]" + errorMsg);
        } catch (Exception ignored) {
            // logging failures are ignored
        }
    }

    public static String deleteAuth(String url) throws ClientException {
        return delete(url,System.getProperty(AuthenticationTokenUtil.getHeaderName()));
    }

    /**
     * No Accept-Encoding is requested, so the body is read as plain UTF-8 without gzip handling,
     * and lines are joined without separators as in readInput.
     */
    private static String delete(String url, String authToken) throws ClientException {
        HttpURLConnection connection = null;
        int responseCode = -1;
        String logId = "";
        String error = null;
        long time = System.currentTimeMillis();
        try (
                NetworkActivity.NetworkActivityMonitor ignored = NetworkActivity.begin(url);
        ) {
            connection = getConnection(url, authToken);
            connection.setDoOutput(true);
            connection.setRequestMethod("DELETE");
            connection.setRequestProperty("Content-type", "application/json;charset=UTF-8");

            BufferedReader reader =
                    new BufferedReader(new InputStreamReader(connection.getInputStream(),
                            StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            String inputLine;
            while ((inputLine = reader.readLine()) != null) {
                builder.append(inputLine);
            }
            reader.close();
            // Reached only after the body was read without an IOException, so this code is the one
            // consumeRolledToken checks.
            responseCode = connection.getResponseCode();
            consumeRolledToken(connection, responseCode);
            logId = connection.getHeaderField(HTTP_HEADER_PLAN_A_LOG_ID);
            return builder.toString();
        } catch (IOException ioe) {
            error = ioe.getClass().getName() + ": " + ioe.getMessage();
            if(connection != null) {
                try {
                    responseCode = connection.getResponseCode();
                } catch (IOException e) {
                    throw new ClientException(ioe, responseCode, readErrorBody(connection));
                }
            }
            throw new ClientException(ioe, responseCode, readErrorBody(connection));
        } finally {
            disconnectHelper(connection);
            time = System.currentTimeMillis() - time;
            log(ResourceHandler.Operation.Put, url, logId, time, error);
        }
    }


    /**
     * Only 2xx codes update the token: 201 stores a fresh value, while 304 or 401 leave the
     * current one untouched. An empty or missing refresh header is ignored. The system property is
     * shared by the whole JVM, so every later Auth call on any thread sends the new token.
     */
    private static void consumeRolledToken(HttpURLConnection connection, int responseCode) {
        if (responseCode < 200 || responseCode >= 300) {
            return;
        }
        String fresh = connection.getHeaderField(AuthenticationTokenUtil.getRefreshHeaderName());
        if (fresh != null && !fresh.isEmpty()) {
            System.setProperty(AuthenticationTokenUtil.getHeaderName(), fresh);
        }
    }


    /**
     * The connection is null when getConnection threw, and there is then nothing to disconnect.
     */
    private static void disconnectHelper(HttpURLConnection connection) {
        if(connection != null) {
            connection.disconnect();
        }
    }
}

/*
 * Sends GET, POST, PUT and DELETE requests over HttpURLConnection and returns each response body
 * as one string. Every public call goes through a shared getConnection, which adds version and
 * variant headers and an optional service-key header. Each request runs inside a NetworkActivity
 * monitor and is timed, and its outcome is logged to standard output in a finally block. Any
 * IOException becomes a ClientException that carries the HTTP status code when the connection can
 * still supply one, and -1 otherwise. The connection is always disconnected before the method
 * returns or throws.
 */
package dk.au.perpos.core.webservice.client;

import dk.jalrolix.dispatch.Release;
import dk.au.perpos.core.userauthentication.ServiceKeySerializer;
import dk.au.perpos.core.webservice.NetworkActivity;
import dk.au.perpos.core.webservice.ResourceHandler;
import dk.au.perpos.core.webservice.UrlTools;

import java.io.BufferedReader;
import java.io.IOException;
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
     * Response header whose value is read after a successful request and written to the log line
     * as the request id.
     */
    public static final String HTTP_HEADER_PLAN_A_LOG_ID = "PlanA-LogId";

    /**
     * Opens the connection without connecting it, so callers can still set the method and headers.
     * Version and variant go in first, and setRequestProperty replaces same-named values, so a
     * caller entry named PlanA-Version or PlanA-Variant overrides the built-in one.
     */
    private static HttpURLConnection getConnection(String url, Map<String, String> requestProperties) throws IOException {

        URL uri = UrlTools.toURL(url);
        HttpURLConnection connection;

        connection = (HttpURLConnection) uri.openConnection();
        connection.setRequestProperty("PlanA-Version", Release.getVersionName());
        connection.setRequestProperty("PlanA-Variant", Release.getVariantName());

        if (requestProperties != null) {
            for (Map.Entry<String, String> e : requestProperties.entrySet()) {
                connection.getIfModifiedSince();
                connection.setRequestProperty(e.getKey(), e.getValue());
            }
        }


        return connection;

    }
    
    /**
     * A null or empty service key adds no header at all, so the request goes out with only the
     * version and variant headers.
     */
    private static HttpURLConnection getConnection(String url, String serviceKey) throws IOException {
        Map<String, String> requestProperties = new TreeMap<String, String>();
        if (serviceKey != null && !serviceKey.isEmpty()) {
            requestProperties.put(ServiceKeySerializer.getKey(), serviceKey);
        }
        return getConnection(url, requestProperties);
    }
    
    public static String get(String url) throws ClientException {        
        Map<String, String> requestProperties = new TreeMap<String, String>();
        return Client.get(url, requestProperties);
    }

    /**
     * Unlike post, put and delete, this overload adds the key entry without checking it for null
     * or empty.
     */
    public static String get(String url, String serviceKey) throws ClientException {        
        Map<String, String> requestProperties = new TreeMap<String, String>();
        requestProperties.put(ServiceKeySerializer.getKey(), serviceKey);        
        return Client.get(url, requestProperties);
    }

    /**
     * The caller's map is changed: an Accept-Encoding entry is added to it, so it must be a map
     * that accepts put.
     */
    public static String get(String url, Map<String, String> requestProperties) throws ClientException {
        HttpURLConnection connection = null;
        int responseCode = -1;
        String logId = "";
        String error = null;
        long time = System.currentTimeMillis();
        try (NetworkActivity.NetworkActivityMonitor ignored = NetworkActivity.begin(url)) {
 			// Accept GZIP compressed data.
 			requestProperties.put("Accept-Encoding", "gzip");

 			connection = getConnection(url, requestProperties);

 			// Reading the status code sends the request, so a connection failure surfaces here as
 			// an IOException. In this method the code is read before the body; post and put read
 			// it after.
 			responseCode = connection.getResponseCode();
	        String encoding = connection.getContentEncoding();
	        // For error statuses, getInputStream throws an IOException, so a 4xx or 5xx reply
	        // reaches the catch block rather than returning a body.
	        String content = readInput(connection, encoding);
	        logId = connection.getHeaderField(HTTP_HEADER_PLAN_A_LOG_ID);
	        return content;
        } catch (IOException ioe) {
        	error = ioe.getClass().getName() + ": " + ioe.getMessage();
            // When the connection exists, the server's status (for example 404) is recovered for
            // the exception. If getConnection itself failed, the code stays -1.
            if (connection != null) {
                try {
                    responseCode = connection.getResponseCode();
                } catch (IOException e) {
                    throw new ClientException(ioe, responseCode);
                }
            }
            throw new ClientException(ioe, responseCode);
        } finally {
        	// The finally block runs on success and on failure. On failure logId is still "", so
        	// the log shows WEBLOG() together with the ERROR text.
        	disconnectHelper(connection);
            time = System.currentTimeMillis()-time;
            log(ResourceHandler.Operation.Get, url,  logId, time, error);
        }
    }

    public static String post(String url, String data) throws ClientException {
        // Passing a null service key means getConnection sends no key header.
        return Client.post(url, data, null);
    }
    
    public static String post(String url, String data, String serviceKey) throws ClientException {        
        HttpURLConnection connection = null;
        int responseCode = -1;
        String error = null;
        String logId = "";
        long time = System.currentTimeMillis();
        try (NetworkActivity.NetworkActivityMonitor ignored = NetworkActivity.begin(url)) {
            connection = getConnection(url, serviceKey);

            // Method and headers must be set before connect(), because HttpURLConnection rejects
            // request properties once connected.
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-type", "application/x-www-form-urlencoded; charset=UTF-8");
            connection.setRequestProperty("Accept-Encoding", "gzip");
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.connect();

            OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream(), StandardCharsets.UTF_8);
            writer.write(data);
            writer.flush();
            // Closing the writer completes the body. The response is only fetched when the content
            // encoding is read below.
            writer.close();
            
            // Accept GZIP encoded content
            String contentEncoding = connection.getContentEncoding();
            String res = readInput(connection, contentEncoding);
            responseCode = connection.getResponseCode();

            logId = connection.getHeaderField(HTTP_HEADER_PLAN_A_LOG_ID);
            return res;
        } catch (IOException ioe) {
        	error = ioe.getClass().getName() + ": " + ioe.getMessage();
            if (connection != null) {
                try {
                    responseCode = connection.getResponseCode();
                } catch (IOException e) {
                    throw new ClientException(ioe, responseCode);
                }
            }
            throw new ClientException(ioe, responseCode);
        } finally {
        	disconnectHelper(connection);
            time = System.currentTimeMillis()-time;
            log(ResourceHandler.Operation.Post, url,  logId, time, error);
        }
    }

    /**
     * Picks gzip decoding when the Content-Encoding header contains "gzip", and otherwise reads
     * plain UTF-8. readLine drops line terminators, so a body of "a\nb" comes back as "ab".
     */
    private static String readInput(HttpURLConnection connection, String encoding) throws IOException {
        StringBuilder content = new StringBuilder();
        try (BufferedReader in = encoding != null && encoding.contains("gzip") ?
                new BufferedReader(new InputStreamReader(new GZIPInputStream(connection.getInputStream()), StandardCharsets.UTF_8)) :
                new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
            String inputLine;
            while ((inputLine = in.readLine()) != null) {
                content.append(inputLine);
            }
        }
        return content.toString();
    }

    public static String put(String url, String data) throws ClientException {
        return Client.put(url, data, null);
    }

    public static String put(String url, String data, String serviceKey) throws ClientException {
        HttpURLConnection connection = null;
        String error = null;
        int responseCode = -1;
        String logId = "";
        long time = System.currentTimeMillis();
        try (NetworkActivity.NetworkActivityMonitor ignored = NetworkActivity.begin(url)) {
 			connection = getConnection(url, serviceKey);

 			// doOutput must be true before getOutputStream, or the connection throws a
 			// ProtocolException, which the catch block turns into a ClientException.
 			connection.setDoOutput(true);
 			connection.setRequestMethod("PUT");
 			connection.setRequestProperty( "Content-type", "application/json;charset=UTF-8");
 			connection.setRequestProperty("Accept-Encoding", "gzip");

 			OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream(), StandardCharsets.UTF_8);
 				writer.write(data);
 				writer.flush();
 				writer.close();

                // Accept GZIP encoded content
                String contentEncoding = connection.getContentEncoding();
                String res = readInput(connection, contentEncoding);
 			    responseCode = connection.getResponseCode();
 			    logId = connection.getHeaderField(HTTP_HEADER_PLAN_A_LOG_ID);
 			    return res;
        } catch (IOException ioe) {
        	error = ioe.getClass().getName() + ": " + ioe.getMessage();
            if (connection != null) {
                try {
                    responseCode = connection.getResponseCode();
                } catch (IOException e) {
                    throw new ClientException(ioe, responseCode);
                }
            }
            throw new ClientException(ioe, responseCode);
        } finally {
        	disconnectHelper(connection);
            time = System.currentTimeMillis()-time;
            log(ResourceHandler.Operation.Put, url, logId, time, error);
        }
    }
    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own instance for log
     * timestamps.
     */
    private static final ThreadLocal<SimpleDateFormat> formatter = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));
    /**
     * Logging is on when the logWebRequests property is absent or equals "true" in any case.
     * Values such as "false" or "yes" turn it off, because parseBoolean returns false for anything
     * but "true". The flag is read once, when the class loads.
     */
    private static final boolean log = System.getProperty("logWebRequests") == null ||
                                       Boolean.parseBoolean(System.getProperty("logWebRequests"));
    /**
     * Prints lines of the form "<timestamp>\tGet WEBLOG(id) TIME(120) : REQUEST[url] ERROR[...]",
     * where TIME is elapsed milliseconds. A missing log-id header prints as null. Any exception is
     * swallowed, so logging cannot change a request's result.
     */
    private static void log(ResourceHandler.Operation op, String uri, String myId, long time, String error) {
        if (!log) return;
        try{
            String msg = op.name()+ " WEBLOG("+myId+") TIME("+time+") : ";
            String errorMsg = (error != null ? " ERROR["+error+"]" : "");
            System.out.println(formatter.get().format(new Date())+"\t"+msg+"REQUEST["+uri+"]"+errorMsg);
        } catch (Exception ignored){}
    }

    public static String delete(String url) throws ClientException {
        return Client.delete(url, null);
    }
    
    /**
     * Sends no Accept-Encoding header and reads the body as plain UTF-8 without gzip handling.
     * Like the other methods, it reads the status only after the body has been read.
     */
    public static String delete(String url, String serviceKey) throws ClientException {
        HttpURLConnection connection = null;
        int responseCode = -1;
        String logId = "";
        String error = null;
        long time = System.currentTimeMillis();
        try (NetworkActivity.NetworkActivityMonitor ignored = NetworkActivity.begin(url)) {
 			connection = getConnection(url, serviceKey);

 			connection.setDoOutput(true);
 			connection.setRequestMethod("DELETE");
 			connection.setRequestProperty( "Content-type", "application/json;charset=UTF-8");

 			// This reader is closed only on the success path; on an IOException it is left to
 			// disconnect() in the finally block.
 			BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
 			String inputLine;
 			StringBuilder content = new StringBuilder();
 			while ((inputLine = in.readLine()) != null) {
 				content.append(inputLine);
 			}
 			in.close();

            responseCode = connection.getResponseCode();
			logId = connection.getHeaderField(HTTP_HEADER_PLAN_A_LOG_ID);
 			return content.toString();
        } catch (IOException ioe) {
        	error = ioe.getClass().getName() + ": " + ioe.getMessage();
            if (connection != null) {
                try {
                    responseCode = connection.getResponseCode();
                } catch (IOException e) {
                    throw new ClientException(ioe, responseCode);
                }
            }
            throw new ClientException(ioe, responseCode);
        } finally {
        	disconnectHelper(connection);
            time = System.currentTimeMillis()-time;
            log(ResourceHandler.Operation.Put, url, logId, time, error);
        }
    }
    
    /**
     * The connection is null when getConnection threw before assignment, so the check avoids a
     * NullPointerException inside the finally blocks.
     */
    private static void disconnectHelper(HttpURLConnection connection) {
    	if (connection != null) {
    		connection.disconnect();
    	}
    }
}

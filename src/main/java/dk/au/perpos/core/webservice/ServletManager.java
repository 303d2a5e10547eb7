/*
 * Routes HTTP requests under one root path to registered resource handlers, matching the rest of
 * the URI against each handler's regular expression and passing the captured groups as decoded
 * arguments. A GET on the root itself returns an HTML index of the registered resources. Every
 * other request goes through doREST, which checks the block switch, picks a handler and sets the
 * tenant thread context. It then runs the optional access check, calls the handler operation,
 * converts the JSON result with toContentType and streams it through the handler, optionally
 * gzipped. Handler exceptions are mapped to HTTP status codes. Handlers only take part after
 * addResourceManager stores both the handler and its compiled pattern under the same key; the
 * constructor registers the servlet, and close unregisters it.
 */
package dk.au.perpos.core.webservice;

import dk.jalrolix.dispatch.MultiTenantSafe;
import dk.jalrolix.dispatch.util.PropertyUtils;
import dk.jalrolix.dispatch.util.TenantExecutors;
import dk.jalrolix.dispatch.webservices.WebServiceHandler;
import dk.au.perpos.core.userauthentication.AuthenticationException;

import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.GZIPOutputStream;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class ServletManager extends HttpServlet {
    /**
     * Named after the class plus the root, so each root logs under its own child logger.
     */
    protected final Logger log;

    protected static final long serialVersionUID = 3574348306353799573L;

    /**
     * Keyed by the handler's resource URI, which is also its regex; the TreeMap keeps keys sorted,
     * which fixes the index order and which handler wins in doREST when several match.
     */
    protected final Map<String, ResourceHandler> resourceManagers = new TreeMap<>();
    /**
     * Holds one compiled pattern per key of resourceManagers, since addResourceManager always
     * writes both maps together.
     */
    private final Map<String, Pattern> resourceManagerPatterns = new TreeMap<>();
    /**
     * Per-resource logger cache, filled lazily in doREST and only while logging is on.
     */
    protected final Map<String, Logger> resourceLoggers = new TreeMap<>();
    protected final ServletRegistry servletRegistry;
    private ServletRegistration registration;
    protected final String root;
    protected final List<String> serviceKeyNames;
    /**
     * Evaluated on every request; while it returns true, REST calls get 503 and the index page
     * shows Blocked.
     */
    protected Supplier<Boolean> blockAccess;

    protected boolean logging = false;
    /**
     * Limits stderr stack traces to the first NullPointerException seen by this instance; later
     * ones are only logged.
     */
    protected boolean reportedNullpointerExceptionStacktrace = false;

    private final PropertyUtils propertyUtils;

    /**
     * Accepts plain or dotted identifiers such as "app.cb_1" and rejects anything else, for
     * example "alert(1)", because parentheses and spaces are not allowed.
     */
    private static final Pattern CALLBACK_PATTERN = Pattern.compile("[A-Za-z_$][\\w$]*(\\.[A-Za-z_$][\\w$]*)*");

    public void setLogging(boolean b) {
        logging = b;
    }

    /**
     * Only handlers registered at the time of the call receive the flag; handlers added later keep
     * their own setting.
     */
    public void setFilterResourcesEnabled(boolean enabled) {
        for (ResourceHandler r : resourceManagers.values())
            r.setFilterResourcesEnabled(enabled);
    }

    public ServletManager(ServletRegistry servletRegistry, String root, List<String> authenicationKeysNames, Supplier<Boolean> blockAccess, PropertyUtils propertyUtils) {
        this.servletRegistry = servletRegistry;
        this.root = root;
        // The key names are copied into a private list and later advertised as allowed CORS
        // request headers.
        this.serviceKeyNames = new LinkedList<>(authenicationKeysNames);
        log = Logger.getLogger(ServletManager.class.getName() + "." + root);
        this.blockAccess = blockAccess;
        this.propertyUtils = propertyUtils;
        try {
            // Runs after every field is assigned, because the registry receives this instance; a
            // failure is logged rather than thrown, leaving registration null.
            registration = servletRegistry.register(root, this);
        } catch (RuntimeException e) {
            log.log(Level.SEVERE, "Error registering servlet " + root, e);
        }
    }

    /**
     * Adds CORS headers allowing access from any origin.
     *
     * @param resp Servlet response to control
     */
    protected void setAccessControllAllow(HttpServletResponse resp) {
        resp.addHeader("Access-Control-Allow-Origin", "*");
        resp.addHeader("Access-Control-Allow-Methods", "POST, GET, OPTIONS, PUT, DELETE");
        // The allowed headers are the service key names followed by four fixed names, so keys
        // ["X-Key"] give "X-Key, Content-Type, PlanA-Variant, PlanA-Version, PlanA-Platform".
        resp.addHeader("Access-Control-Allow-Headers", String.join(", ",
                Stream.concat(serviceKeyNames.stream(), Stream.of("Content-Type", "PlanA-Variant", "PlanA-Version", "PlanA-Platform")).toList()));
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // Headers are added before dispatch, so every method, including the OPTIONS preflight
        // answered by HttpServlet, carries them.
        setAccessControllAllow(resp);
        super.service(req, resp);
    }

    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String uri = req.getRequestURI();
        // With root "/api", both "/api" and "/api/" (length at most 5) show the index; any longer
        // URI is handled as a REST call.
        if (uri.length() <= root.length() + 1) {
            resp.setContentType("text/html");

            OutputStream outputStream = resp.getOutputStream();
            String encodingHeader = req.getHeader("Accept-Encoding");
            // Compresses only when the client lists gzip, and sets Content-Encoding before
            // anything is written.
            if (encodingHeader != null && encodingHeader.contains("gzip")) {
                outputStream = new GZIPOutputStream(outputStream);
                resp.setHeader("Content-Encoding", "gzip");
            }
            PrintWriter writer = new PrintWriter(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8), true);
            writer.println("Status: " + (blockAccess.get() ? "Blocked" : "Open") + "</br>");
            writer.println("Available resources:</br>");

            // Handlers annotated with Operations get a per-operation listing; the others get one
            // link line built from their usage text and description.
            for (Map.Entry<String, ResourceHandler> handler : resourceManagers.entrySet()) {
                Class<? extends ResourceHandler> handlerClass = handler.getValue().getClass();
                if (handlerClass.isAnnotationPresent(Operations.class))
                    printResourceManager(writer, handler.getValue());
                else
                    writer.println(linkify(root + "/" + handler.getKey() + handler.getValue().getUsage()) + " - "
                            + handler.getValue().getDescription() + "</br>");
            }
            writer.flush();
            outputStream.flush();
            // Closing the writer also closes the wrapped stream, which for gzip writes the
            // compressed trailer the client needs to read the body.
            writer.close();
            outputStream.close();
        } else {
            doREST(ResourceHandler.Operation.Get, req, resp);
        }
    }

    /**
     * Uses reflection to find the public doGet/doPost/doPut/doDelete(HttpServletRequest, String[])
     * method for each declared operation and prints its Description and Parameters annotations; a
     * missing method throws, is logged, and only that operation is skipped.
     */
    private void printResourceManager(PrintWriter writer,
                                      ResourceHandler resourceHandler) {
        Class<? extends ResourceHandler> handlerClass = resourceHandler.getClass();
        ResourceHandler.Operation[] operations = resourceHandler.getClass()
                .getAnnotation(Operations.class).operations();
        writer.println("<p>Resource: " + linkify(root + "/" + resourceHandler.getResourceURI()));
        writer.println("<ul>");
        for (ResourceHandler.Operation o : operations) {
            try {
                Method method = null;
                switch (o) {
                    case Get:
                        method = handlerClass.getMethod("doGet",
                                new Class[]{HttpServletRequest.class, String[].class});
                        break;
                    case Post:
                        method = handlerClass.getMethod("doPost",
                                new Class[]{HttpServletRequest.class, String[].class});
                        break;
                    case Put:
                        method = handlerClass.getMethod("doPut",
                                new Class[]{HttpServletRequest.class, String[].class});
                        break;
                    case Delete:
                        method = handlerClass.getMethod("doDelete",
                                new Class[]{HttpServletRequest.class, String[].class});
                        break;
                }
                // Operations outside the four cases leave method null and print nothing.
                if (method != null) {
                    Description description = method.getAnnotation(Description.class);
                    Parameters paramsAnnotation = method
                            .getAnnotation(Parameters.class);

                    writer.println("<li><b>Operation " + o.name() + ":</b> "
                            + (description != null ? description.value() : "<empty>"));

                    // The nested list is printed only when at least one parameter is declared.
                    if ((paramsAnnotation != null) && (paramsAnnotation.parameters().length > 0)) {
                        writer.println("<ul>");
                        for (Parameter param : paramsAnnotation.parameters())
                            writer.println("<li> param - " + param.name() + " = " + param.description());

                        writer.println("</ul>");
                    }
                    writer.println("</li>");
                }
            } catch (Exception ex) {
                log.log(Level.SEVERE, ex.getMessage(), ex);
            }
        }

        writer.println("</ul>");
        writer.println("</p>");
    }

    protected void doPost(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        doREST(ResourceHandler.Operation.Post, req, resp);
    }

    protected void doPut(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        doREST(ResourceHandler.Operation.Put, req, resp);
    }

    protected void doDelete(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        doREST(ResourceHandler.Operation.Delete, req, resp);
    }

    /**
     * Grants every request by default; it is only consulted when getUserId returns a non-null
     * user, so subclasses override both to enforce scopes.
     */
    protected boolean hasAccessToScope(String userId, ResourceHandler m, ResourceHandler.Operation op,
                                       String[] resources) {
        return true;
    }


    /**
     * Returning null, as this default does, skips the scope check in doREST entirely.
     */
    protected String getUserId(HttpServletRequest req) {
        return null;
    }

    protected void doREST(ResourceHandler.Operation op, HttpServletRequest req, HttpServletResponse resp)
            throws IOException {

        // Checked before any URI parsing, so a blocked servlet answers 503 for every operation.
        if (blockAccess.get()) {
            resp.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
            return;
        }
        long time = System.currentTimeMillis();
        String uri = req.getRequestURI();
        // Strips the root and the slash after it: URI "/api/rooms/12" with root "/api" gives
        // "rooms/12".
        String resource = uri.substring(root.length() + 1);
        String[] resources;

        ResourceHandler handler = null;
        resources = null;

        // Each pattern must match the whole string, and the loop does not stop at the first hit,
        // so the last matching handler in key order is used. Groups are URL-decoded as UTF-8, and
        // groups that did not take part stay null: "rooms/(\\d+)(/x)?" on "rooms/12" gives ["12",
        // null].
        for (ResourceHandler h : resourceManagers.values()) {
            Matcher m = resourceManagerPatterns.get(h.getResourceURI()).matcher(resource);
            if (m.matches()) {
                handler = h;
                resources = new String[m.groupCount()];
                for (int i = 1; i <= m.groupCount(); i++)
                    resources[i - 1] = m.group(i) != null ? URLDecoder.decode(m.group(i), StandardCharsets.UTF_8) : null;
            }
        }
        Writer writer = null;
        if (handler != null) {
            try {
                // A handler without a tenant id runs under "undefined"; the finally block clears
                // the context on every exit path.
                TenantExecutors.setTenantThreadContext(
                        Optional.ofNullable(handler.getTenantId()).orElse("undefined"));
                String user = getUserId(req);
                if (user != null)
                    if (!hasAccessToScope(user, handler, op, resources)) {
                        resp.sendError(HttpServletResponse.SC_FORBIDDEN);
                        return;
                    }
                try {
                    Map<String, String> prop = ParameterMap.getParameterMap(req);
                    String format = prop.get("format");
                    String requestedFormat = req.getContentType();

                    // A format query parameter overrides the request Content-Type; when neither
                    // maps to a known type, for example with no parameter and no header, json is
                    // used.
                    ContentType type = format != null ? ContentType.getMimetype(format)
                            : ContentType.getMimetype(requestedFormat);
                    if (type == null)
                        type = ContentType.json;

                    // Stays null when the handler returns nothing; it is then streamed as an empty
                    // Optional.
                    JSONObject response = null;
                    switch (op) {
                        case Get:
                            response = handler.doGet(req, resources);
                            break;
                        case Post:
                            response = handler.doPost(req, resources);
                            break;
                        case Put:
                            response = handler.doPut(req, resources);
                            break;
                        case Delete:
                            response = handler.doDelete(req, resources);
                            break;
                    }

                    // a callback parameter switches the response to JavaScript (JSONP)
                    String callback = req.getParameter("callback");
                    // This check runs after the handler, so a Post, Put or Delete has already
                    // taken effect when a bad callback yields 400.
                    if (callback != null && !CALLBACK_PATTERN.matcher(callback).matches()) {
                        resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
                        return;
                    }
                    // A valid callback forces JavaScript output whatever format was chosen above.
                    if (callback != null)
                        type = ContentType.javascript;

                    Optional<String> output;
                    // only transform something we got
                    if (response != null) {
                        // toContentType returns null for png, gif and kml unless the data holds a
                        // key equal to the type's contenttype, which becomes 406 here.
                        output = Optional.ofNullable(toContentType(response, type, callback));
                        // the toContentType call gave no output for this type
                        if (output.isEmpty()) {
                            resp.sendError(HttpServletResponse.SC_NOT_ACCEPTABLE);
                            return;
                        }
                    } else {
                        output = Optional.empty();
                    }
                    resp.setContentType(type.contenttype + "; charset=UTF-8");
                    // The counter is static and shared by all instances; the id is sent in the
                    // PlanA-LogId header and repeated in the log lines, so a client response can
                    // be matched to a log entry.
                    long myMessageId = logMessageId += 1L;

                    String encodingHeader = req.getHeader("Accept-Encoding");
                    // Headers are set before the output stream is opened, because they can no
                    // longer change once the body has started.
                    resp.setHeader("PlanA-LogId", Long.toString(myMessageId));

                    OutputStream outputStream = resp.getOutputStream();
                    if (encodingHeader != null && encodingHeader.contains("gzip")) {
                        outputStream = new GZIPOutputStream(outputStream);
                        resp.setHeader("Content-Encoding", "gzip");
                    }

                    writer = new OutputStreamWriter(outputStream, StandardCharsets.UTF_8);
                    // The handler writes the body for all four operations, not only for Get, and
                    // receives the already converted output.
                    handler.doStreamGet(writer, req, resources, output, type.contenttype);
                    if (logging) {
                        // The elapsed time spans the whole call since doREST started, including
                        // the handler and the streaming.
                        time = System.currentTimeMillis() - time;
                        Logger logger = resourceLoggers.get(handler.getResourceURI());
                        if (logger == null) {
                            logger = Logger.getLogger(handler.getClass().getName());
                            resourceLoggers.put(handler.getResourceURI(), logger);
                        }
                        String msg = op.name() + " WEBLOG(" + myMessageId + ") TIME(" + time + ") : ";

                        // FINE records the URI and query string; FINER also adds the user and
                        // agent, and LazyGetUserInfo defers the user lookup until a FINER message
                        // is actually formatted.
                        String msg1 = msg + "REQUEST[{0}?{1}]";
                        String msg2 = msg1 + " USER[{2}] AGENT[{3}]";

                        Object[] param = new Object[]{uri, req.getQueryString(),
                                new LazyGetUserInfo(req), req.getHeader("User-Agent")};

                        logger.logp(Level.FINE, handler.getClass().getName(), op.name(), msg1, param);
                        logger.logp(Level.FINER, handler.getClass().getName(), op.name(), msg2, param);
                    }
                } catch (ResourceException e) {
                    // Translates the handler's reason into a status code and picks the log level
                    // by severity; unknown reasons fall back to 500.
                    Level level;
                    switch (e.getReason()) {
                        case BAD_REQUEST:
                            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
                            level = Level.WARNING;
                            break;

                        case CREATED:
                            resp.sendError(HttpServletResponse.SC_CREATED, e.getMessage());
                            level = Level.INFO;
                            break;

                        case INTERNAL_ERROR:
                            resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
                            level = Level.SEVERE;
                            break;

                        case NOT_FOUND:
                            resp.sendError(HttpServletResponse.SC_NOT_FOUND, e.getMessage());
                            level = Level.INFO;
                            break;

                        case NOT_IMPLEMENTED:
                            resp.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED, e.getMessage());
                            level = Level.WARNING;
                            break;

                        case VERSION_CONFLICT:
                            resp.sendError(HttpServletResponse.SC_CONFLICT, e.getMessage());
                            level = Level.WARNING;
                            break;

                        case FORBIDDEN:
                            resp.sendError(HttpServletResponse.SC_FORBIDDEN, e.getMessage());
                            level = Level.INFO;
                            break;

                        default:
                            resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
                            level = Level.SEVERE;
                            break;
                    }
                    log.log(level, "Servlet resource exception: " + e.getLocalizedMessage() + " - " + e.getReason());
                } catch (JSONException e) {
                    log.log(Level.SEVERE, "Servlet json exception: " + e.getLocalizedMessage(), e);
                    resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
                } catch (AuthenticationException e) {
                    log.log(Level.INFO, "Authentication exception: " + e.getLocalizedMessage());
                    resp.sendError(HttpServletResponse.SC_FORBIDDEN, e.getMessage());
                } catch (EOFException e) {
                    log.log(Level.WARNING, "EOFException: " + e.getLocalizedMessage(), e);
                    // no error is sent back to the client
                } catch (NullPointerException e) {
                    log.log(Level.SEVERE, "Null pointer exception 1: " + e.getLocalizedMessage(), e);
                    reportStacktrace(e);
                    resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
                } catch (Exception e) {
                    log.log(Level.SEVERE, "Servlet exception: " + e.getLocalizedMessage(), e);
                    resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
                }
            } catch (NullPointerException e) {
                log.log(Level.SEVERE, "Null pointer exception 2: " + e.getLocalizedMessage(), e);
                reportStacktrace(e);
                resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
            } catch (Exception e) {
                log.log(Level.SEVERE, "Servlet exception: " + e.getLocalizedMessage(), e);
                resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
            } finally {
                // Runs after the early 403, 400 and 406 returns as well, so the thread never keeps
                // the tenant; closing the writer also finishes a gzip stream.
                TenantExecutors.clearTenantThreadContext();
                if (writer != null)
                    writer.close();
            }
        } else {
            // A path that no registered pattern matches gives 400, not 404.
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
        }
    }

    private void reportStacktrace(NullPointerException e) {
        if (!reportedNullpointerExceptionStacktrace) {
            e.printStackTrace();
            reportedNullpointerExceptionStacktrace = true;
        }
    }

    protected String getUserInfo(HttpServletRequest req) {
        return null;
    }

    /**
     * Defers getUserInfo to toString, so the lookup happens only when the logger formats the {2}
     * placeholder.
     */
    private class LazyGetUserInfo {
        private final HttpServletRequest request;

        public LazyGetUserInfo(HttpServletRequest req) {
            this.request = req;
        }

        @Override
        public String toString() {
            return getUserInfo(request);
        }
    }

    public String linkify(String path) {
        // Drops one leading slash so the link is relative: "/api/rooms" becomes <a
        // href="api/rooms">api/rooms</a>.
        if (path.startsWith("/"))
            path = path.substring(1);
        return "<a href=\"" + path + "\">" + path + "</a>";
    }

    public void close() {
        // Does nothing when registration failed in the constructor.
        if (registration != null) {
            registration.unregister();
        }
    }

    /**
     * Builds the key by removing the root's first path segment and appending the resource's first
     * segment: root "/t1/api" and resource "rooms/(\\d+)" give "api/rooms". A root with no second
     * slash, such as "/api", is kept whole and gives "/api/rooms". A handler is stored only when
     * that key is enabled, and an existing handler with the same resource URI is replaced.
     */
    public synchronized void addResourceManager(ResourceHandler resourceHandler) {
        //root without its first path segment, plus the first segment of the resource URI
        String minusTenant = root.substring(root.indexOf("/", 1) + 1) + "/" + resourceHandler.getResourceURI().split("/")[0];
        //if servlet is enabled for tenant and resource, register it
        if (WebServiceHandler.isServletEnabled(propertyUtils, minusTenant)) {
            log.log(Level.INFO, "Register servlet " + UrlTools.combine(root, resourceHandler.getResourceURI()));
            // The resource URI is compiled as a regex, so an invalid pattern throws here before
            // either map is changed.
            resourceManagerPatterns.put(resourceHandler.getResourceURI(), Pattern.compile(resourceHandler.getResourceURI()));
            resourceManagers.put(resourceHandler.getResourceURI(), resourceHandler);
        }
    }

    /**
     * Plain, json, form and unlisted types all return data.toString(); html prefers the "html"
     * field. JavaScript wraps the JSON in the callback, so {"a":1} with callback "cb" gives
     * cb({"a":1}); and a null callback uses the name callback.
     */
    public static String toContentType(JSONObject data, ContentType type, String callback)
            throws JSONException {
        String output = null;
        switch (type) {
            case plain:
                output = data.toString();
                break;

            case json:
                output = data.toString();
                break;

            case form:
                output = data.toString();
                break;

            case xml:
                JSONObject wrap = new JSONObject();
                wrap.accumulate("entry", data);
                output = "";
                break;

            case html:
                if (data.has("html"))
                    output = data.getString("html");
                else
                    output = data.toString();
                break;

            case javascript:
                output = data.toString();
                if (callback != null)
                    output = callback + "(" + output + ");";
                else
                    output = "callback(" + output + ");";
                break;

            case png:
            case gif:
            case kml:
                break;
            default:
                output = data.toString();
        }
        // For any type, a data key equal to the type's contenttype takes precedence over the
        // result computed above.
        if (data.has(type.contenttype))
            output = data.getString(type.contenttype);
        return output;
    }

    /**
     * A single counter shared across all instances, so ids count requests over every root rather
     * than per servlet.
     */
    @MultiTenantSafe
    protected static long logMessageId = 0;
}

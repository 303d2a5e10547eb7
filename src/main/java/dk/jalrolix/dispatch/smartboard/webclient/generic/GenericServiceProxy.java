/*
 * Serves resources of one type from a remote web service on the client, and keeps fetched results
 * in the inherited cache. Reads first check the cache. On a miss they build a URL from host,
 * domain, type id and encoded ids or dates, fetch it with an authenticated GET, parse the JSON
 * through util and feed the resources back into the cache. Writes send JSON by PUT or POST and
 * cache the resource the server returns. Nearly every network method first calls
 * checkOnlineStatus, so the proxy must be set online before use, and failures surface as
 * OnlineException. Concurrent identical GETs can share one request, and getResources tracks the
 * newest synchronized version so later pulls ask only for changes.
 */
package dk.jalrolix.dispatch.smartboard.webclient.generic;

import com.google.common.base.Stopwatch;

import dk.jalrolix.dispatch.Release;
import dk.jalrolix.dispatch.gui.login.UserLogin;
import dk.jalrolix.dispatch.gui.utils.ClientLogService;
import dk.jalrolix.dispatch.resource.ResourceBranchFilter;
import dk.jalrolix.dispatch.resource.ResourceByDate;
import dk.jalrolix.dispatch.resource.ResourceByDateService;
import dk.jalrolix.dispatch.resource.ResourceBySourceService;
import dk.jalrolix.dispatch.resource.ResourceFilter;
import dk.jalrolix.dispatch.resource.ResourceUpdate;
import dk.jalrolix.dispatch.resource.rule.PreResourceUpdateRule;
import dk.jalrolix.dispatch.smartboard.OnlineException;
import dk.jalrolix.dispatch.time.DateFormatter;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.DefaultVersionModifierFactory;
import dk.jalrolix.dispatch.version.Version;
import dk.jalrolix.dispatch.version.VersionException;
import dk.jalrolix.dispatch.version.VersionModifier;
import dk.jalrolix.dispatch.version.VersionModifierFactory;
import dk.jalrolix.dispatch.web.WebClient;
import dk.jalrolix.dispatch.webservices.utils.ResourceJSONUtil;
import dk.au.perpos.core.events.EventHandlerCollection;
import dk.au.perpos.core.events.ValueEventArgs;
import dk.au.perpos.core.webservice.client.Client;
import dk.au.perpos.core.webservice.client.ClientException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.time.LocalDate;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Generic proxy object for web services
 */
public abstract class GenericServiceProxy<R extends AbstractResource>
        extends GenericServiceCache<R> implements ResourceByDateService<R>, ResourceBySourceService<R>, WebClient {

    /**
     * Message carried by the OnlineException thrown from the operations this proxy does not
     * support.
     */
    public static final String NOT_IMPLEMENTED = "Not implemented";

    private static final String UTF8 = "UTF-8";

    /**
     * Path segment for addressing a single resource by its URL-encoded id, as in host +
     * "/resources/" + typeId + "/ids/" + id.
     */
    private static final String IDS = "/ids/";

    /**
     * Path segment used only by pullResource.
     */
    private static final String PULL = "/pull/";

    /**
     * Static, so one setting covers every proxy instance; when true, checkOnlineStatus also
     * consults WebClient.isWebForbidden before allowing a request.
     */
    private static boolean asyncEnabled = false;

    /**
     * Static and volatile, so a value set through setGetAuthJoinTimeoutMillis is seen by all
     * request threads. Zero or less turns request joining off in getAuthWithJoin; a positive value
     * is how many milliseconds a joining thread waits for another thread's response.
     */
    private static volatile long getAuthJoinTimeoutMillis = 0;

    public static void setAsyncEnabled(boolean enabled) {
        asyncEnabled = enabled;
    }

    public static void setGetAuthJoinTimeoutMillis(long timeoutMillis) {
        getAuthJoinTimeoutMillis = timeoutMillis;
    }

    /**
     * Base segment of every by-source query, used in both the path form and the query-parameter
     * form.
     */
    private static final String SOURCE_IDS = "/sourceIds";

    /**
     * Raised by setOnlineStatus after each getResources success or client failure, carrying the
     * new value even when it did not change.
     */
    protected final EventHandlerCollection<ValueEventArgs<Boolean>> onlineStatus = new EventHandlerCollection<>();

    /**
     * Raised by setLoginStatus only when the login state actually changes.
     */
    protected final EventHandlerCollection<ValueEventArgs<Boolean>> loginStatus = new EventHandlerCollection<>();

    protected final String host;

    /**
     * Path segment of the service, "resources" by default
     */
    private final String domain;

    /**
     * Converts between JSON and R, receives write callbacks through registerProcessing, and reads
     * the since and current version values out of server responses.
     */
    protected ResourceJSONUtil<R> util;

    /**
     * Starts false, so checkOnlineStatus throws until setOnline is called with true or
     * getResources succeeds.
     */
    private boolean online;

    /**
     * Starts true, so the first successful getResources raises no login event; only a 401 or 403
     * response moves it to false.
     */
    private boolean loggedIn = true;

    /**
     * Newest version date seen so far. It only moves forward through setCurrentVersion, backs
     * getCurrentVersion, and raises the since value of later getResources calls.
     */
    private Date synchronizedUntil = null;

    /**
     * When true, getResources skips the online check and answers a ClientException with an empty
     * list instead of throwing.
     */
    private boolean forceGetResources;

    /**
     * Time in milliseconds of the last throttled warning in getResources; null until the first
     * one.
     */
    private Long lastOnlineExecptionWarning = null;

    /**
     * Empty by default, which adds no resourcegroups parameter; otherwise the names are joined
     * with commas into the request.
     */
    protected Set<String> resourceGroups = Collections.emptySet();

    protected ClientLogService clientLogService;

    private VersionModifierFactory<R> versionModifierFactory = (VersionModifierFactory) new DefaultVersionModifierFactory("client");

    /**
     * Null means getResources sends no resourceids parameter.
     */
    private ResourceFilter.ResourceIdFilter resourceIdFilter;

    /**
     * Keyed by full URL; holds the future of the GET currently running for that URL, so concurrent
     * callers can wait on it instead of sending the same request.
     */
    private final Map<String, CompletableFuture<String>> inFlightGetByUrl = new ConcurrentHashMap<>();

    public GenericServiceProxy(final String host, final ResourceJSONUtil<R> util) {
        this(host, "resources", util);
    }

    /**
     * The domain is wrapped in slashes, so "resources" becomes "/resources/". util must not be
     * null: its type id is read for the superclass before anything else, and it is switched to
     * parallel parsing here.
     */
    public GenericServiceProxy(final String host, final String domain,
                               final ResourceJSONUtil<R> util) {
        super(util.getTypeId());
        this.host = host;
        this.domain = "/" + domain + "/";
        this.util = util;
        this.util.parseInParallel(true);
    }

    /**
     * Always throws OnlineException with NOT_IMPLEMENTED, as does addPreUpdateRule below.
     */
    public ResourceFilter.PropertyResourceFilter registerPropertyResourceFilter(String property) {
        throw new OnlineException(NOT_IMPLEMENTED);
    }

    public void addPreUpdateRule(PreResourceUpdateRule<R> updateRule) {
        throw new OnlineException(NOT_IMPLEMENTED);
    }

    public VersionModifierFactory<R> getVersionModifierFactory() {
        return versionModifierFactory;
    }

    /**
     * The same fixed tenant id is returned for every proxy instance.
     */
    public String getTenantId() {
        return "clientTenant";
    }

    public void setClientLogService(ClientLogService clientLogService) {
        this.clientLogService = clientLogService;
    }

    public void setResourceGroupFilter(Set<String> resourceGroups) {
        this.resourceGroups = resourceGroups;
    }

    public void setIdsFilterFilter(ResourceFilter.ResourceIdFilter resourceIdFilter) {
        this.resourceIdFilter = resourceIdFilter;
    }

    public void setForceGetResources(boolean force) {
        forceGetResources = force;
    }

    public boolean isForceGetResource() {
        return forceGetResources;
    }

    /**
     * The host argument is ignored; only the online flag is set.
     */
    @Override
    public void setOnline(String host, boolean online) {
        this.online = online;
    }

    public boolean isOnline() {
        return this.online;
    }

    /**
     * Going offline makes every later checkOnlineStatus call throw until the proxy is set online
     * again.
     */
    @Override
    public void deactivate() {
        online = false;
    }

    /**
     * Called at the start of nearly every network operation; getResources skips it when
     * forceGetResources is set. It throws OnlineException while offline. With async enabled, a
     * forbidden web state is first marked as rejected and then reported as WebForbiddenException.
     */
    protected void checkOnlineStatus() {
        if (!online) {
            throw new OnlineException("No access to server. Resourcetype=" + typeId);
        }
        if (asyncEnabled) {
            if (WebClient.isWebForbidden()) {
                WebClient.setWebRejected();
                throw new WebForbiddenException("Web requests no allowed. Resourcetype=" + typeId);
            }
        }
    }

    @Override
    public Version getCurrentVersion() {
        // Before the first synchronization synchronizedUntil is null, and that null is what gets
        // passed on.
        return Version.getNullVersion(synchronizedUntil);
    }

    @Override
    public R getResource(String id, ResourceBranchFilter branch) {
        // A null branch bypasses the cache entirely and always fetches the trunk copy from the
        // server.
        if (branch == null) {
            return fetchResource(id, ResourceBranchFilter.trunk);
        }

        R r = super.getResource(id, branch);

        if (r != null) {
            return r;
        }

        // A null remembered from an earlier failed fetch returns null without a request, so a
        // failing id is not requested again on every lookup.
        if (!super.isNullCached(id, branch)) {
            r = fetchResource(id, branch);
            // The actual null caching happens in the fetch method.
        }
        return r;
    }

    /**
     * The JSON payload is built immediately, so a serialization error throws here. The PUT itself
     * is handed to util.registerProcessing as a callback together with the resource, and errors
     * from it come from putAndUpdateResource.
     */
    @Override
    public void setResource(R r, VersionModifier modifier) {
        checkOnlineStatus();
        try {
            JSONObject data = util.getResourceUpdateAsJSON(r, modifier);
            util.registerProcessing(() -> putAndUpdateResource(r.getId(), data), r);
        } catch (JSONException ex) {
            log.log(Level.SEVERE, "Failed to put and update resource", ex);
            throw new OnlineException(ex.getMessage());
        }
    }

    /**
     * Batch form of setResource: one payload for all updates, with the PUT handed over through
     * registerProcessing.
     */
    public void setResources(List<ResourceUpdate<R>> resources) {
        checkOnlineStatus();
        try {
            JSONObject data = util.getResourcesUpdateAsJSON(resources);
            util.registerProcessing(() -> putAndUpdateResources(data), resources);
        } catch (JSONException ex) {
            log.log(Level.SEVERE, "Failed to put and update resource", ex);
            throw new OnlineException(ex.getMessage());
        }
    }

    /**
     * Unlike setResource, the deletion PUT runs directly inside this call and uses the same
     * single-id endpoint.
     */
    @Override
    public void deleteResource(String id, VersionModifier vf) {
        checkOnlineStatus();
        try {
            JSONObject data = util.getResourceDeletionAsJSON(id, vf);
            putAndUpdateResource(id, data);
        } catch (JSONException ex) {
            log.log(Level.SEVERE, "Failed to d resource", ex);
            throw new OnlineException(ex.getMessage());
        }
    }

    /**
     * With a timeout of zero or less, every call makes its own GET. Otherwise the first caller for
     * a URL registers a future and sends the request, and later callers wait on that future. For
     * example, with a 500 ms timeout and two threads asking for the same URL, the second gets the
     * first's response body, or sends its own request if 500 ms pass first.
     */
    private String getAuthWithJoin(String url) throws Exception {
        long timeout = getAuthJoinTimeoutMillis;
        if (timeout <= 0) {
            return Client.getAuth(url);
        }

        // Request is made by the first client thread. Any possible other thread that makes a request for the
        // same URL, will be joined to the first one, rather than also make a request.
        CompletableFuture<String> created = new CompletableFuture<>();
        // putIfAbsent is atomic, so while an entry exists exactly one thread owns the request for
        // that URL.
        CompletableFuture<String> existing = inFlightGetByUrl.putIfAbsent(url, created);
        if (existing != null) {
            // Join
            try {
                return existing.get(timeout, TimeUnit.MILLISECONDS);
            } catch (TimeoutException ex) {
                log.log(Level.FINE, "Timeout while waiting for joined GET request: " + url);
                // Fall back to a direct request if we cannot join.
                return Client.getAuth(url);
            } catch (ExecutionException ex) {
                // The owner's exception is rethrown to joiners unchanged when it is an Exception,
                // so they see the same ClientException and response code.
                Throwable cause = ex.getCause();
                if (cause instanceof Exception) {
                    throw (Exception) cause;
                }
                throw new OnlineException(cause != null ? cause.getMessage() : ex.getMessage());
            }
        }

        try {
            String response = Client.getAuth(url);
            created.complete(response);
            return response;
        } catch (Exception ex) {
            // Completing exceptionally wakes all joiners with the error before it propagates to
            // this caller.
            created.completeExceptionally(ex);
            throw ex;
        } finally {
            // The two-argument remove deletes only this thread's own future, so a newer request
            // registered for the URL is left in place; the next call after removal starts a fresh
            // request.
            inFlightGetByUrl.remove(url, created);
        }
    }

    /**
     * A null or blank id returns null without a request or an online check. An empty response body
     * only logs and caches nothing. Any exception, whether network or parsing, caches a null for
     * the id and branch, which getResource then honours.
     */
    private R fetchResource(String id, ResourceBranchFilter branch) {
        if (id == null || id.trim().length() == 0) {
            return null;
        }
        checkOnlineStatus();

        try {
            String urlId = URLEncoder.encode(id, UTF8);
            String url = host + domain + typeId + IDS + urlId;
            // For groups a and b the URL ends in "?resourcegroups=a,b".
            if (!resourceGroups.isEmpty()) {
                url = url + "?resourcegroups=" + String.join(",", resourceGroups);
            }
            String s = getAuthWithJoin(url);
            if (s.length() > 0) {
                JSONObject json = new JSONObject(s);
                R r = util.getResourceFromJSON(json);
                cacheAndRaise(r);
                stats.resourceFetched();
                return r;
            } else {
                log.info("Resource fetched failed: " + typeId + ", " + urlId);
            }
        } catch (Exception ex) {
            super.cacheNull(id, branch);
            String pattern = "message=%s, resourcetype=%s, id=%s";
            String msg = String.format(pattern, "Could not get resource from server", typeId, id);
            log.log(Level.WARNING, msg);
            log.log(Level.FINE, msg, ex);
        }
        return null;
    }

    /**
     * PUTs the batch payload to "/ids" with no trailing id, then caches every resource in the
     * server's reply. Any failure, including a bad reply, becomes an OnlineException carrying only
     * the message.
     */
    private void putAndUpdateResources(JSONObject data) {
        checkOnlineStatus();
        try {
            String s = Client.putAuth(host + domain + typeId + "/ids", data.toString());
            JSONObject json = new JSONObject(s);
            List<R> resources = util.getResourcesFromJSON(json);
            resources.forEach(this::cacheAndRaise);
            log.info("Resource updated: " + json);
            stats.resourceUpdated();
        } catch (Exception ex) {
            String pattern = "message=%s, resourcetype=%s";
            String msg = String.format(pattern, "Could not update resources", typeId);
            log.log(Level.SEVERE, msg, ex);
            throw new OnlineException(ex.getMessage());
        }
    }

    /**
     * Shared by setResource and deleteResource. The response body is the server's copy after the
     * change, and that copy, not the caller's object, is what gets cached.
     */
    private void putAndUpdateResource(String id, JSONObject data) {
        checkOnlineStatus();
        try {
            String urlId = URLEncoder.encode(id, UTF8);
            String s = Client.putAuth(host + domain + typeId + IDS + urlId, data.toString());
            JSONObject json = new JSONObject(s);
            R r = util.getResourceFromJSON(json);
            cacheAndRaise(r);
            log.info("Resource updated: " + json);
            stats.resourceUpdated();
        } catch (Exception ex) {
            String pattern = "message=%s, resourcetype=%s, id=%s";
            String msg = String.format(pattern, "Could not update resource", typeId, id);
            log.log(Level.SEVERE, msg, ex);
            throw new OnlineException(ex.getMessage());
        }
    }

    /**
     * Sends the version modifier as JSON to the "/pull/" endpoint for the id and caches the
     * resource the server returns.
     */
    @Override
    public void pullResource(String id, VersionModifier vm) {
        checkOnlineStatus();
        try {
            JSONObject data = util.getVersionAsJSON(vm);
            String urlId = URLEncoder.encode(id, UTF8);
            String s = Client.putAuth(host + domain + typeId + PULL + urlId, data.toString());
            JSONObject json = new JSONObject(s);
            R r = util.getResourceFromJSON(json);
            cacheAndRaise(r);
            log.info("Resource updated: " + json);
            stats.resourceUpdated();
        } catch (Exception ex) {
            String pattern = "message=%s, resourcetype=%s, id=%s";
            String msg = String.format(pattern, "Could not pull resource", typeId, id);
            log.log(Level.SEVERE, msg, ex);
            throw new OnlineException(ex.getMessage());
        }
    }

    @Override
    public List<R> getResources(Date sinceVersion, int limit,
                                ResourceFilter.PropertyResourceFilter propertyFilter) {

        // A null date is answered from the cache alone, without a request or an online check.
        if (sinceVersion == null) {
            return super.getResources(sinceVersion, limit, propertyFilter);
        }

        Stopwatch watch = null;
        try {
            if (!forceGetResources) {
                checkOnlineStatus();
            }

            // A zero date means a full load; only then is a stopwatch started, and the finally
            // block reports its time.
            if (sinceVersion.getTime() == 0) {
                watch = Stopwatch.createStarted();
            }

            // Never asks further back than what is already synchronized: since=1000 with
            // synchronizedUntil=5000 sends since=5000.
            if (synchronizedUntil != null && sinceVersion.before(synchronizedUntil)) {
                sinceVersion = synchronizedUntil;
            }

            long requestedSince = sinceVersion.getTime();
            String sinceFilter = "since=" + requestedSince;
            List<String> filters = new LinkedList<>();
            if (!resourceGroups.isEmpty()) {
                filters.add("resourcegroups=" + String.join(",", resourceGroups));
            }
            if (resourceIdFilter != null && resourceIdFilter.shouldFilter()) {
                Set<String> ids = resourceIdFilter.getIds();
                // An empty id set is sent as "-"
                filters.add("resourceids=" + (ids.isEmpty() ? "-" : String.join(",", ids)));
            }
            // Inserting an empty first element makes the join start with "&". Groups a and b with
            // an empty id filter therefore give "since=5000&resourcegroups=a,b&resourceids=-".
            if (!filters.isEmpty()) {
                filters.add(0, "");
            }
            long t = System.currentTimeMillis();
            String s = getAuthWithJoin(host + domain + typeId + "/ids?" + sinceFilter + String.join("&", filters));
            t = logStep("http", t);
            JSONObject json = new JSONObject(s);
            t = logStep("json", t);
            setOnlineStatus(true);
            setLoginStatus(true);
            // Detecting that the getResources function returns a reduced interval.
            Long deliveredSince = util.getSince(json);
            // If the server answered from a later point than requested, changes in the gap may be
            // missing, so the whole cache is cleared before the new resources are cached. For
            // example, requestedSince 1000 with deliveredSince 3000 clears the cache.
            if (deliveredSince != null && requestedSince < deliveredSince) {
                if (clientLogService != null) {
                    clientLogService.info(this.getClass().getName(), "getResources returns reduced interval. resourceType="
                            + typeId + ", requestedSince=" + requestedSince
                            + ", deliveredSince=" + deliveredSince);
                }
                clearCache();
            }

            List<R> resources = util.getResourcesFromJSON(json);
            t = logStep("resources", t);
            stats.resourcesFetched(resources.size());
            // Each resource's modified date may advance synchronizedUntil, and afterwards the
            // current version reported by the server may advance it further.
            for (R r : resources) {
                cacheAndRaise(r);
                setCurrentVersion(r.getVersion().getModified());
            }

            setCurrentVersion(new Date(util.getCurrentVersion(json)));
            t = logStep("cacheAndRaise", t);
            return resources;
        } catch (ClientException ex) {
            setOnlineStatus(false);
            if (ex.getResponseCode() == 403 || ex.getResponseCode() ==401) {
                setLoginStatus(false);
            }
            if (forceGetResources) {
                // Throttles the warning to one per minute: after a warning at 10000 ms, further
                // failures before 70000 ms only return the empty list.
                if (lastOnlineExecptionWarning == null
                        || lastOnlineExecptionWarning + (60 * 1000) < System.currentTimeMillis()) {
                    lastOnlineExecptionWarning = System.currentTimeMillis();
                    log.severe("Unable to fetch visit log: " + ex.getMessage());
                }
                return Collections.emptyList();
            } else {
                log.log(Level.SEVERE, "No access to server", ex);
                throw new OnlineException(ex.getMessage());
            }
        } catch (Exception ex) {
            // %tQ prints sinceVersion as epoch milliseconds; it is the possibly raised value, not
            // the caller's original.
            String pattern = "message=%s, resourcetype=%s, sinceVersion=%tQ, limit=%d";
            String msg = String.format(pattern, "Could not get resources from server", typeId, sinceVersion, limit);
            log.log(Level.SEVERE, msg, ex);
            throw new OnlineException(ex.getMessage());
        } finally {
            logElapsedTime(watch, this.getClass().getName(), "fetchResources." + typeId);
        }
    }

    /**
     * Returns the current time so steps can be chained. It logs only steps that took over 1000 ms:
     * t=2000 with the clock at 3500 logs 1500.
     */
    private long logStep(String name, long t) {

       final long a = System.currentTimeMillis();
       if (a - t > 1000L) {
           log.log(Level.INFO, "getResources " + name + "= " + (a - t));
       }
       return a;
    }
    /**
     * A null stopwatch, which is what every getResources call that is not a full load passes, does
     * nothing. Otherwise the stopwatch is stopped and the elapsed milliseconds go to
     * clientLogService when one is set, and always to the log.
     */
    public void logElapsedTime(Stopwatch stopwatchInstance, String className, String methodName) {
        if (stopwatchInstance != null) {
            stopwatchInstance.stop();
            if (clientLogService != null) {
                String message = "logtype=guistopwatch, methodName=" + methodName + ", elapsedTimeInMiliSec=" +
                        stopwatchInstance.elapsed(TimeUnit.MILLISECONDS);
                clientLogService.info("guistopwatch." + className, message);
            }
            String text = "className = " + className + ", methodName = " + methodName + ", " +
                    "elapsedTimeInMiliSec=" + stopwatchInstance.elapsed(TimeUnit.MILLISECONDS);
            log.log(Level.INFO, text);

        }

    }

    /**
     * Stores the flag and raises onlineStatus on every call, including when the value is
     * unchanged. This differs from setLoginStatus, which raises only on a change.
     */
    private void setOnlineStatus(boolean online) {
        if (this.online && !online) {
            this.online = false;
        } else if (!this.online && online) {
            this.online = true;
        }
        this.onlineStatus.raise(this, new ValueEventArgs<>(online));
    }

    /**
     * Raises loginStatus only on a transition, so repeated successes or repeated 401 responses
     * notify listeners once.
     */
    private void setLoginStatus(boolean loggedIn) {

        if (this.loggedIn && !loggedIn) {
            this.loggedIn = false;
            this.loginStatus.raise(this, new ValueEventArgs<>(false));
        } else if (!this.loggedIn && loggedIn) {
            this.loggedIn = true;
            this.loginStatus.raise(this, new ValueEventArgs<>(true));
        }
    }

    public EventHandlerCollection<ValueEventArgs<Boolean>> onlineStatus() {
        return onlineStatus;
    }

    public EventHandlerCollection<ValueEventArgs<Boolean>> loginStatus() {
        return loginStatus;
    }

    /**
     * Keeps the later date: with synchronizedUntil at 5000, a value of 4000 is ignored and 6000 is
     * stored.
     */
    protected void setCurrentVersion(Date sinceVersion) {
        if (synchronizedUntil == null || synchronizedUntil.before(sinceVersion)) {
            synchronizedUntil = sinceVersion;
        }
    }

    /**
     * The query-parameter form is chosen only for source ids containing "/" and only when the
     * logged-in server reports version 2.35.6 or later. An unknown server version counts as older,
     * so the path form is used.
     */
    private boolean useSourceQueryEndpoint(String sourceId) {
        if (sourceId == null || !sourceId.contains("/")) {
            return false;
        }

        boolean implementedServiceSide = Optional.ofNullable(UserLogin.getServerVersion())
                .map(safe -> safe.isAtLeast(new Release.Version(2, 35, 6)))
                .orElse(false);
        return implementedServiceSide;
    }

    /**
     * Only the value is URL-encoded. The separator is "?" for the first parameter and "&" once the
     * URL already holds a query, so two calls on "u" give "u?a=1&b=2".
     */
    private String appendQueryParameter(String url, String name, String value)
            throws UnsupportedEncodingException {
        return url + (url.contains("?") ? "&" : "?") + name + "=" +
                URLEncoder.encode(value, UTF8);
    }

    /**
     * Accepts a query string with or without a leading "?". Null, blank or a lone "?" leaves the
     * URL unchanged; "?g=1" added to "u?a=b" gives "u?a=b&g=1".
     */
    private String appendQueryString(String url, String queryString) {
        if (queryString == null || queryString.isBlank()) {
            return url;
        }
        String normalized = queryString.startsWith("?") ? queryString.substring(1) : queryString;
        if (normalized.isEmpty()) {
            return url;
        }
        return url + (url.contains("?") ? "&" : "?") + normalized;
    }

    /**
     * Get all resources with a given source + potential ForDate
     *
     * @param sourceType The type of the source
     * @param sourceId The id of the source
     * @param branch The branch filter
     * @return The resources
     */
    @Override
    public List<R> getResourcesBySource(Class<? extends AbstractResource> sourceType, String sourceId,
            ResourceBranchFilter branch) {

        // First try to get data from the cache
        List<R> resources = super.getCachedResourcesBySource(sourceId, (LocalDate) null, branch);
        // A cached list is returned unless deleted resources are requested; requests that include
        // deleted resources always go to the server.
        if (resources != null && !branch.getIncludeDeleted()) {
            return resources;
        }

        checkOnlineStatus();
        // If not in cache, try to get data from the server
        try {
            // The source is marked before the request and unmarked in the catch block, so a failed
            // fetch can be retried later.
            super.markResource(sourceType, sourceId, (LocalDate) null, branch);

            String sourceTypeUrl = URLEncoder.encode(sourceType.getSimpleName(), UTF8);
            String branchIdUrl = URLEncoder.encode(branch.getBranchId(), UTF8);

            String url;
            if (useSourceQueryEndpoint(sourceId)) {
                url = host + domain + typeId + SOURCE_IDS;
                url = appendQueryParameter(url, "sourcetypeid", sourceType.getSimpleName());
                url = appendQueryParameter(url, "sourceid", sourceId);
                url = appendQueryParameter(url, "branchid", branch.getBranchId());
            } else {
                String sourceIdUrl = URLEncoder.encode(sourceId, UTF8);
                url = host + domain + typeId + SOURCE_IDS + "/" + sourceTypeUrl + "/" + sourceIdUrl
                        + "/" + branchIdUrl;
            }
            // includedeleted=true is appended in both URL forms.
            if (branch.getIncludeDeleted()) {
                url = appendQueryParameter(url, "includedeleted", Boolean.TRUE.toString());
            }
            String s = getAuthWithJoin(url);
            JSONObject json = new JSONObject(s);
            resources = util.getResourcesFromJSON(json);
            cacheAndRaiseBySource(resources);
            stats.resourcesFetched(resources != null ? resources.size() : 0);
        } catch (Exception ex) {
            String pattern = "message=%s, resourcetype=%s, sourceType=%s";
            String msg = String.format(pattern, "Could not fetch resources by source", typeId, sourceType.getSimpleName());
            log.log(Level.SEVERE, msg, ex);
            super.unmarkResource(sourceType, sourceId, (LocalDate) null, branch);
            throw new OnlineException(ex.getMessage());
        }
        return resources;
    }

    /**
     * Get all resources with a given ForDate
     *
     * @param sourceType The type of the source
     * @param from The begin date
     * @param to The end date
     * @param branch The branch filter
     * @return The resources
     */
    public List<R> getResourcesBySource(Class<? extends AbstractResource> sourceType, LocalDate from,
            LocalDate to, ResourceBranchFilter branch) {

        // Always a request: there is no cache read and no marking, though the results are still
        // passed to cacheAndRaiseBySource.
        checkOnlineStatus();
        try {
            String branchIdUrl = URLEncoder.encode(branch.getBranchId(), UTF8);
            String urlId = branchIdUrl + "/" + DateFormatter.formatDateOrNull(from) + "/" +
                    DateFormatter.formatDateOrNull(to);
            String sourceTypeUrl = URLEncoder.encode(sourceType.getSimpleName(), UTF8);

            String s = getAuthWithJoin(host + domain + typeId + SOURCE_IDS + "/" + sourceTypeUrl + "/" + urlId);
            JSONObject json = new JSONObject(s);
            List<R> resources = util.getResourcesFromJSON(json);
            cacheAndRaiseBySource(resources);
            stats.resourcesFetched(resources != null ? resources.size() : 0);
            return resources;
        } catch (Exception ex) {
            String pattern = "message=%s, resourcetype=%s, sourceType=%s, date=%tF";
            String msg = String.format(pattern, "Could not fetch resources by date", typeId,
                    sourceType.getSimpleName(), from);
            log.log(Level.SEVERE, msg, ex);
            throw new OnlineException(ex.getMessage());
        }
    }

    /**
     * For each source type and source id, the day from which open-ended by-source results have
     * been fetched.
     */
    Map<Class<? extends AbstractResource>, Map<String, LocalDate>> fetchedResourcesBySourceSince = new HashMap<>();

    /**
     * True only if an entry exists and since is not before it. With day D recorded, since D or
     * later gives true, since D-1 gives false, and no entry gives false. As a side effect it
     * creates an empty inner map for an unseen source type.
     */
    @Override
    protected boolean hasBeenFetchedSince(Class<? extends AbstractResource> sourceType, String sourceId,
            LocalDate since) {

        Optional<LocalDate> o = Optional.ofNullable(fetchedResourcesBySourceSince
                .computeIfAbsent(sourceType, e -> new HashMap<>())
                .get(sourceId));
        return o.map(d -> !since.isBefore(d))
                .orElse(false);
    }

    /**
     * Overwrites any earlier day recorded for the same source id.
     */
    public void markFetchedSince(Class<? extends AbstractResource> sourceType, String sourceId,
            LocalDate localDate) {
        fetchedResourcesBySourceSince.computeIfAbsent(sourceType, e -> new HashMap<>())
                .put(sourceId, localDate);
    }

    /**
     * Get all resources with a given source + a range of dates (optional).
     */
    @Override
    public List<R> getResourcesBySource(Class<? extends AbstractResource> sourceType, String sourceId,
            LocalDate from, LocalDate to, ResourceBranchFilter branch) {

        // Without an end date, the cache is used only when hasBeenFetchedSince holds for from.
        // With an end date, every day from from to to inclusive must be cached, and only for
        // registered source types; three days with the middle one uncached leave resources null,
        // so the whole range is requested. Both cache lookups here use trunk whatever branch is
        // passed.
        List<R> resources = null;
        if (to == null) {
            if (hasBeenFetchedSince(sourceType, sourceId, from)) {
                resources = getCachedResourcesBySource(sourceId, from, null, ResourceBranchFilter.trunk);
            }
        } else {
            // We get resources by all days - if a single get fails, we cannot fulfill the
            // request
            if (getSourceTypes().contains(sourceType)) {
                resources = new LinkedList<>();
                for (LocalDate ld = from; !ld.isAfter(to); ld = ld.plusDays(1)) {
                    List<R> thisDate = super.getCachedResourcesBySource(sourceId, ld, ResourceBranchFilter.trunk);
                    if (thisDate == null) {
                        resources = null;
                        break;
                    }
                    resources.addAll(thisDate);
                }
            }
        }

        if (resources != null) {
            return resources;
        }

        checkOnlineStatus();
        try {
            // Without an end date, remember that the source has been fetched from this date on
            if (to == null) {
                // The date is recorded before the request is made, and dropped again if it fails.
                markFetchedSince(sourceType, sourceId, from);
            }

            // Together with the date recorded just above for open ranges, this mark is undone in
            // the catch block if the request fails.
            super.markResource(sourceType, sourceId, from, branch);

            String branchIdUrl = URLEncoder.encode(branch.getBranchId(), UTF8);
            String sourceTypeUrl = URLEncoder.encode(sourceType.getSimpleName(), UTF8);
            String url;
            if (useSourceQueryEndpoint(sourceId)) {
                url = host + domain + typeId + SOURCE_IDS;
                url = appendQueryParameter(url, "sourcetypeid", sourceType.getSimpleName());
                url = appendQueryParameter(url, "sourceid", sourceId);
                url = appendQueryParameter(url, "branchid", branch.getBranchId());
                url = appendQueryParameter(url, "from", DateFormatter.formatDateOrNull(from));
                url = appendQueryParameter(url, "to", DateFormatter.formatDateOrNull(to));
            } else {
                String urlId = URLEncoder.encode(sourceId, UTF8) + "/" + branchIdUrl + "/" +
                        DateFormatter.formatDateOrNull(from) + "/" +
                        DateFormatter.formatDateOrNull(to);
                url = host + domain + typeId + SOURCE_IDS + "/" + sourceTypeUrl + "/" + urlId;
            }
            if (branch.getIncludeDeleted()) {
                url = appendQueryParameter(url, "includedeleted", Boolean.TRUE.toString());
            }

            // Subclasses can add a query string through getResourceBySourceGroupFilter; the
            // default empty string leaves the URL unchanged.
            String resourceGroupFilter = getResourceBySourceGroupFilter(sourceType, sourceId, from, to, branch).orElse("");
            url = appendQueryString(url, resourceGroupFilter);

            String s = getAuthWithJoin(url);
            JSONObject json = new JSONObject(s);
            resources = util.getResourcesFromJSON(json);
            // For an open range, each dated result also marks its own day for this source, in
            // addition to the from day marked before the request.
            if (to == null) {
                resources.stream()
                        .filter(ResourceByDate.class::isInstance)
                        .map(ResourceByDate.class::cast)
                        .forEach(r -> super.markResource(sourceType, sourceId, r.getDate(), branch));
            }
            cacheAndRaiseBySource(resources);
            // Subclass hook, called after the resources have been cached.
            handledPiggyInfo(json, resources);
            stats.resourcesFetched(resources != null ? resources.size() : 0);
            return resources;
        } catch (Exception ex) {
            String pattern = "message=%s, resourcetype=%s, sourceType=%s, date=%tF";
            String msg = String.format(pattern, "Could not fetch resources by source and date", typeId,
                    sourceType.getSimpleName(), from);
            log.log(Level.SEVERE, msg, ex);
            super.unmarkResource(sourceType, sourceId, from, branch);
            if (to == null) {
                // Drops the day recorded by markFetchedSince, so hasBeenFetchedSince no longer
                // reports the source as fetched. The inner map is present because markFetchedSince
                // created it.
                fetchedResourcesBySourceSince.get(sourceType).remove(sourceId);
            }
            // A ClientException is wrapped whole, so its response code reaches the caller; any
            // other exception keeps only its message.
            if (ex instanceof ClientException) {
                // Client exceptions are passed on so the response code is kept.
                throw new OnlineException((ClientException) ex);
            } else {
                throw new OnlineException(ex.getMessage());
            }
        }
    }

    /**
     * Hook for a subclass's extra query string on by-source requests; it may include a leading
     * "?".
     */
    protected Optional<String> getResourceBySourceGroupFilter(Class<? extends AbstractResource> sourceType, String sourceId,
            LocalDate from, LocalDate to, ResourceBranchFilter branch) {

        return Optional.empty();
    }

    protected void handledPiggyInfo(JSONObject json, List<R> resources) {
        // This method is called after the data for a resource is handled
        // The default behavior is to do nothing
    }

    /**
     * Changes the caller's map: every id answered from the cache is removed, so the map must be
     * mutable. For ids a, b and c with only a cached, the map is left with b and c, those two are
     * marked, and their versions are sent by POST. The returned list holds the cached and fetched
     * resources together, and all of them are passed to cacheAndRaiseBySource.
     */
    public List<R> getResourcesBySource(Class<? extends AbstractResource> sourceType,
            Map<String, Long> resourceVersions, LocalDate from, LocalDate to, ResourceBranchFilter branch) {

        List<R> all = new LinkedList<>();

        // Load the cached ones
        Iterator<String> iter = resourceVersions.keySet().iterator();
        while (iter.hasNext()) {
            String sourceId = iter.next();
            List<R> notes = getCachedResourcesBySource(sourceId, from, branch);
            if (notes != null) {
                all.addAll(notes);
                iter.remove();
            } else {
                super.markResource(sourceType, sourceId, from, branch);
            }
        }

        // If there were no non-cached entries, return the cached ones
        if (resourceVersions.isEmpty()) {
            return all;
        }

        try {
            // The online check sits inside the try, so its OnlineException reaches the
            // RuntimeException branch and the marks on the remaining ids are undone.
            checkOnlineStatus();
            JSONObject data = ResourceJSONUtil.getRequestMapAsJson(resourceVersions);
            String branchIdUrl = URLEncoder.encode(branch.getBranchId(), UTF8);
            String sourceTypeUrl = URLEncoder.encode(sourceType.getSimpleName(), UTF8);

            String urlId = sourceTypeUrl + "/" + branchIdUrl + "/" + DateFormatter.formatDateOrNull(from) + "/"
                + DateFormatter.formatDateOrNull(to);

            String s = Client.postAuth(host + domain + typeId + SOURCE_IDS + "/" + urlId, data.toString());
            JSONObject json = new JSONObject(s);
            List<R> resources = util.getResourcesFromJSON(json);
            all.addAll(resources);
            cacheAndRaiseBySource(all);
            stats.resourcesFetched(resources.size());
            return all;
        } catch (ClientException | JSONException | VersionException | ParseException | UnsupportedEncodingException ex) {
            String pattern = "message=%s, resourcetype=%s, date=%tF";
            String msg = String.format(pattern, "Could not fetch resources by date", typeId, from);
            log.log(Level.SEVERE, msg, ex);
            resourceVersions.entrySet()
                    .forEach(e -> super.unmarkResource(sourceType, e.getKey(), from, branch));
            throw new OnlineException(ex.getMessage());
        } catch (RuntimeException ex) {
            resourceVersions.keySet()
                    .forEach(id -> super.unmarkResource(sourceType, id, from, branch));
            throw ex;
        }
    }

    /**
     * Get all resources with a given ForDate
     *
     * @param from The begin date
     * @return The resources
     */
    public List<R> getResourcesByDate(LocalDate from, LocalDate to, ResourceBranchFilter branch) {

        // Always a request to the "/date/" endpoint for the branch and day range; nothing is read
        // from the cache, but the results are cached.
        checkOnlineStatus();
        try {
            String branchIdUrl = URLEncoder.encode(branch.getBranchId(), UTF8);
            String urlFrom = DateFormatter.formatDateOrNull(from);
            String urlTo = DateFormatter.formatDateOrNull(to);

            String s = getAuthWithJoin(host + domain + typeId + "/date/" + branchIdUrl + "/" + urlFrom + "/" + urlTo);
            JSONObject json = new JSONObject(s);
            List<R> resources = util.getResourcesFromJSON(json);
            cacheAndRaiseBySource(resources);
            stats.resourcesFetched(resources != null ? resources.size() : 0);
            return resources;
        } catch (Exception ex) {
            String pattern = "message=%s, resourcetype=%s, date=%tF";
            String msg = String.format(pattern, "Could not fetch resources by date", typeId, from);
            log.log(Level.SEVERE, msg, ex);
            throw new OnlineException(ex.getMessage());
        }
    }

    /**
     * Delegates to addResourceProperties with a one-entry map, so a single property costs the same
     * request as many.
     */
    @Override
    public void setResourceProperty(String id, String propertyId, String value, VersionModifier vm) {
        Map<String, String> propertyUpdate = new HashMap<>();
        propertyUpdate.put(propertyId, value);
        addResourceProperties(id, propertyUpdate, vm);
    }

    /**
     * PUTs the property payload to the same single-id URL that setResource uses, caches the
     * resource returned, and counts the change as a property update.
     */
    @Override
    public void addResourceProperties(String id, Map<String, String> properties, VersionModifier vm) {
        checkOnlineStatus();
        try {
            JSONObject data = util.getPropertiesAsJSON(id, properties, vm);
            String urlId = URLEncoder.encode(id, UTF8);
            String s = Client.putAuth(host + domain + typeId + IDS + urlId, data.toString());
            JSONObject json = new JSONObject(s);
            R r = util.getResourceFromJSON(json);
            cacheAndRaise(r);
            log.info("Resource property set: " + json);
            stats.propertyUpdated();
        } catch (Exception ex) {
            String pattern = "message=%s, resourcetype=%s";
            String msg = String.format(pattern, "Could not set resource properties", typeId);
            log.log(Level.SEVERE, msg, ex);
            throw new OnlineException(ex.getMessage());
        }
    }

    /**
     * The history list is returned as received and not cached.
     */
    @Override
    public List<R> getResourceHistory(String id) {
        checkOnlineStatus();
        try {
            String urlId = URLEncoder.encode(id, UTF8);
            String s = getAuthWithJoin(host + domain + typeId + "/resourcehistory/" + urlId);
            JSONObject json = new JSONObject(s);
            List<R> history = util.getResourcesFromJSON(json);
            stats.historyFetched(history.size());
            return history;
        } catch (Exception ex) {
            String pattern = "message=%s, resourcetype=%s";
            String msg = String.format(pattern, "Could not get resource history", typeId);
            log.log(Level.SEVERE, msg, ex);
            throw new OnlineException(ex.getMessage());
        }
    }

    /**
     * Sends a DELETE for the id's history and ignores any response body.
     */
    @Override
    public void deleteResourceHistory(String id) {
        checkOnlineStatus();
        try {
            String urlId = URLEncoder.encode(id, UTF8);
            Client.deleteAuth(host + domain + typeId + "/resourcehistory/" + urlId);
       } catch (Exception ex) {
            String pattern = "message=%s, resourcetype=%s";
            String msg = String.format(pattern, "Could not remove resource history", typeId);
            log.log(Level.SEVERE, msg, ex);
            throw new OnlineException(ex.getMessage());
        }
    }

    /**
     * These final overloads fix the branch to trunk and delegate to the full methods.
     */
    public final List<R> getResourcesBySource(Class<? extends AbstractResource> sourceType, LocalDate from,
            LocalDate to) {

        return getResourcesBySource(sourceType, from, to, ResourceBranchFilter.trunk);
    }

    public final List<R> getResourcesBySource(Class<? extends AbstractResource> sourceType, String sourceId,
            LocalDate from, LocalDate to) {

        return getResourcesBySource(sourceType, sourceId, from, to, ResourceBranchFilter.trunk);
    }

    public final List<R> getResourcesBySource(Class<? extends AbstractResource> sourceType,
            Map<String, Long> resourceVersions, LocalDate since, LocalDate until) {

        return getResourcesBySource(sourceType, resourceVersions, since, until, ResourceBranchFilter.trunk);
    }

    public final List<R> getResourcesByDate(LocalDate from, LocalDate to) {
        return getResourcesByDate(from, to, ResourceBranchFilter.trunk);
    }

    /**
     * Returns the inherited stats object itself rather than a snapshot.
     */
    public StatisticsReport getStatisticsReport() {
        return stats;
    }

}

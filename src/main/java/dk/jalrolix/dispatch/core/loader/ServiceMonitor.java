/*
 * Gathers a health source per tenant. serviceLoading picks up services that are both
 * WebServiceHandler and MonitorableService and keys each by the "tenant" field of its status.
 * setTenants adds unhealthy placeholders for listed tenants not yet seen. All three servlets read
 * the same map on every request. A loaded service is held weakly, so once it is collected it drops
 * out of the reports while its key stays.
 */
package dk.jalrolix.dispatch.core.loader;

import dk.jalrolix.dispatch.basis.MonitorableService;
import dk.jalrolix.dispatch.webservices.WebServiceHandler;
import dk.au.perpos.core.webservice.ContentType;
import dk.au.perpos.core.webservice.ServletRegistry;

import io.micrometer.prometheusmetrics.PrometheusMeterRegistry;

import java.io.IOException;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import jakarta.servlet.Servlet;
import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps one MonitorableService per tenant and serves /health, /status and /metrics on the shared
 * servlet registry.
 */
public class ServiceMonitor implements LoadListener {
    private static final Logger log = LoggerFactory.getLogger(ServiceMonitor.class);
    private final PrometheusMeterRegistry metricsRegistry;
    /**
     * A concurrent map, because servlet threads read it while serviceLoading and setTenants write
     * to it.
     */
    private final Map<String, WeakReference<MonitorableService>> services = new ConcurrentHashMap<>();
    /**
     * Strong references to placeholders, so a listed tenant that never loads stays reported.
     */
    private final Map<String, MonitorableService> placeholders = new ConcurrentHashMap<>();
    public ServiceMonitor(PrometheusMeterRegistry metricsRegistry, ServletRegistry httpService) {
        this.metricsRegistry = metricsRegistry;
        // A failed registration is only logged, so the monitor is still built, perhaps without
        // some or all of the endpoints.
        try {
            httpService.register("/health", new BinaryHealthMonitor());
            httpService.register("/status", new JsonHealthMonitor());
            httpService.register("/metrics", new MetricsHandler());
        } catch (RuntimeException e) {
            log.error("Error registering status servlet", e);
        }
    }

    @Override
    public <T> T serviceLoading(T service) {
        if (service instanceof WebServiceHandler && service instanceof MonitorableService) {
            log.info("Attaching to webservice");
            try {
                String tenant = ((MonitorableService) service).getStatus().getString("tenant");
                // put overwrites a placeholder for the same tenant, so the real service replaces
                // it in the reports; the placeholder stays in placeholders.
                services.put(tenant, new WeakReference<>((MonitorableService) service));
            } catch (JSONException e) {
                // A service whose status lacks "tenant" is not tracked at all.
                log.error("Error determining tenant name for service={}", service, e);
            }
        }
        return service;
    }

    protected void setTenants(List<String> tenants) {
        tenants.forEach(tenant ->
                services.computeIfAbsent(tenant, t->new WeakReference<>(placeholders.computeIfAbsent(t, MissingServiceMonitor::new))));
    }

    private static class MissingServiceMonitor implements MonitorableService {
        private final String tenant;

        public MissingServiceMonitor(String tenant) {
            this.tenant = tenant;
        }

        @Override
        public JSONObject getStatus() {
            JSONObject status = new JSONObject();
            try {
                // If put fails, the object built so far is returned.
                status = status.put("tenant", tenant).put("healthy", false);
            } catch (JSONException e) {
                log.error("Json exception creating dummy status", e);
            }
            return status;
        }

        @Override
        public boolean isHealthy() {
            return false;
        }
    }

    private class BinaryHealthMonitor implements Servlet {
        @Override
        public void init(ServletConfig config) throws ServletException {

        }

        @Override
        public ServletConfig getServletConfig() {
            return null;
        }

        @Override
        public void service(ServletRequest req, ServletResponse res) throws ServletException, IOException {
            HttpServletResponse resp = (HttpServletResponse) res;
            // Cleared references are skipped, and allMatch over no tenants is true, so an empty
            // map answers 200, while a single placeholder makes the answer 503.
            boolean allServicesHealthy = services.values().stream()
                    .map(Reference::get)
                    .filter(Objects::nonNull)
                    .allMatch(MonitorableService::isHealthy);

            if (allServicesHealthy) {
                resp.setStatus(HttpServletResponse.SC_OK);
            }
            else {
                resp.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
            }
        }

        @Override
        public String getServletInfo() {
            return null;
        }

        @Override
        public void destroy() {

        }
    }

    private class JsonHealthMonitor implements Servlet {
        @Override
        public void init(ServletConfig config) throws ServletException {

        }

        @Override
        public ServletConfig getServletConfig() {
            return null;
        }

        @Override
        public void service(ServletRequest req, ServletResponse res) throws ServletException, IOException {
            JSONObject statusJson = new JSONObject();
            boolean allServicesHealthy = services.values().stream()
                    .map(Reference::get)
                    .filter(Objects::nonNull)
                    .allMatch(MonitorableService::isHealthy);
            try {
                statusJson.put("healthy", allServicesHealthy);
                // Folds each status into one object keyed by tenant, so
                // {"tenant":"a","healthy":true} contributes "a": true; a status missing either
                // field is logged and left out.
                JSONObject tenantStatus = services.values().stream()
                            .map(Reference::get)
                            .filter(Objects::nonNull)
                            .map(MonitorableService::getStatus)
                            .reduce(new JSONObject(), (prev, curr) -> {
                                try {
                                    return prev.put(curr.getString("tenant"), curr.getBoolean("healthy"));
                                } catch (JSONException e) {
                                    log.error("Error determining tenant status", e);
                                }
                                return prev;
                            });
                statusJson.put("tenants", tenantStatus);
            } catch (JSONException e) {
                log.error("Unexpected JSON error", e);
            }
            res.setContentType(ContentType.json.contenttype);
            // No status is set, so the container's default applies.
            res.getWriter().print(statusJson.toString());
        }

        @Override
        public String getServletInfo() {
            return null;
        }

        @Override
        public void destroy() {

        }
    }

    private class MetricsHandler implements Servlet {
        @Override
        public void init(ServletConfig config) throws ServletException {

        }

        @Override
        public ServletConfig getServletConfig() {
            return null;
        }

        @Override
        public void service(ServletRequest req, ServletResponse res) throws ServletException, IOException {
            HttpServletResponse resp = (HttpServletResponse) res;
            // The scrape includes the meters bound through the global composite, since start added
            // this registry to it.
            String response = metricsRegistry.scrape();
            resp.setStatus(HttpServletResponse.SC_OK);
            // The length is set in bytes of the default charset before the body is written.
            resp.setContentLength(response.getBytes().length);
            resp.getWriter().write(response);
        }

        @Override
        public String getServletInfo() {
            return null;
        }

        @Override
        public void destroy() {

        }
    }
}

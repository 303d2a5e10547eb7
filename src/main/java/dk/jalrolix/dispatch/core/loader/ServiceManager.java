/*
 * Tracks one tenant's ServerModules as they load. Each module is wrapped in a helper that records
 * its lifecycle state and doubles as a phantom reference. startServices activates the modules in
 * load order and then signals the web handlers. stopServices disables the web handlers,
 * deactivates every non-database module, then the database ones, drops the strong references and
 * polls the reference queue to confirm that the modules were garbage collected.
 */
package dk.jalrolix.dispatch.core.loader;

import dk.jalrolix.dispatch.util.TenantExecutors;
import dk.jalrolix.dispatch.webservices.WebServiceHandler;
import dk.au.perpos.core.database.DatabaseService;

import java.lang.ref.PhantomReference;
import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ServiceManager implements LoadListener {
    /**
     * The helper delegates to the module it wraps and records the state. Its module field keeps
     * the module strongly reachable until clear runs; clear nulls only that field and leaves the
     * phantom referent set, so the helper is enqueued once the module is collected.
     */
    private static final class ServerModuleHelper extends PhantomReference<ServerModule> implements ServerModule {
        private ServerModule module;
        private final String moduleName;
        ServerModuleHelper(ServerModule module, ReferenceQueue<? super ServerModule> q) {
            super(module, q);
            this.module = module;
            // The name is captured at construction so it stays available after clear has dropped
            // the module.
            moduleName = module.getClass().getName();
        }
        private State state = State.CREATED;
        @Override
        public State getState() {
            return state;
        }

        @Override
        public String getName() {
            return getModuleName();
        }

        public String getModuleName() {
            return moduleName;
        }

        @Override
        public void clear() {
            module = null;
        }

        @Override
        public void activate() {
            state = State.STARTING;
            try {
                // The state moves CREATED to STARTING to STARTED; any exception sets FAILED and is
                // rethrown wrapped in a RuntimeException.
                module.activate();
                state = State.STARTED;
            } catch (Exception e) {
                state = State.FAILED;
                throw new RuntimeException(e);
            }
        }

        @Override
        public void deactivate() {
            state = State.STOPPING;
            try {
                module.deactivate();
                state = State.STOPPED;
            } catch (Exception e) {
                state = State.FAILED;
                throw new RuntimeException(e);
            }
        }

    }

    /**
     * Receives a helper once its module has become phantom reachable.
     */
    ReferenceQueue<ServerModule> referenceQueue = new ReferenceQueue<>();
    /**
     * Holds the class names of the loaded modules; a name is removed as its module is collected,
     * so the names left over are the modules still alive.
     */
    private final Collection<String> knownServices = new ArrayList<>();
    private static final Logger log = LoggerFactory.getLogger(ServiceManager.class);
    private final String tenantId;
    private final List<ServerModuleHelper> services = new ArrayList<>();
    public ServiceManager(String tenantId) {
        this.tenantId = tenantId;
    }

    @Override
    public <T> T serviceLoading(T service) {
        // Any service that is not a ServerModule throws, which aborts the chain of listeners for
        // that load.
        if (service instanceof ServerModule) {
            services.add(new ServerModuleHelper((ServerModule) service, referenceQueue));
            knownServices.add(service.getClass().getName());
            log.info("tenant={} loading service={}", tenantId, service.getClass().getName());
        }
        else {
            throw new RuntimeException("Service " + service.getClass().getSimpleName() + " not ServerModule");
        }

        return service;
    }

    public void startServices() {
        for (ServerModuleHelper service : services) {
            log.info("tenant={} starting service={}", tenantId, service.module.getClass().getName());
            // A module that throws ends the loop, so later modules stay CREATED and the web
            // handlers are never told that initialization is done.
            service.activate();
            assert(service.state == ServerModule.State.STARTED);
        }
        log.info("Starting web service for tenant={}", tenantId);
        // Runs only after every module has activated.
        services.stream()
                .filter(s -> s.module instanceof WebServiceHandler)
                .forEach(s -> ((WebServiceHandler) s.module).initializationDone());
    }

    void stopServices() {
        log.info("Disabling web service for tenant={}", tenantId);
        services.stream()
                .filter(s -> s.module instanceof WebServiceHandler)
                .forEach(s -> ((WebServiceHandler) s.module).disableWebservices());

        // reduce visits every module, so modules after one that failed to stop are still
        // deactivated by this pass.
        boolean processedServices =
                services.stream()
                        .filter(s -> !(s.module instanceof DatabaseService))
                        .map(service -> {
                    log.info("tenant={} stopping service={}", tenantId, service.getName());
                    try {
                        service.deactivate();
                    }
                    catch (RuntimeException e) {
                        log.info("tenant={} failed to stop service={}", tenantId, service.getName(), e);
                        return false;
                    }
                    // True only when deactivate left the helper in STOPPED.
                    return (service.state == ServerModule.State.STOPPED);
                })
                        .reduce(false, (failed, status) -> failed || !status);

        log.info("Disabling database access for tenant={}", tenantId);
        TenantExecutors.removeApprovedTenant(tenantId);
        // Disable database last so services can end up using it
        services.stream()
                .filter(s -> s.module instanceof DatabaseService)
                .forEach(ServerModuleHelper::deactivate);

        // Throws before the references are cleared, so every module stays strongly held.
        if (processedServices) {
            throw new RuntimeException("Some services failed to stop");
        }

        // Clear all references and run garbage collector
        services.forEach(ServerModuleHelper::clear);
        System.gc();

        // Waits up to ten times, one second each. With five modules and three helpers enqueued on
        // the first poll, it waits, polls again and stops once the count reaches five or the
        // retries run out.
        int retries = 10;
        int count = 0;
        while (count < services.size() && retries > 0) {
            Reference<?> referenceFromQueue;
            while ((referenceFromQueue = referenceQueue.poll()) != null) {
                count++;
                // Removes one occurrence of the name, so two modules of the same class need two
                // collections.
                knownServices.remove(((ServerModuleHelper) referenceFromQueue).getModuleName());
                referenceFromQueue.clear();
            }
            if (count < services.size()) {
                log.warn("Waiting for garbage collection to run. Retries left {}", retries);
                retries--;
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }

        // The {} placeholders are filled by SLF4J with the count, the total and the names of the
        // modules still alive.
        if (services.size() > count) {
            String message = "Error during cleanup after service shutdown\n=============================================================\n" +
                    "Only {} out of {} services have been garbage collected\n" +
                    "The following services are not garbage collected\n" +
                    "{}\n" +
                    "=============================================================\n";
            log.error(message, count, services.size(), String.join("\n", knownServices));
        }
        else {
            log.info("===================== All tenant services successfully garbage collected ========================");
        }

    }

    List<ServerModule> getServices() {
        // A read-only view of the helpers, so getState reflects the tracked lifecycle rather than
        // the module's own.
        return Collections.unmodifiableList(services);
    }
}

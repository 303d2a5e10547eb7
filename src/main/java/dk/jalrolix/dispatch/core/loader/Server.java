/*
 * Boots the process and runs it until the JVM exits. start reads the global environment properties
 * and builds a Prometheus registry with JVM and system meters, the messaging provider and the
 * Jetty server. It then creates a ServiceMonitor for the health endpoints and a TenantManager, and
 * pushes the configured tenant list to both, either once or on a fixed-delay schedule.
 * ServerBuilder collects the ServerModuleLoader instances that go to the TenantManager. A shutdown
 * hook calls stop, which halts the schedule, hands the manager an empty tenant list, waits five
 * seconds, closes metrics, messaging and HTTP, and then joins the main thread.
 */
package dk.jalrolix.dispatch.core.loader;

import dk.jalrolix.dispatch.LogConfigurator;
import dk.jalrolix.dispatch.Release;
import dk.jalrolix.dispatch.core.console.ConsoleServiceTelnetController;
import dk.jalrolix.dispatch.messaging.impl.MessageServiceProvider;
import dk.jalrolix.dispatch.util.PropertyUtils;
import dk.au.perpos.core.webservice.JettyServer;
import dk.au.perpos.core.webservice.ServletRegistry;

import io.micrometer.core.instrument.Metrics;
import io.micrometer.core.instrument.binder.jvm.ClassLoaderMetrics;
import io.micrometer.core.instrument.binder.jvm.JvmGcMetrics;
import io.micrometer.core.instrument.binder.jvm.JvmHeapPressureMetrics;
import io.micrometer.core.instrument.binder.jvm.JvmMemoryMetrics;
import io.micrometer.core.instrument.binder.jvm.JvmThreadMetrics;
import io.micrometer.core.instrument.binder.system.ProcessorMetrics;
import io.micrometer.core.instrument.binder.system.UptimeMetrics;
import io.micrometer.prometheusmetrics.PrometheusConfig;
import io.micrometer.prometheusmetrics.PrometheusMeterRegistry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Server {
    static final Logger logger = LoggerFactory.getLogger(Server.class);
    /**
     * Set in start from a property; stop shuts down the executor only when this is true, because
     * otherwise no task was ever scheduled.
     */
    private boolean monitorEnvironmentConfiguration;
    private PrometheusMeterRegistry registry;
    private MessageServiceProvider msp;
    private JettyServer httpServiceLoader;

    /**
     * Each withModule call appends to the Server's module list in call order, and build returns
     * the very instance the builder created, so calling build twice yields the same Server.
     */
    public static final class ServerBuilder {
        private final Server s;
        private ServerBuilder() {
            s = new Server();
        }
        public ServerBuilder withModule(ServerModuleLoader loader) {
            s.serverModules.add(loader);
            return this;
        }
        public Server build() {
            return s;
        }
    }

    public static ServerBuilder create() {
        return new ServerBuilder();
    }

    private final List<ServerModuleLoader> serverModules = new ArrayList<>();
    private final ServiceLoadingMonitor loader;
    private ServiceMonitor serviceMonitor;
    private TenantManager tenantManager;
    /**
     * A single thread, so scheduled tenant refreshes never overlap one another.
     */
    private final ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor();
    private Server() {
        // The hook is registered before anything else, so stop runs at exit even if start was
        // never called; the null checks in stop cover the fields that start would have set.
        registerShutdownHook();
        loader = new ServiceLoadingMonitor();
        LogConfigurator.initialize();

        final Thread.UncaughtExceptionHandler uncaughtExceptionHandler =
                (t, e) -> logger.error("Unhandled exception", e);
        Thread.setDefaultUncaughtExceptionHandler(uncaughtExceptionHandler);
    }

    /**
     * Checked by monitorTenants; stop sets it false so that a refresh firing during shutdown does
     * nothing.
     */
    private boolean running = true;
    private void registerShutdownHook() {
        // The thread that constructs the Server is captured here so the hook can wait for it to
        // finish before the JVM halts.
        final Thread mainThread = Thread.currentThread();
        Runtime.getRuntime()
               .addShutdownHook(new Thread(() -> {
                   try {
                       stop();
                       logger.info("Joining main thread");
                       mainThread.join();
                   }
                   catch (InterruptedException e) {
                       logger.error("Interrupted during shutdown", e);
                   }
               }));
    }

    /**
     * Synchronized, so concurrent callers run the teardown one after another rather than
     * interleaved.
     */
    private synchronized void stop() {
        logger.info("Shutting down");
        running = false;
        if (monitorEnvironmentConfiguration) {
            executorService.shutdown();
            try {
                // Waits at most one second for a refresh that is already running; a refresh still
                // running after that is only logged.
                if (executorService.awaitTermination(1, TimeUnit.SECONDS)) {
                    logger.info("Environment monitor successfully shutdown");
                }
                else {
                    logger.warn("Environment monitor not shutdown within timeout");
                }
            }
            catch (InterruptedException e) {
                logger.error("Unable to terminate environment monitor thread", e);
            }
        }
        if (tenantManager != null) {
            // The empty list is handed to the tenant manager before the wait below, so that it
            // happens while messaging and HTTP are still open.
            tenantManager.setTenants(Collections.emptyList());
        }
        try {
            // Wait 5 seconds before closing metrics, messaging and the http server
            Thread.sleep(5000);
        }
        catch (InterruptedException e) {
            logger.warn("Shutdown wait period interrupted", e);
        }
        if (registry != null) {
            // Clears the Prometheus collectors before the global composite registry is closed.
            registry.getPrometheusRegistry().clear();
        }
        Metrics.globalRegistry.close();
        if (msp != null) {
            msp.stop();
        }
        if (httpServiceLoader != null) {
            try {
                httpServiceLoader.close();
            }
            catch (Exception e) {
                logger.error("Error closing http server", e);
            }
        }
    }

    public void start() {
        running = true;
        logger.info("Starting server version={}", Release.getVersionName());
        PropertyUtils globalEnvironmentPropertyUtil = PropertyUtils.getGlobalEnvironmentPropertyUtils();
        // Defaults to 1 and is passed straight to TenantManager.
        int launchThreads = globalEnvironmentPropertyUtil.getInt("tenantLaunchThreads", 1);
        int port = globalEnvironmentPropertyUtil.getInt("org.osgi.service.http.port", 8080);
        int minThreadPoolSize = globalEnvironmentPropertyUtil.getInt("dk.jalrolix.plana.http.minthreadpoolsize", 10);
        int maxThreadPoolSize = globalEnvironmentPropertyUtil.getInt("dk.jalrolix.plana.http.maxthreadpoolsize", 100);
        int idleTimeout = globalEnvironmentPropertyUtil.getInt("dk.jalrolix.plana.http.idletimeout", 60000);
        // Messaging is off unless this property is set to true.
        boolean useMessagingService = globalEnvironmentPropertyUtil.getBoolean("dk.jalrolix.dispatch.messaging", false);
        monitorEnvironmentConfiguration = globalEnvironmentPropertyUtil.getBoolean("dk.jalrolix.dispatch.monitorEnvironmentConfiguration", false);
        int environmentMonitorInterval = globalEnvironmentPropertyUtil.getInt("dk.jalrolix.dispatch.monitorEnvironmentConfiguration.intervalInSeconds", 60);

        registry = new PrometheusMeterRegistry(PrometheusConfig.DEFAULT);
        registry.config().commonTags("application", "CuraPlan Server");
        // Adding the registry to the global composite means that the meters bound below to
        // Metrics.globalRegistry also appear in this registry's scrape.
        Metrics.addRegistry(registry);
        new ClassLoaderMetrics().bindTo(Metrics.globalRegistry);
        new JvmMemoryMetrics().bindTo(Metrics.globalRegistry);
        new JvmGcMetrics().bindTo(Metrics.globalRegistry);
        new JvmHeapPressureMetrics().bindTo(Metrics.globalRegistry);
        new ProcessorMetrics().bindTo(Metrics.globalRegistry);
        new JvmThreadMetrics().bindTo(Metrics.globalRegistry);
        new UptimeMetrics().bindTo(Metrics.globalRegistry);

        msp = MessageServiceProvider.builder(useMessagingService);

        httpServiceLoader = new JettyServer(port, minThreadPoolSize, maxThreadPoolSize, idleTimeout, false);
        ServletRegistry httpService = httpServiceLoader.getServletRegistry();

        serviceMonitor = new ServiceMonitor(registry, httpService);
        // ServiceLoadingMonitor holds listeners weakly; the serviceMonitor field is what keeps
        // this listener reachable.
        loader.registerLoadListener(serviceMonitor);

        ConsoleServiceTelnetController consoleServiceController =
                new ConsoleServiceTelnetController(globalEnvironmentPropertyUtil);

        tenantManager =
                new TenantManager(loader, consoleServiceController, httpService, msp, launchThreads, serverModules);
        if (monitorEnvironmentConfiguration) {
            // With the default interval of 60, the first refresh runs immediately on the executor
            // thread, and each later one starts 60 seconds after the previous one finished.
            executorService.scheduleWithFixedDelay(this::monitorTenants,
                                                   0, environmentMonitorInterval, TimeUnit.SECONDS);
        }
        else {
            // Without monitoring, the tenant list is read once, synchronously, on the thread that
            // called start.
            monitorTenants();
        }
    }

    private void monitorTenants() {
        if (running) {
            // Every exception is caught here because a scheduled task that throws would stop all
            // of its later runs.
            try {
                PropertyUtils globalProperties = PropertyUtils.getGlobalEnvironmentPropertyUtils();
                // Both calls get the tenant list from the global property utility, so the monitor
                // and the manager are given the same tenants.
                serviceMonitor.setTenants(globalProperties.getTenants());
                tenantManager.setTenants(globalProperties.getTenants());
            }
            catch (Exception e) {
                logger.error("Unable to refresh tenant names", e);
            }
        }
    }

    public static void main(String[] args) {
            try {
                // Loads Gson's JsonWriter class up front; a failure is only printed, and startup
                // continues.
                Class.forName("com.google.gson.stream.JsonWriter");
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        create().build().start();
    }
}

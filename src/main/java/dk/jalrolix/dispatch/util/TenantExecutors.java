/*
 * Creates executors and threads whose work carries a tenant id in the SLF4J MDC, and tracks which
 * tenants may own executors. addApprovedTenant opens an entry in approvedTenants; each factory
 * method then records its new executor in that tenant's list and optionally binds Micrometer
 * metrics. removeApprovedTenant shuts those executors down and drops the entry, so later
 * registrations for that tenant fail. Disposed executors are remembered only through weak
 * references in disposedTenants. The remaining helpers set, restore or clear the MDC tenant around
 * a single piece of work.
 */
package dk.jalrolix.dispatch.util;

import io.micrometer.core.instrument.Metrics;
import io.micrometer.core.instrument.Tag;
import io.micrometer.core.instrument.binder.jvm.ExecutorServiceMetrics;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.slf4j.MDC;

public class TenantExecutors {
    private static final Logger log = Logger.getLogger(TenantExecutors.class.getName());
    private static final String TENANT = "tenant";
    private static final Map<String, List<ExecutorService>> approvedTenants = new ConcurrentHashMap<>();

    /**
     * Weak references let shut-down executors be garbage collected while still showing whether one
     * is still reachable.
     */
    private static final Map<String, List<WeakReference<ExecutorService>>> disposedTenants = new ConcurrentHashMap<>();

    private static boolean enabledMicrometer = true;


    public static void addApprovedTenant(String tenantId) {
        // Calling this again for an approved tenant keeps its existing executor list.
        approvedTenants.computeIfAbsent(tenantId, x -> new LinkedList<>());
    }

    /**
     * Enable/disable Micrometer metrics on executors registered.
     * @param enabled whether metrics are bound to new executors
     */
    public static void setEnableMicrometer(boolean enabled) {
        enabledMicrometer = enabled;
    }

    public static void removeApprovedTenant(String tenantId) {
        // Returning null from computeIfPresent removes the tenant entry, so shutdown and removal
        // happen within one map operation for that key; an unknown tenant is ignored.
        approvedTenants.computeIfPresent(tenantId, (id, executorServices) -> {
            var refs = disposedTenants.computeIfAbsent(tenantId, z -> new LinkedList<>());
            // Cleared references from earlier removals are pruned before the new ones are added.
            refs.removeIf(r -> r.get() == null);
            refs.addAll(executorServices.stream().map(WeakReference::new).toList());
            executorServices.forEach(e -> {
                e.shutdownNow();
                try {
                    // Each executor is given up to 10 seconds, so removal can block for 10 seconds
                    // per executor.
                    if (!e.awaitTermination(10, TimeUnit.SECONDS)) {
                        log.warning("Timeout waiting for tenant executors to stop for tenant=" + tenantId);
                    }
                } catch (InterruptedException ex) {
                    throw new RuntimeException(ex);
                }
            });
            return null;
        });
    }

    public static void hasHangingExecutors(String tenantId) {
        disposedTenants.getOrDefault(tenantId, List.of()).stream().anyMatch(r -> r.get() != null);
    }

    public static void setTenantThreadContext(String tenant) {
        MDC.put(TENANT, tenant);
    }

    public static String getTenantThreadContext() {
        return MDC.get(TENANT);
    }

    public static void clearTenantThreadContext() {
        MDC.remove(TENANT);
    }

    private static Runnable getTenantSpecificRunnable(String tenantId, Runnable runnable) {
        // Used as the thread's own runnable, so the tenant is set once when the thread starts and
        // stays in its MDC for every task that thread later runs.
        return () -> {
            setTenantThreadContext(tenantId);
            runnable.run();
        };
    }

    private static <E extends ExecutorService> E registerExecutorService(String tenantId, String name, Supplier<E> get) {
        // The executor is created before compute; if the tenant is removed between this check and
        // compute, the list is null, the new executor is shut down, and the thrown exception
        // leaves the map unchanged.
        if (approvedTenants.containsKey(tenantId)) {
            var executor = get.get();
            approvedTenants.compute(tenantId, (id, l) -> {
                if (l != null) {
                    l.add(executor);
                    if (enabledMicrometer) {
                        // Metrics use the tenant-prefixed name and are tagged with the tenant id.
                        new ExecutorServiceMetrics(executor, name, Collections.singletonList(Tag.of("tenant", tenantId)))
                                .bindTo(Metrics.globalRegistry);
                    }
                    return l;
                }
                executor.shutdown();
                throw new RuntimeException("tenant not approved");
            });
            return executor;
        } else {
            throw new RuntimeException("tenant not approved");
        }
    }


    public static ExecutorService newFixedThreadPool(String tenantId, int threadPoolSize, String threadPoolName) {
        // One factory serves the whole pool, so for tenant a and pool db the threads are named
        // like a.db.pool-3-thread-1 and a.db.pool-3-thread-2.
        var factory = Executors.defaultThreadFactory();
        var name = tenantId + "." + threadPoolName;
        Supplier<ExecutorService> executor = () -> Executors.newFixedThreadPool(threadPoolSize, r -> {
            var t = factory.newThread(getTenantSpecificRunnable(tenantId, r));
            t.setName(name + "." + t.getName());
            return t;
        });

        return registerExecutorService(tenantId, name, executor);
    }

    public static ExecutorService newSingleThreadExecutor(String tenantId, String threadName) {
        var name = tenantId + "." + threadName;
        Supplier<ExecutorService> executor = () -> Executors.newSingleThreadExecutor(r -> {
            // A new default factory is made for each thread, so each thread gets its own pool
            // number in its name.
            var t = Executors.defaultThreadFactory().newThread(getTenantSpecificRunnable(tenantId, r));
            t.setName(name + "." + t.getName());
            return t;
        });

        return registerExecutorService(tenantId, name, executor);
    }

    public static ScheduledExecutorService newSingleThreadScheduledExecutor(String tenantId, String threadName) {
        var name = tenantId + "." + threadName;
        Supplier<ScheduledExecutorService> executor = () -> Executors.newSingleThreadScheduledExecutor(r -> {
            var t = Executors.defaultThreadFactory().newThread(getTenantSpecificRunnable(tenantId, r));
            t.setName(name + "." + t.getName());
            return t;
        });

        return registerExecutorService(tenantId, name, executor);
    }

    public static Thread createThreadWithCurrentTenant(String name, Runnable r) {
        // The tenant is read from the calling thread's MDC when the thread is created, not when it
        // runs.
        var t = Executors.defaultThreadFactory().newThread(getTenantSpecificRunnable(MDC.get(TENANT), r));
        t.setName(name + "." + t.getName());
        return t;
    }

    public static <R> Consumer<R> consumeTenantSpecific(String tenant, Consumer<R> consumer) {
        return r -> {
            // The previous tenant is restored afterwards, even when the consumer throws, so nested
            // calls leave the outer tenant in place.
            var oldTenant = getTenantThreadContext();
            try {
                setTenantThreadContext(tenant);
                consumer.accept(r);
            } finally {
                setTenantThreadContext(oldTenant);
            }
        };
    }

    public static <R, T> BiConsumer<R, T> consumeTenantSpecific(String tenant, BiConsumer<R, T> consumer) {
        return (r, t) -> {
            var oldTenant = getTenantThreadContext();
            try {
                setTenantThreadContext(tenant);
                consumer.accept(r, t);
            } finally {
                setTenantThreadContext(oldTenant);
            }
        };
    }

    /**
     * Unlike consumeTenantSpecific, this clears the tenant afterwards instead of restoring a
     * previous one; exceptions are logged and then rethrown to the caller.
     */
    public static void executeTenantSpecific(String tenant, Runnable task) {
        try {
            setTenantThreadContext(tenant);
            try {
                task.run();
            } catch (Exception ex) {
                log.log(Level.SEVERE, "Unhandled exception: " + ex.getMessage(), ex);
                throw ex;
            }
        } finally {
            clearTenantThreadContext();
        }
    }
}

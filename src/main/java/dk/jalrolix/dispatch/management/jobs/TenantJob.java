/*
 * Quartz entry point shared by the scheduled jobs. The final execute receives the Quartz context
 * and wraps it as a JobResourceServiceManager. It then runs the subclass's execute inside the
 * tenant named by the PropertyService found in that context. The work runs only when the cluster
 * service reports this node as leader; otherwise the run is logged as skipped.
 */
package dk.jalrolix.dispatch.management.jobs;

import com.google.common.base.Preconditions;

import dk.jalrolix.dispatch.clustering.ClusterService;
import dk.jalrolix.dispatch.management.JobResourceServiceManager;
import dk.jalrolix.dispatch.management.JobScheduleManager;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.util.TenantExecutors;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public abstract class TenantJob implements Job {

    private static final Logger log = Logger.getLogger(TenantJob.class.getName());

    @Override
    public final void execute(JobExecutionContext ctx) throws JobExecutionException {
        // Lookups go through the context only when a subclass asks for a service, not when the
        // provider is built.
        JobResourceServiceManager provider = new JobResourceServiceManager() {
            @Override
            public <R> R getService(Class<R> serviceClass) {
                return JobScheduleManager.getService(serviceClass, ctx);
            }
        };
        ClusterService clusterService = JobScheduleManager.getService(ClusterService.class, ctx);
        // A missing cluster service ends the run here with an exception, before any tenant work
        // starts.
        Preconditions.checkNotNull(clusterService, "Required Cluster Service reference not found in job context ", this);
        TenantExecutors.executeTenantSpecific(JobScheduleManager.getService(PropertyService.class, ctx).getTenantId(), () -> {
            if (clusterService.isLeader()) {
                log.log(Level.INFO, "Executing job " + this.getClass().getSimpleName() + " " + ctx.getJobDetail().getKey());
                execute(provider);
            } else {
                log.log(Level.INFO, "Skipping job " + this.getClass().getSimpleName() + " " + ctx.getJobDetail().getKey());
            }
        });
    }

    /**
     * Subclasses do their work here; it is called inside the tenant context and only on the leader
     * node.
     */
    public abstract void execute(JobResourceServiceManager serviceProvider);
}

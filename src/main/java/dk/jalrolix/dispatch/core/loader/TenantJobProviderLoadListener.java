/*
 * Collects the services that implement TenantJobProvider and later schedules all their jobs in one
 * pass. Each job becomes a Quartz job and a cron trigger, both grouped under the current tenant
 * id. All providers must be offered before activate is called, since activate reads the list once.
 */
package dk.jalrolix.dispatch.core.loader;

import dk.jalrolix.dispatch.basis.TenantJobProvider;
import dk.jalrolix.dispatch.management.JobScheduleManager;
import dk.jalrolix.dispatch.property.PropertyService;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.quartz.CronScheduleBuilder;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;

public class TenantJobProviderLoadListener implements LoadListener {

    private List<TenantJobProvider> listeners = new LinkedList<>();

    @Override
    public <T> T serviceLoading(T _service) {
        // Other services pass through unrecorded; every service is returned unchanged, so this can
        // sit in a loading chain.
        if(_service instanceof TenantJobProvider) {
            this.listeners.add((TenantJobProvider) _service);
        }

        return _service;
    }

    public void activate(JobScheduleManager manager, PropertyService propertyService) {
        listeners.stream().map(TenantJobProvider::getTenantJobs)
                .flatMap(Collection::stream)
                .forEach(l -> {
                    JobDataMap params = l.getJobDataMap();
                    JobDetail job = JobBuilder.newJob(l.getJobClass())
                            .withIdentity(l.getId(),  propertyService.getTenantId()).usingJobData(params).build();
                    Trigger trigger = TriggerBuilder.newTrigger()
                            .withIdentity(l.getId() + "Trigger", propertyService.getTenantId())
                            .withSchedule(CronScheduleBuilder.cronSchedule(l.getCron()))
                            .build();
                    // An invalid cron expression makes cronSchedule throw, which ends the forEach
                    // and skips the remaining jobs.
                    manager.scheduleJob(job, trigger, l.triggerOnLeader());
                });
    }
}

/*
 * Lets Quartz jobs carry their services in the job data map, keyed by class name: addService
 * stores an instance when the job is built, and getService reads it back at run time.
 */
package dk.jalrolix.dispatch.management;

import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.Trigger;

public interface JobScheduleManager {
    void scheduleJob(JobDetail job, Trigger trigger, boolean triggerOnLeader);

    static <R> void addService(Class<? extends R> serviceClass, R service, JobDataMap params) {
        // The instance must be of the key class or a subtype, otherwise a ClassCastException is
        // thrown. It can later be read only with that same key class.
        if (!serviceClass.isAssignableFrom(service.getClass())) {
            throw new ClassCastException("Service class incorrect");
        }

        params.put(serviceClass.getName(), service);
    }

    @SuppressWarnings({"unchecked"})
    static <R> R getService(Class<R> serviceClass, JobExecutionContext ctx) {
        Object o = ctx.getJobDetail().getJobDataMap().get(serviceClass.getName());
        // A missing entry and an entry of the wrong type both throw a ClassCastException naming
        // the given value.
        if (o == null || !serviceClass.isAssignableFrom(o.getClass())) {
            throw new ClassCastException("Service class incorrect, expected=" + serviceClass.getName() + ", given=" + o);
        }

        return (R) o;
    }
}

/*
 * Describes a scheduled job: its id, cron expression, data map, leader flag and Quartz job class.
 */
package dk.jalrolix.dispatch.management.jobs;

import org.quartz.Job;
import org.quartz.JobDataMap;

public interface TenantJobDescription {

    String getId();

    String getCron();

    JobDataMap getJobDataMap();

    boolean triggerOnLeader();

    Class<? extends Job> getJobClass();

}

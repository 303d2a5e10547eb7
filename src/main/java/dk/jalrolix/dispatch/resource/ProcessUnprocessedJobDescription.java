/*
 * Describes a Quartz job, to run on the leader, that processes unprocessed resources of one
 * resource type. The constructor stores the service in the job data map for ProcessUnprocessedJob
 * to fetch. It also reads the cron expression from a property named after the job id, falling back
 * to a daily default.
 */
package dk.jalrolix.dispatch.resource;

import dk.jalrolix.dispatch.management.JobScheduleManager;
import dk.jalrolix.dispatch.management.Properties;
import dk.jalrolix.dispatch.management.jobs.TenantJobDescription;
import dk.jalrolix.dispatch.property.PropertyService;

import org.quartz.Job;
import org.quartz.JobDataMap;

public class ProcessUnprocessedJobDescription implements TenantJobDescription {

	/**
	 * Quartz cron fields: second 0, minute 45, hour 0, any day of month, every month, so it fires
	 * daily at 00:45.
	 */
	private static final String PROCESS_UNPROCESSED_CRON_DEFAULT = "0 45 0 ? * *";

	private final String resourceId;
	private final JobDataMap params;
	private final String cron;

	public ProcessUnprocessedJobDescription(String resourceId, AbstractResourceService<?> service, PropertyService propertyService) {
		// Capitalizes the first character, so "order" gives the job id "processUnprocessedOrder"
		// and the cron property "processUnprocessedOrderCron". An empty id throws from substring.
		this.resourceId = resourceId.substring(0,1).toUpperCase() + resourceId.substring(1);
		params = new JobDataMap();
		JobScheduleManager.addService(AbstractResourceService.class,service,params);
	    Properties properties = new Properties(propertyService);
		cron = properties.getProperty(getId() + "Cron", PROCESS_UNPROCESSED_CRON_DEFAULT);
	}

	@Override
	public String getId() {
		return "processUnprocessed" + resourceId;
	}

	@Override
	public Class<? extends Job> getJobClass() {
		return ProcessUnprocessedJob.class;
	}

	@Override
	public String getCron() {
		return cron;
	}

	@Override
	public JobDataMap getJobDataMap() {
		return params;
	}

	@Override
	public boolean triggerOnLeader() {
		// Tells the scheduler to trigger this job on the leader.
		return true;
	}

}

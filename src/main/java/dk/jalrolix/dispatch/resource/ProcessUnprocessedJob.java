/*
 * A tenant job that fetches the resource service from the service manager and starts processing
 * unprocessed resources, passing 0.
 */
package dk.jalrolix.dispatch.resource;

import dk.jalrolix.dispatch.management.JobResourceServiceManager;
import dk.jalrolix.dispatch.management.jobs.TenantJob;

public class ProcessUnprocessedJob extends TenantJob {

	@Override
	public void execute(JobResourceServiceManager serviceProvider) {
		AbstractResourceService<?> service = serviceProvider.getService(AbstractResourceService.class);
		service.startProcessingUnprocessedResources(0l);
	}

}

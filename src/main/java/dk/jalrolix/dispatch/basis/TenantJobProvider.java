/*
 * Contract for components that supply tenant job descriptions as a collection.
 */
package dk.jalrolix.dispatch.basis;

import dk.jalrolix.dispatch.management.jobs.TenantJobDescription;

import java.util.Collection;

public interface TenantJobProvider {

	public Collection<TenantJobDescription> getTenantJobs();

}

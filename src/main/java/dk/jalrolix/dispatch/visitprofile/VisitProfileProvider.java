/*
 * Looks up visit profiles by id and exposes an event stream for updated profiles.
 */
package dk.jalrolix.dispatch.visitprofile;

import dk.jalrolix.dispatch.resource.ResourceEventStream;

public interface VisitProfileProvider {

	public VisitProfile getVisitProfile(String id);
	
	public boolean hasVisitProfile(String id);
	
	public ResourceEventStream<VisitProfile> resourceUpdated();

}

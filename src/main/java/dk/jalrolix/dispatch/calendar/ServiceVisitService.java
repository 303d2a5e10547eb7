/*
 * Service for date-based access to service visits; it adds no members.
 */
package dk.jalrolix.dispatch.calendar;

import dk.jalrolix.dispatch.resource.ResourceByDateService;

public interface ServiceVisitService extends ResourceByDateService<ServiceVisit> {

}

/*
 * Route qualifications attribute; the behaviour comes from AbstractResourceQualifications, which
 * receives the qualification service.
 */
package dk.jalrolix.dispatch.route.attributes;

import dk.jalrolix.dispatch.qualifications.Qualification;
import dk.jalrolix.dispatch.qualifications.attributes.AbstractResourceQualifications;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.route.Route;

public class RouteQualifications extends AbstractResourceQualifications<Route> {

  public RouteQualifications(ResourceProvider<Qualification> qualificationService) {
    super(qualificationService);
  }
}

/*
 * Resource service for service packages, naming the property set that holds them.
 */
package dk.jalrolix.dispatch.servicepackage;

import dk.jalrolix.dispatch.resource.ResourceService;

public interface ServicePackageService extends ResourceService<ServicePackage> {

    String SERVICE_PACKAGE_PROPERTYSET = "servicepackages";

}

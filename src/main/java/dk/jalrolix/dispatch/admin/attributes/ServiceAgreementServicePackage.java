/*
 * Presents the service package referenced by a service agreement as its display name, resolving
 * the stored id through the service package provider.
 */
package dk.jalrolix.dispatch.admin.attributes;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.resource.ResourceReferenceAttribute;
import dk.jalrolix.dispatch.servicepackage.ServicePackage;
import dk.jalrolix.dispatch.version.AbstractNamedResource;

import java.util.Optional;

public class ServiceAgreementServicePackage
        extends ResourceReferenceAttribute<ServiceAgreement, ServicePackage> {

    public final static String DEFAULT_ID = "servicePackage";

    protected ResourceProvider<ServicePackage> servicePackageService;

    public ServiceAgreementServicePackage(ResourceProvider<ServicePackage> servicePackageService) {
        super(DEFAULT_ID, "servicePackage", ServicePackage.class, false, false, true);
        this.servicePackageService = servicePackageService;
    }

    @Override
    public Object getAttribute(ServiceAgreement sa) {
        // A missing property, or a lookup that returns null, both fall through the Optional chain
        // to an empty string instead of a name.
        return Optional.ofNullable(sa.getProperty("servicePackage")).map(servicePackageService::getResource)
                .map(AbstractNamedResource::getName).orElse("");
    }
}

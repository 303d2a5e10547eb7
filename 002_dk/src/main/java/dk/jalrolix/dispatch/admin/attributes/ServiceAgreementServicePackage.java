package dk.jalrolix.dispatch.admin.attributes;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.resource.AbstractPropertyAttribute;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.servicepackage.ServicePackage;
import dk.jalrolix.dispatch.version.AbstractNamedResource;

import java.util.Optional;

/**
 * This <code>ServiceAgreementServicePackage</code> exposes the property servicePackage
 * in order to make the get commands on serviceAgreements able to return more
 * meaningful values than just UUIDs
 *
 */
public class ServiceAgreementServicePackage extends AbstractPropertyAttribute<ServiceAgreement> {

	public static final String DEFAULT_ID = "servicePackage";
	//TODO: could caching make a difference here?
	protected ResourceProvider<ServicePackage> servicePackageService;
	
	public ServiceAgreementServicePackage(ResourceProvider<ServicePackage> servicePackageService) {
		super(DEFAULT_ID, "servicePackage");
		this.servicePackageService = servicePackageService;
	}

	@Override
	public Object getAttribute(ServiceAgreement sa) {
		// The property holds a service package id. A missing property, an id the provider cannot
		// resolve, or a package with no name all give an empty string, never null.
		return Optional.ofNullable(sa.getProperty(DEFAULT_ID))
		.map(servicePackageService::getResource)
		.map(AbstractNamedResource::getName)
		.orElse("");
	}
	
}

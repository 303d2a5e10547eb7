/*
 * Exposes a service package's name as a resource attribute under the fixed id
 * "servicePackageName", reading it from the package on every lookup.
 */
package dk.jalrolix.dispatch.servicepackage.attributes;

import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;
import dk.jalrolix.dispatch.servicepackage.ServicePackage;

public class ServicePackageName extends AbstractResourceAttribute<ServicePackage> {

	public static final String DEFAULT_ID = "servicePackageName";
	public ServicePackageName() {
		super(DEFAULT_ID);
	}

	@Override
	public Object getAttribute(ServicePackage v) {
		return v.getName();
	}

}

/*
 * Supplies the service-package parts to a generic property-backed resource service that is set up
 * under the key "servicepackages". Each hook builds a new ServicePackageImpl, whether the base
 * service asks for a created resource, a deleted copy or an updated one.
 */
package dk.jalrolix.dispatch.servicepackage.impl;

import dk.jalrolix.dispatch.property.PropertyResourceServiceImpl;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.servicepackage.ServicePackage;
import dk.jalrolix.dispatch.servicepackage.ServicePackageService;
import dk.jalrolix.dispatch.version.Version;

import java.util.Map;

public class ServicePackageServiceImpl extends PropertyResourceServiceImpl<ServicePackage> implements ServicePackageService{


	public ServicePackageServiceImpl(PropertyService propertyService) {
		super(propertyService,"servicepackages");
	}

	@Override
	protected ServicePackage createResource(String id, String name, Map<String, String> properties, Version version) {
		return new ServicePackageImpl(id,name,properties,version);
	}



	@Override
	public ServicePackage getDeletedVersion(ServicePackage old, Version v) {
		return new ServicePackageImpl(old.getId(), old.getName(), old.getProperties(),v);
	}

	@Override
	protected ServicePackage getResourceUpdateInstance(ServicePackage model, Map<String, String> properties, Version v) {
		return new ServicePackageImpl(model.getId(), model.getName(), properties, v);
	}

}

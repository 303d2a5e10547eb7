/*
 * Concrete service package whose id, name, property map and version are all held by the
 * named-resource base; it adds no behaviour of its own.
 */
package dk.jalrolix.dispatch.servicepackage.impl;

import dk.jalrolix.dispatch.servicepackage.ServicePackage;
import dk.jalrolix.dispatch.version.NamedResource;
import dk.jalrolix.dispatch.version.Version;

import java.util.Map;

public class ServicePackageImpl extends NamedResource implements ServicePackage {

	public ServicePackageImpl(String id, String name, Map<String, String> prop, Version v) {
		super(id, name, prop,v);
	}

}

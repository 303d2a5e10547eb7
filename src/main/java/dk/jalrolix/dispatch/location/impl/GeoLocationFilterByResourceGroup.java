/*
 * Builds a WFS area filter from a resource group's wfsURL and wfsFeatureNamePropertyId properties,
 * and reports itself as always enabled.
 */
package dk.jalrolix.dispatch.location.impl;

import dk.jalrolix.dispatch.resource.ResourceGroup;

public class GeoLocationFilterByResourceGroup extends GeoLocationFilterImpl {

	public GeoLocationFilterByResourceGroup(ResourceGroup resourceGroup) {
		super(resourceGroup.getProperty("wfsURL"), resourceGroup.getProperty("wfsFeatureNamePropertyId"));
	}

	@Override
	public boolean isEnabled() {
		return true;
	}

}

/*
 * Combines one WFS area filter per resource group that defines both wfsURL and
 * wfsFeatureNamePropertyId, merging their area names. When the feature is enabled at construction,
 * the filters are built on a separate tenant thread, since each one downloads its areas; until
 * that finishes, or if it fails, the map is empty and both getAreas methods return empty sets.
 */
package dk.jalrolix.dispatch.location.impl;

import dk.jalrolix.dispatch.feature.FeatureConfigurationMonitor;
import dk.jalrolix.dispatch.location.GeoLocatedResource;
import dk.jalrolix.dispatch.location.GeoLocationFilter;
import dk.jalrolix.dispatch.resource.ResourceGroupService;
import dk.jalrolix.dispatch.util.TenantExecutors;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class GeoLocationFilterSet implements GeoLocationFilter {
	
	private Map<String, GeoLocationFilterImpl> filters = new HashMap<>();
	private FeatureConfigurationMonitor featureConfigurationMonitor;
	private boolean loading = false;

	public GeoLocationFilterSet(FeatureConfigurationMonitor featureConfigurationMonitor, ResourceGroupService resourceGroupService) {
		this.featureConfigurationMonitor = featureConfigurationMonitor;
		// Enablement is checked only here, so enabling the feature later does not start a load.
		if(isEnabled()) {
			loading  = true;
			// isLoading reports true from here until the loader finishes, whether or not building
			// the filters succeeded.
			TenantExecutors.newSingleThreadExecutor(resourceGroupService.getTenantId(), "wfsLoader").execute(()->{ 
				try {
					filters = resourceGroupService.getResources().stream()
							.filter(rg -> rg.getProperty("wfsURL") != null && rg.getProperty("wfsFeatureNamePropertyId") !=null)
							.collect(Collectors.toMap(rg -> rg.getId(), rg -> new GeoLocationFilterByResourceGroup(rg))); 
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				loading = false;
			});
		}
	}
	@Override
	public boolean isEnabled() {
		return featureConfigurationMonitor.isEnabled();
	}
	
	public boolean isLoading() {
		return this.loading;
	}

	@Override
	public Set<String> getAreas() {
        return filters.values().stream().map(GeoLocationFilter::getAreas).flatMap(Collection::stream).collect(Collectors.toSet());
	}

	@Override
	public Set<String> getAreas(GeoLocatedResource r) {
		return filters.values().stream().map(f -> f.getAreas(r)).flatMap(Collection::stream).collect(Collectors.toSet());
	}
}

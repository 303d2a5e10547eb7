/*
 * Base for service-agreement attributes computed from rota visits; it keeps their values current.
 * startRefreshMonitor registers one handler on agreement updates and one on rota updates, and
 * until it runs nothing is refreshed from updates. Both handlers refresh the affected agreement
 * and its parent. When the rota is a CachedService, a rise in its cache-cleaned counter also
 * refreshes every entry.
 */
package dk.jalrolix.dispatch.calendar.attributes;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.admin.ServiceAgreementFamilyUtil;
import dk.jalrolix.dispatch.basis.CachedService;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;
import dk.jalrolix.dispatch.resource.ResourceAttributeRefreshMonitor;
import dk.jalrolix.dispatch.resource.ResourceBySourceProvider;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.rota.RotaVisit;

public abstract class ServiceAgreementRotaRefreshAttribute extends
		AbstractResourceAttribute<ServiceAgreement> implements
		ResourceAttributeRefreshMonitor {

	/**
	 * Stays null when the rota is not a CachedService, which turns the full-refresh check off.
	 */
	CachedService cachedRota;

		
	private long cacheCleanedCounter = 0;
	
	public ResourceBySourceProvider<RotaVisit> rota;
	private ResourceProvider<ServiceAgreement> serviceAgreementService;
	
	public ServiceAgreementRotaRefreshAttribute(String attributeId, ResourceBySourceProvider<RotaVisit> rota
			, ResourceProvider<ServiceAgreement> serviceAgreementService) {
		super(attributeId);
		this.rota = rota;
		this.serviceAgreementService = serviceAgreementService;
	}

	@Override
	public void startRefreshMonitor() {

		serviceAgreementService.resourceUpdated().addRefreshHandler((source, e) -> {
			ServiceAgreement sa = e.getUpdated();
			resourceRefreshed(sa.getId());
			resourceRefreshed(ServiceAgreementFamilyUtil.getParentId(sa));
		});
		
		
		if ( rota instanceof CachedService) {
			cachedRota = (CachedService) rota;
			// The counter is read at start, so cleanings before the monitor starts do not force a
			// full refresh.
			cacheCleanedCounter = cachedRota.getCacheCleanedCounter();
		}
		
		rota.resourceUpdated().addRefreshHandler((source, e) -> {
			// Refresh all entries when the rota cache has been cleaned since the last seen event.
			
			if (cachedRota != null && cachedRota.getCacheCleanedCounter() > cacheCleanedCounter  ) {
				cacheCleanedCounter = cachedRota.getCacheCleanedCounter();
				resourceRefreshAll();
			}
			
			final String saId = e.getUpdated().getServiceAgreementId();
			if (saId != null) {
				// The owning agreement is refreshed even after a full refresh; its parent is
				// refreshed only if the agreement can still be found.
				resourceRefreshed(e.getUpdated().getServiceAgreementId());
				ServiceAgreement sa = serviceAgreementService.getResource(saId);
				if (sa != null) resourceRefreshed(ServiceAgreementFamilyUtil.getParentId(sa));
			}
		});
		
	}
	
	@Override
	public boolean isCached() {return true;}

	

}

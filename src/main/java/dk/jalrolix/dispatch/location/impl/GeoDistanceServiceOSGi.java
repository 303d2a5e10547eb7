/*
 * Wires the geo distance service at activation: it opens an SQL connection for GeoDistance, wraps
 * the table storage in a size-limited, expiring cache with resource group caching, hands storage
 * and connection to the database service, activates the inherited service on the cached storage,
 * and finally attaches each event rule to the update stream. All three bind methods must run
 * before activate, since activate reads every one of the stored services.
 */
package dk.jalrolix.dispatch.location.impl;

import dk.jalrolix.dispatch.core.console.CommandProvider;
import dk.jalrolix.dispatch.core.loader.ServerModule;
import dk.jalrolix.dispatch.database.ResourceStorageCache;
import dk.jalrolix.dispatch.database.ResourceStorageCacheUtil;
import dk.jalrolix.dispatch.database.sql.SQLDatabase;
import dk.jalrolix.dispatch.database.sql.SQLDatabaseFactory;
import dk.jalrolix.dispatch.location.GeoDistance;
import dk.jalrolix.dispatch.location.GeoLocationService;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.resource.ResourceEventStream;
import dk.jalrolix.dispatch.resource.rule.ResourceEventRule;
import dk.jalrolix.dispatch.util.PropertyUtils;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.au.perpos.core.database.DatabaseService;

import java.util.Map;

/**
 * The Component of the GeoDistance service
 *
 */
public class GeoDistanceServiceOSGi extends GeoDistanceServiceImpl implements CommandProvider, ServerModule {

	/**
	 * Kept under this name; set by bindDatabaseConnection and used once in activate.
	 */
	private DatabaseService datebaseService;
	private PropertyService propertyService;
	private GeoLocationService locationService;
	
	@Override
	public void activate() {

		PropertyUtils propertyUtils = propertyService.getEnvironmentPropertyUtils();
		ResourceStorageCacheUtil cacheUtil = new ResourceStorageCacheUtil(propertyUtils);

		SQLDatabase geoDistanceConn = SQLDatabaseFactory.getConnection(GeoDistance.class, propertyService);
		GeoDistanceStorage dbGeoDistance = new GeoDistanceStorage(geoDistanceConn);
		
		ResourceStorageCache<GeoDistance> dbCached = new ResourceStorageCache<>(dbGeoDistance, propertyUtils);
		// The cache holds up to the configured number of entries, 100000 when the property is
		// absent, and entries expire after the access duration configured under the geodistance
		// key.
		dbCached.setCacheSize(propertyUtils.getInt("dk.jalrolix.dispatch.geodistance.cachesize", 100000), cacheUtil.getExpireAfterAccessDuration("geodistance"));
		dbCached.useResourceGroupCache(propertyUtils.getInt("dk.jalrolix.dispatch.geodistance.cachefilterwindow", 600000));

		// Receives the raw table storage, not the cached wrapper, together with its connection.
		datebaseService.activate(dbGeoDistance, geoDistanceConn);

		// The inherited service is given dbCached, so its storage calls pass through the cache
		// layer first.
		super.activate(locationService, dbCached, propertyService);

		Map<Class<? extends AbstractResource>, ResourceEventStream<? extends AbstractResource>> streams = 
			Map.<Class<? extends AbstractResource>, ResourceEventStream<? extends AbstractResource>>of(
					GeoDistance.class, resourceUpdated()
					);
		
		// Runs last, after the service is activated; every rule gets the same map, which offers
		// only the GeoDistance update stream.
		getEventRules().forEach(er -> ResourceEventRule.setupHandler(er, streams));
	}

	protected void bindDatabaseConnection(DatabaseService conn) {
		this.datebaseService = conn;
	}

	protected void bindGeoLocationService(GeoLocationService locationService) {
		this.locationService = locationService;
	}

	protected void bindPropertyService(PropertyService propertyService) {
		this.propertyService = propertyService;
	}

	@Override
	public String getHelp() {
		return "";
	}
}

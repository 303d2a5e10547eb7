package dk.jalrolix.dispatch.cancellation;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.cancellation.impl.CancellationImpl;
import dk.jalrolix.dispatch.cancellation.impl.CancellationServiceImpl;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.Version;

import java.util.Map;

public class CancellationUtil {
	
	/**
	 * Property key on a visit that links the visit to a cancellation by id.
	 */
	public static final String PROPERTY_CANCELLATION_ID = "cancellationId";
	
	public static CancellationService getCancellationService(PropertyService propertyService) {
		// The supplier builds a CancellationServiceImpl over the same property service when one is
		// needed.
		return propertyService.getPropertyResourceService(CancellationService.class,  () -> new CancellationServiceImpl(propertyService) );
	}

	public static Cancellation createCancellation(final String id, final String name, final Map<String,String> prop) {
		return new CancellationImpl(id, name, prop, Version.getNullVersion());
	}

	// Visit properties
	public static String getCancellationId(final AbstractResource r) {
		return r.getProperty( PROPERTY_CANCELLATION_ID );
	}

	public static void setCancellationId(final Map<String,String> prop, final String id) {
		// Overwrites any existing cancellation id, so prop must be a mutable map.
		prop.put(PROPERTY_CANCELLATION_ID, id);
	}
	
	// Retrieves the cancellation for the given visit, returns null if there is no cancellation
	public static Cancellation getCancellation(ResourceProvider<Cancellation> service, AbstractResource v) {
		String id = getCancellationId(v);
		// Returns null when the visit has no cancellation id; an id that does not resolve yields
		// whatever the provider returns for it.
		return id != null ? service.getResource(id) : null;
	}
	
	// Checks if the visit's cancellation is a replacement.
	// If the job is not part of a cancellation it is obviously not a replacement:
	public static boolean isReplacement(final CancellationService service, final ServiceVisit v) {
		Cancellation c = getCancellation(service, v);
		return c != null && c.isReplacement();
	}
}

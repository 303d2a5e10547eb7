package dk.jalrolix.dispatch.cancellation;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.cancellation.impl.CancellationServiceImpl;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.version.AbstractResource;

import java.util.Map;

public class CancellationUtil {

	/**
	 * Gets the {@link CancellationService} as property service for a given
	 * property service.
	 *
	 * @param propertyService The property service to set and get a
	 *                        {@link CancellationService} for.
	 * @return The property service as a {@link CancellationService}
	 */
	public static CancellationService getCancellationService(PropertyService propertyService) {
		// The factory passed here wraps the same property service, so the resulting
		// CancellationService reads that service's properties.
		return propertyService.getPropertyResourceService(
			CancellationService.class, () -> new CancellationServiceImpl(propertyService));
	}

	/**
	 * Both getter and setter use this key, so renaming it breaks links already stored on
	 * resources.
	 */
	public static final String PROPERTY_CANCELLATION_ID = "cancellationId";

	public static String getCancellationId(AbstractResource r) {
		return r.getProperty(PROPERTY_CANCELLATION_ID);
	}

	public static void setCancellationId(Map<String, String> prop, String id) {
		prop.put(PROPERTY_CANCELLATION_ID, id);
	}

	public static Cancellation getCancellation(ResourceProvider<Cancellation> service, AbstractResource v) {
		String id = getCancellationId(v);
		// A resource without a cancellation id yields null, and the provider is not queried.
		return id != null ? service.getResource(id) : null;
	}

	public static boolean isReplacement(CancellationService service, ServiceVisit v) {
		Cancellation c = getCancellation(service, v);
		// A visit with no linked cancellation is treated as not a replacement.
		return c != null && c.isReplacement();
	}
}

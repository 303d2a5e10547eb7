package dk.jalrolix.dispatch.activity.type;

import dk.jalrolix.dispatch.activity.type.impl.ActivityTypeImpl;
import dk.jalrolix.dispatch.activity.type.impl.ActivityTypeServiceImpl;
import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.Version;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

public class ActivityTypeUtil {
	public static final String PROPERTY_ACTIVITYTYPE = "activitytype";

	/**
	 * The random UUID id always contains letters, so types created here stay deletable.
	 */
	public static ActivityType createActitityType(String name, Map<String, String> properties) {
		final ActivityType activityType = new ActivityTypeImpl(UUID.randomUUID().toString(), name, properties,
				Version.getNullVersion());
		return activityType;
	}

	public static ActivityTypeService getActivityTypeService(PropertyService propertyService) {
		return new ActivityTypeServiceImpl(propertyService);
	}

	public static String[] getActivityTypes(AbstractResource resource) {
		final String property = resource.getProperty(PROPERTY_ACTIVITYTYPE);
		return getActivityTypesFromEncodedString(property);
	}

	/**
	 * Null or blank input gives an empty array, and a single id is trimmed. For example, " 3 "
	 * becomes ["3"].
	 */
	private static String[] getActivityTypesFromEncodedString(String encoded) {
		if (encoded == null || encoded.trim().length() == 0) {
			return new String[0];
		}

		if (!encoded.contains(",")) {
			return new String[] { encoded.trim() };
		}

		return encoded.split(",");
	}
	
	/**
	 * This compares the raw encoded strings, so "1,2" against "2,1" counts as changed, and two
	 * nulls count as unchanged.
	 */
	public static boolean activityTypesChanged(AbstractResource prev, AbstractResource current) {
		final String prevType = prev.getProperty(PROPERTY_ACTIVITYTYPE);
		final String currentType = current.getProperty(PROPERTY_ACTIVITYTYPE);
		return !Objects.equals(prevType, currentType);
	}
	
	/**
	 * Retrieves all activity types for a service visit. If no types has been set, the appropriate non-set types has been returned
	 * 
	 * @param serviceVisit to retrieve activity types of
	 * @return A Set of activity type ids
	 */
	public static Set<String> getActivityTypesOfServiceVisit(ServiceVisit serviceVisit) {
		// The TreeSet removes ids that appear on both the agreement and the visit, and keeps the
		// ids sorted.
		Set<String> allTypes = new TreeSet<>();
		final ServiceAgreement serviceAgreement = serviceVisit.getServiceAgreement();
		
		// Add service agreement activity types
		if (serviceAgreement != null) {
			Collections.addAll(allTypes, ActivityTypeUtil.getActivityTypes(serviceAgreement));
		}

		// Add service visit activity types
		Collections.addAll(allTypes, ActivityTypeUtil.getActivityTypes(serviceVisit));
		
		// Use default value for customers of type external and internal, if no kinds have been set explicitly
		if (allTypes.isEmpty()) {
			// The customer is only read when neither the agreement nor the visit names a type. Any
			// type other than Internal, including null, falls back to EXTERNAL.
			Customer.Type customerType = serviceVisit.getCustomer().getType();
			if (customerType == Customer.Type.Internal) {
				allTypes.add(ActivityType.INTERNAL);
			}
			else {
				allTypes.add(ActivityType.EXTERNAL);
			}

		}
		
		return allTypes;
	}
}

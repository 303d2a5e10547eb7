package dk.jalrolix.dispatch.deliverygroup;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.admin.ServiceAgreementFactory;
import dk.jalrolix.dispatch.admin.ServiceAgreementService;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.version.Version;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.logging.Logger;

/**
 * Library for static utility methods and their helpers
 *
 */
public class DeliveryGroupUtil {

	protected static final Logger log = Logger.getLogger(DeliveryGroup.class.getName());
	private ServiceAgreementService serviceAgreementService;

	public DeliveryGroupUtil(ServiceAgreementService serviceAgreementService) {
		this.serviceAgreementService = serviceAgreementService;
	}

	/**
	 * Returns delivery group id from Service Agreement stored in property
	 * "deliveryGroup"
	 * 
	 * @param sa Service Agreement
	 * @return delivery group id
	 */
	public static String getDeliveryGroupId(ServiceAgreement sa) {
		// A null agreement gives a null id instead of throwing.
		return sa != null ? sa.getProperty("deliveryGroup") : null;
	}

	/**
	 * Returns delivery group itself from its ID
	 * 
	 * @param deliveryGroupService
	 * @param sa                   Service agreement
	 * @return Delivery Group
	 */
	public static DeliveryGroup getDeliveryGroup(DeliveryGroupService deliveryGroupService, ServiceAgreement sa) {
		String id = getDeliveryGroupId(sa);
		// Null when the agreement is null or has no "deliveryGroup" property; otherwise whatever
		// the service returns for that id.
		return (id != null) ? deliveryGroupService.getResource(id) : null;
	}

	/**
	 * Returns all Service Agreements for the customer with the specified delivery
	 * group
	 *
	 * @param deliveryGroup delivery group id
	 * @param customerId    customer id
	 * @return list of service agreements in the deliveryGroup for the customer
	 */
	public List<ServiceAgreement> getServiceAgreementByDeliveryGroup(String deliveryGroup, String customerId) {
		List<ServiceAgreement> list = new LinkedList<>();
		// Only this customer's agreements are scanned. deliveryGroup must be non-null, and
		// agreements without a group never match; an empty list means none matched.
		for (ServiceAgreement sa : serviceAgreementService
				.getResourcesBySource(Customer.class, customerId)) {
			String hisGroup = getDeliveryGroupId(sa);
			if (deliveryGroup.equals(hisGroup)) {
				list.add(sa);
			}
		}
		return list;
	}

	/**
	 * Tries to change a delivery group for a service agreement
	 * 
	 * @param sa    service agreement
	 * @param group new delivery group
	 * @return new service agreement (that includes the new delivery group as a
	 *         property)
	 */
	public static ServiceAgreement changeDeliveryGroup(ServiceAgreement sa, DeliveryGroup group) {
		// The new agreement's properties hold only "deliveryGroup", so other properties of the old
		// agreement are not carried over. It keeps the old id and gets a null version.
		Map<String, String> properties = new TreeMap<>();
		properties.put("deliveryGroup", group.getId());
		// Hours are rebuilt from the new group's time of day, on the days of the old agreement's
		// visit hours.
		ServiceAgreement childSa = ServiceAgreementFactory.createServiceAgreement(sa.getId(), sa.getStartDate(),
				sa.getEndDate(), sa.getCustomer(), sa.getDescription(), sa.getVisitFrequency(), group.getHours(sa),
				sa.getDuration(), sa.getRequiredEmployees(), sa.getGeoLocations(), properties, sa.getRelations(),
				Version.getNullVersion());
		return childSa;
	}

	public static DeliveryGroup getNewDeliveryGroup(DeliveryGroup pattern, String id) {
		// The second argument is the customer id, not a group id. A fresh random id is used, and
		// customer, name key and time of day are set over the pattern's properties.
		return new DeliveryGroup(UUID.randomUUID().toString(), id, pattern.getNameKey(), pattern.getTimeOfDay(),
				pattern.getProperties(), Version.getNullVersion());
	}

}

/*
 * Ties service agreements to delivery groups through each agreement's deliveryGroup property. It
 * reads that id, resolves it to a group, lists a customer's agreements that share a group, and
 * builds copies of agreements or groups. Only the listing method needs an instance, because it
 * queries the service agreement service passed to the constructor. All other methods are static.
 */
package dk.jalrolix.dispatch.deliverygroup;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.admin.ServiceAgreementFactory;
import dk.jalrolix.dispatch.admin.ServiceAgreementService;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.version.Version;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.UUID;
import java.util.logging.Logger;

public class DeliveryGroupUtil {
    protected final static Logger log = Logger.getLogger(DeliveryGroup.class.getName());
    
    private ServiceAgreementService serviceAgreementService;
    
    public DeliveryGroupUtil(ServiceAgreementService serviceAgreementService) {
        this.serviceAgreementService = serviceAgreementService;
    }
    
    
    /**
     * Returns null both for a null agreement and for one with no deliveryGroup property.
     */
    public static String getDeliveryGroupId(ServiceAgreement sa) {
        return (sa != null) ? sa.getProperty("deliveryGroup") : null;
    }

    public static DeliveryGroup getDeliveryGroup(DeliveryGroupService deliveryGroupService, ServiceAgreement sa) {
        String id = getDeliveryGroupId(sa);
        // When no id is stored, it returns null without calling the service.
        return id != null ? deliveryGroupService.getResource(id) : null;
    }

    public List<ServiceAgreement> getServiceAgreementByDeliveryGroup(String deliveryGroup, String customerId) {
        List<ServiceAgreement> list = new LinkedList<>();

        // Scans every agreement whose Customer source is the given id and keeps those whose group
        // id matches.
        for (ServiceAgreement sa : serviceAgreementService.getResourcesBySource(Customer.class, customerId)) {
            String hisGroup = getDeliveryGroupId(sa);
            // Objects.equals lets a null deliveryGroup argument select the customer's agreements
            // that have no group.
            if (Objects.equals(deliveryGroup, hisGroup))
                list.add(sa);

        }

        return list;
    }

    /**
     * Builds an agreement with the same id, dates, customer, description, frequency, duration and
     * locations as sa. The hours come from the new group via group.getHours(sa). The property map
     * holds only the new group id, so other properties of sa are not carried over. The result gets
     * the null version.
     */
    public static ServiceAgreement changeDeliveryGroup(ServiceAgreement sa, DeliveryGroup group) {
        Map<String, String> properties = new TreeMap<>();

        properties.put("deliveryGroup", group.getId());

        ServiceAgreement childSa = ServiceAgreementFactory.createServiceAgreement(sa.getId(), sa.getStartDate(), sa.getEndDate(), sa.getCustomer(),
                sa.getDescription(), sa.getVisitFrequency(), group.getHours(sa), sa.getDuration(), sa.getGeoLocations(), properties,
                Version.getNullVersion());
        return childSa;
    }
    
    /**
     * A freshly generated random UUID comes first and the given id second. Name key, time of day
     * and properties come from the pattern, and the copy gets the null version.
     */
    public static DeliveryGroup getNewDeliveryGroup(DeliveryGroup pattern, String id) {
        return new DeliveryGroup(UUID.randomUUID().toString(),id, pattern.getNameKey(),pattern.getTimeOfDay(), pattern.getProperties(), Version.getNullVersion());
    }
}

package dk.jalrolix.dispatch.admin.rules;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.admin.ServiceAgreementFactory;
import dk.jalrolix.dispatch.admin.ServiceAgreementService;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.customer.CustomerFamilyUtil;
import dk.jalrolix.dispatch.customer.CustomerService;
import dk.jalrolix.dispatch.resource.ResourceEventHandler;
import dk.jalrolix.dispatch.resource.ResourceFamilyUtil;
import dk.jalrolix.dispatch.resource.ResourceGroupUtil;
import dk.jalrolix.dispatch.resource.rule.AbstractResourceEventRule;
import dk.jalrolix.dispatch.resource.rule.DefaultResourceEventRuleHandler;
import dk.jalrolix.dispatch.resource.rule.ResourceEventRuleHandler;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.Version;
import dk.jalrolix.dispatch.version.VersionUpdateEvent;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * CustomerFamilySynchronizer enforces a master/slave constraint.
 *
 * A serviceagreement on a child customer is a slave of a serviceagreement on the
 * parent customer when its 'master' property holds the id of that serviceagreement.
 *
 * The system thus enforces slave serviceagreements to not diverge from their master.
 */
@SuppressWarnings("Convert2Lambda")
public class CustomerFamilySynchronizer extends AbstractResourceEventRule {

    /**
     * Indicates master, the property in serviceagreement that contain it's master
     */
    public static final String SERVICEAGREEMENT_MASTER_ID_PROPERTY_ID = "master";

    private final ServiceAgreementService serviceAgreementService;

    private final CustomerFamilyUtil customerFamilyUtil;

    private final ResourceEventHandler<Customer> customerHandler = (source, event) -> this.customerUpdated(event);

    private final ResourceEventHandler<ServiceAgreement> serviceAgreementHandler = (source, event) -> this.serviceAgreementUpdated(event);

    public CustomerFamilySynchronizer(CustomerService customerService, ServiceAgreementService serviceAgreementService) {
        this.serviceAgreementService = serviceAgreementService;
        this.customerFamilyUtil = new CustomerFamilyUtil(customerService);
    }

    @Override
    public Collection<ResourceEventRuleHandler<? extends AbstractResource>> getResourceHandlers() {
        return List.of(new DefaultResourceEventRuleHandler<>(ServiceAgreement.class, this.serviceAgreementHandler),
                new DefaultResourceEventRuleHandler<>(Customer.class, this.customerHandler));
    }

    /**
     * A child customer changed; check whether needs to synchronise its master serviceagreements
     */
    private void customerUpdated(VersionUpdateEvent<Customer> event) {
        Customer updated = event.getUpdated();

        // Fires only for children that are new, have just become children, or have switched
        // parent.
        if (ResourceFamilyUtil.isChild(updated) && updateNeeded(event.getPreviousVersion(), updated)) {
            syncChild(updated);
        }
    }

    /**
     * A (master) serviceagreement changed; check whether children need be updated
     */
    private void serviceAgreementUpdated(VersionUpdateEvent<ServiceAgreement> event) {
        ServiceAgreement updated = event.getUpdated();
        // Every write to a slave re-enters this handler. It fans out further only when the child's
        // customer is itself a parent.
        if (ResourceFamilyUtil.isParent(updated.getCustomer())) {
            this.customerFamilyUtil.getChildren(updated.getCustomer()).forEach(child -> syncChild(child, updated));
        }
    }

    private boolean updateNeeded(Customer prev, Customer updated) {
        // True when there is no previous version, the previous one was not a child, or the parent
        // id differs. Example: parent A to B gives true, while other changes under parent A give
        // false.
        return prev == null || !ResourceFamilyUtil.isChild(prev) || !Objects.equals(ResourceFamilyUtil.getParentId(prev), ResourceFamilyUtil.getParentId(updated));
    }

    /**
     * Synchronizes a child especially due to changed relation to parent
     */
    private void syncChild(Customer child) {
        String parentId = ResourceFamilyUtil.getParentId(child);
        // Syncs against every agreement sourced from the parent, not only ones already marked as
        // masters.
        this.serviceAgreementService.getResourcesBySource(Customer.class, parentId).forEach(sa -> syncChild(child, sa));
    }

    /**
     * Synchronizes the given child with respect to information in the given master
     */
    private void syncChild(Customer child, ServiceAgreement master) {
        // see if has controlled serviceAgreement with this master
        List<ServiceAgreement> copies = this.serviceAgreementService.getResourcesBySource(Customer.class, child.getId()).stream()
                .filter(slave1 -> master.getId().equals(slave1.getProperty(SERVICEAGREEMENT_MASTER_ID_PROPERTY_ID)))
                .collect(Collectors.toList());

        // Copies are matched by their 'master' property equalling the master id. When several
        // match, each one is synced.
        if (copies.isEmpty()) {
            // no, create a copy
            Map<String, String> properties = new TreeMap<>(master.getProperties());
            properties.put("deliveryGroup", null);
            // Group ids come from the child customer, replacing those copied from the master.
            ResourceGroupUtil.setGroupIds(properties, ResourceGroupUtil.getGroupIds(child));
            // Set after the copy, so it overrides any 'master' value taken over from the master's
            // properties.
            properties.put(SERVICEAGREEMENT_MASTER_ID_PROPERTY_ID, master.getId());

            // Fresh random id. Duration and relations are copied only at creation; syncSlave later
            // keeps the slave's duration and writes an empty relation list.
            ServiceAgreement slave = ServiceAgreementFactory.createServiceAgreement(
                    UUID.randomUUID().toString(),
                    master.getStartDate(),
                    master.getEndDate(),
                    child,
                    master.getDescription(),
                    master.getVisitFrequency(),
                    master.getVisitHours(),
                    master.getDuration(),
                    master.getRequiredEmployees(),
                    master.getGeoLocations(),
                    properties,
                    master.getRelations(),
                    Version.getNullVersion());

            // The modifier uses the master's version, so the write is tied to the master's update.
            this.serviceAgreementService.setResource(slave, this.serviceAgreementService.getVersionModifierFactory().getVersionModifier(slave, master.getVersion()));
        } else {
            // yes, sync those
            copies.forEach(slave -> syncSlave(slave, master));
        }
    }

    /**
     * Sync the given slave with respect to it's master
     *
     * Will make them equal except from id, customer, duration and relations, and as a
     * side effect clear deliveryGroup and drop the 'rgroup' property
     */
    private void syncSlave(ServiceAgreement slave, ServiceAgreement master) {
        // TreeMap copy, so the master's own property map is not changed by the edits below.
        Map<String, String> properties = new TreeMap<>(master.getProperties());
        properties.put("deliveryGroup", null);
        properties.remove("rgroup");

        ServiceAgreement update = ServiceAgreementFactory.createServiceAgreement(
                slave.getId(), // NOTE: copy id of the slave
                master.getStartDate(),
                master.getEndDate(),
                slave.getCustomer(), // NOTE: does not change customer
                master.getDescription(),
                master.getVisitFrequency(),
                master.getVisitHours(),
                slave.getDuration(), // NOTE: do not change duration
                master.getRequiredEmployees(),
                master.getGeoLocations(),
                properties,
                new LinkedList<>(), // NOTE: does not sync serviceAgreement relations
                Version.getNullVersion());

        // The modifier targets the existing slave but carries the master's version.
        this.serviceAgreementService.setResource(update, this.serviceAgreementService.getVersionModifierFactory().getVersionModifier(slave, master.getVersion()));
    }
}

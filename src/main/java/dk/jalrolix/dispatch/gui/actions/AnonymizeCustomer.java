/*
 * Menu action that overwrites a customer with an anonymized version and then deletes that
 * resource's stored history. The property ids to clear come from the attributes of the customer
 * report named "anonymize". The action is offered only to users with the "config" profile.
 */
package dk.jalrolix.dispatch.gui.actions;

import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.customer.CustomerFactory;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.location.GeoLocation;
import dk.jalrolix.dispatch.resource.PropertyAttributeInterface;
import dk.jalrolix.dispatch.resource.ResourceAttributeFactory;
import dk.jalrolix.dispatch.resource.ResourceReport;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.VersionModifier;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.JComponent;

public class AnonymizeCustomer extends AbstractAction<AbstractResource> {

    public final static String ID = "anonymizeCustomer";

    public AnonymizeCustomer(ServiceManager sm) {
        super(ID, sm);
        setMultiResourceActionAllowed(true);
    }

    @Override
    public void performAction(AbstractResource r, JComponent component, LocalDate day) {

        ResourceAttributeFactory<Customer> factory = sm.getFactory(Customer.class);
        ResourceReport<Customer> report = factory.getReport("anonymize");

        // With no such report, an empty one is registered on the factory and the call ends with an
        // exception, so nothing is written. Later calls use that registered report.
        if (report == null) {

            report = new ResourceReport<>("anonymize", "Anonymiser", false);
            factory.addReport(report);

            throw new RuntimeException();
        }

        // Only attributes that expose a property id count. Each id maps to null, and
        // "invoice.std-deptor" is always added to the map even when the report lacks it.
        Set<String> properties = report.getAttributes().stream().filter(a -> a instanceof PropertyAttributeInterface).map(PropertyAttributeInterface.class::cast).map(PropertyAttributeInterface::getPropertyId).collect(Collectors.toSet());

        Map<String,String> propertyMap = new HashMap<>();
        properties.forEach(p -> propertyMap.put(p, null));
        propertyMap.put("invoice.std-deptor", null);

        VersionModifier versionModifier = sm.getVersionModifier(r.getVersion());

        // The replacement keeps the id but has no geolocations and carries only the null-valued
        // properties.
        Customer c = CustomerFactory.createCustomer(r.getId(), "", Arrays.asList(new GeoLocation[0]), propertyMap);
        sm.getCustomerService().setResource(c, versionModifier);

        // History is removed through the service for r's runtime class, after the replacement has
        // been written.
        ServiceManager.getResourceService(r.getClass(), sm).deleteResourceHistory(r.getId());
    }

    @Override
    public boolean isEligible(AbstractResource r, LocalDate day) {
        return sm.hasProfile("config");
    }
}

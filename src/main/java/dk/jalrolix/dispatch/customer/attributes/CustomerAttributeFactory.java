/*
 * Builds the set of customer attributes. The constructor registers each attribute under a theme
 * group, and some under a type that limits them to viewing or editing. The employee provider is
 * optional, and the employee-linked attributes are registered only when it is given. The overrides
 * answer true to the base class's group-editing and external-resource hooks, and getTypes widens
 * the type set for one report.
 */
package dk.jalrolix.dispatch.customer.attributes;

import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.location.GeoLocationFilter;
import dk.jalrolix.dispatch.location.attributes.AbstractResourceParking;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.resource.AttributeTranslater;
import dk.jalrolix.dispatch.resource.PropertyAttribute;
import dk.jalrolix.dispatch.resource.ResourceAttributeFactory;
import dk.jalrolix.dispatch.resource.ResourceAttributeFactoryController;
import dk.jalrolix.dispatch.resource.ResourceAttributeGroup;
import dk.jalrolix.dispatch.resource.ResourceAttributeType;
import dk.jalrolix.dispatch.resource.ResourceColorAttribute;
import dk.jalrolix.dispatch.resource.ResourceGroup;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.resource.ResourceReport;

import java.util.EnumSet;
import java.util.Set;

public class CustomerAttributeFactory extends ResourceAttributeFactory<Customer> {

    /**
     * A separate public theme group that holds only the geolocation area attribute registered in
     * the constructor.
     */
    public static final ResourceAttributeGroup geoLocationFilterFeature = new ResourceAttributeGroup(
            ResourceAttributeGroup.Type.Theme, "geoLocationFilter");

    public CustomerAttributeFactory(
            ResourceAttributeFactoryController controller,
            ResourceProvider<ResourceGroup> groupService,
            PropertyService propertyService,
            ResourceProvider<Employee> employeeService,
            GeoLocationFilter filter,
            AttributeTranslater translater) {
        // Passes "Customer" as the resource type name. The name attribute registered next gets the
        // pattern .+, which matches any non-empty value.
        super(controller, groupService, propertyService, "Customer", translater);

        // Generics
        addNameAttribute(new CustomerName(), genericTheme, ".+");

        // Address
        addDefaultAttribute(new CustomerAddress1(), addressTheme);
        addDefaultAttribute(new CustomerAddress2(), addressTheme);
        // Today's address and its geo form are registered VIEW_ONLY, as are the status and triage
        // attributes below. The two plain address lines keep the default type.
        addDefaultAttribute(new CustomerAddressToday(), addressTheme, ResourceAttributeType.VIEW_ONLY);
        addDefaultAttribute(new CustomerAddressTodayGeo(), addressTheme, ResourceAttributeType.VIEW_ONLY);

        // Status
        addDefaultAttribute(new CustomerInactivityStatus(), customerTheme, ResourceAttributeType.VIEW_ONLY);

        // Triage
        addDefaultAttribute(new CustomerTriagePlan(), customerTheme, ResourceAttributeType.VIEW_ONLY);

        // (External) referance IDs
        addDefaultAttribute(new PropertyAttribute("cpr", false), customerTheme);

        // Misc
        addDefaultAttribute(new PropertyAttribute("phone", false), customerTheme);

        // Editor only
        addDefaultAttribute(new PropertyAttribute("inactivePeriods", false), customerTheme,
                ResourceAttributeType.EDITOR_ONLY);
        // Inactive periods, geolocations and, further down, preferred hours are plain property
        // attributes registered EDITOR_ONLY.
        addDefaultAttribute(new PropertyAttribute("geolocations", false), addressTheme,
                ResourceAttributeType.EDITOR_ONLY);

        addDefaultAttribute(new ResourceColorAttribute(), genericTheme);
        // Goes under the separate geolocation filter theme instead of the address theme, and is
        // built from the filter passed to the constructor.
        addDefaultAttribute(new GeoLocatedResourceAreaAttribute(filter), geoLocationFilterFeature,
                ResourceAttributeType.VIEW_ONLY);
        addDefaultAttribute(new CustomerVideoLink(), customerTheme);
        addDefaultAttribute(new AbstractResourceParking(), addressTheme);
        addDefaultAttribute(new PropertyAttribute("preferredHours", false), customerTheme, ResourceAttributeType.EDITOR_ONLY);
        addDefaultAttribute(new CustomerGender(), customerTheme);
        addDefaultAttribute(new CustomerPreferredGender(), customerTheme);

        // With employee service
        if (employeeService != null) {
            // Each employee-linked attribute gets the employee provider. When the provider is
            // null, these five are left out and the rest of the set is unchanged.
            addDefaultAttribute(new CustomerEmployeeMatchAvoid(employeeService), customerTheme);
            addDefaultAttribute(new CustomerEmployeeMatchAllowed(employeeService), customerTheme);
            addDefaultAttribute(new CustomerContactEmployees(employeeService), customerTheme);
            addDefaultAttribute(new CustomerCoordinatorEmployees(employeeService), customerTheme);
            addDefaultAttribute(new CustomerNegativeConsentEmployees(employeeService), customerTheme);
        }

    }

    @Override
    protected boolean editResourceGroups() {
        return true;
    }

    @Override
    protected boolean hasExternalRessource() {
        return true;
    }

    @Override
    public Set<ResourceAttributeType> getTypes(ResourceReport<Customer> r) {
        Set<ResourceAttributeType> types = super.getTypes(r);
        // Only the report with id anonymize gets VIEW added. The set from super is copied first so
        // that set itself is not changed, and every other report gets it as returned.
        if (r.getId().equals("anonymize")) {
            types = EnumSet.copyOf(types);
            types.add(ResourceAttributeType.VIEW);
        }
        return types;
    }

}

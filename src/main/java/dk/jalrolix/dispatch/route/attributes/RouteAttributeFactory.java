/*
 * Sets up the default attribute set for Route resources under the id "Route", adding each
 * attribute once in the constructor. An attribute can be added on its own, with a theme or feature
 * group, or with an attribute type such as editor-only or view-only. Attributes that look up
 * employees, route groups, customers, qualifications or locations get the matching provider from
 * the constructor. The class also overrides editResourceGroups to return true.
 */
package dk.jalrolix.dispatch.route.attributes;

import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.location.Location;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.qualifications.Qualification;
import dk.jalrolix.dispatch.resource.AttributeTranslater;
import dk.jalrolix.dispatch.resource.PropertyAttribute;
import dk.jalrolix.dispatch.resource.ResourceAttributeFactory;
import dk.jalrolix.dispatch.resource.ResourceAttributeFactoryController;
import dk.jalrolix.dispatch.resource.ResourceAttributeGroup;
import dk.jalrolix.dispatch.resource.ResourceAttributeType;
import dk.jalrolix.dispatch.resource.ResourceColorAttribute;
import dk.jalrolix.dispatch.resource.ResourceGroup;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.routegroup.RouteGroup;

public class RouteAttributeFactory extends ResourceAttributeFactory<Route> {

    /**
     * Attributes added with this group are tagged with the "extendedTransport" feature; these are
     * the route's customer and its before and after locations.
     */
    public static final ResourceAttributeGroup transportFeature =
            new ResourceAttributeGroup(ResourceAttributeGroup.Type.Feature, "extendedTransport");
    /**
     * Attributes added with this group are tagged with the "serviceCenters" feature: schedule,
     * bookable, room, active children and bookableIntervals.
     */
    public static final ResourceAttributeGroup stationaryRouteFeature =
            new ResourceAttributeGroup(ResourceAttributeGroup.Type.Feature, "serviceCenters");

    /**
     * The set id passed to the superclass, which names this attribute set.
     */
    public static final String ATTRIBUTE_SET_ID = "Route";

    public RouteAttributeFactory(ResourceAttributeFactoryController controller,
                                 ResourceProvider<Employee> employeeService,
                                 ResourceProvider<ResourceGroup> groupService,
                                 ResourceProvider<RouteGroup> routeGroupService,
                                 PropertyService propertyService,
                                 ResourceProvider<Customer> customerService,
                                 ResourceProvider<Qualification> qualificationService,
                                 ResourceProvider<Location> locationService,
                                 AttributeTranslater translater) {

        super(controller, groupService, propertyService, ATTRIBUTE_SET_ID, translater);
        // The raw name property is editor-only and must match ".+", so at least one character; the
        // view-only RouteName added next shows it.
        addDefaultAttribute(new PropertyAttribute("name",false, ".+"), genericTheme, ResourceAttributeType.EDITOR_ONLY);
        addDefaultAttribute(new RouteName(),genericTheme,ResourceAttributeType.VIEW_ONLY);
        addDefaultAttribute(new RouteDayGroups());
        addDefaultAttribute(new RouteWhen());
        addDefaultAttribute(new RouteSchedule(), stationaryRouteFeature);
        addDefaultAttribute(new RouteTransportMode());
        addDefaultAttribute(new RouteDefaultEmployee(employeeService));
        addDefaultAttribute(new RouteGroups(routeGroupService));
        addDefaultAttribute(new RouteAssociatedEmployees(employeeService));
        addDefaultAttribute(new ResourceColorAttribute(), genericTheme);
        addDefaultAttribute(new RouteCustomer(customerService),transportFeature);
        addDefaultAttribute(new RouteLocation(locationService));
        // Unlike the other lookup attributes, the address takes two providers, the location one
        // and the customer one, and is view-only.
        addDefaultAttribute(new RouteAddress(locationService, customerService), ResourceAttributeType.VIEW_ONLY);
        addDefaultAttribute(new RouteLocationBefore(), transportFeature);
        addDefaultAttribute(new RouteLocationAfter(), transportFeature);
        addDefaultAttribute(new RouteShared());
        addDefaultAttribute(new RouteStash());
        addDefaultAttribute(new RouteBookable(),stationaryRouteFeature);
        addDefaultAttribute(new RouteRoom(),stationaryRouteFeature);
        addDefaultAttribute(new RouteActiveChildren(),stationaryRouteFeature);
        addDefaultAttribute(new RouteQualifications(qualificationService));
        // The bookableIntervals value must match "\\d*", so it may hold only digits.
        addDefaultAttribute(new PropertyAttribute("bookableIntervals",false, "\\d*"),stationaryRouteFeature);
    }

    /**
     * Routes return true here, so the base factory's resource group editing is turned on for this
     * set.
     */
    @Override
    protected boolean editResourceGroups() {
        return true;
    }
}

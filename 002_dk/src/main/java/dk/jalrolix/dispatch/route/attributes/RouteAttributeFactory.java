/*
 * Builds the attribute set for routes. The constructor hands the controller, the group and
 * property services, the set id and the translater to the base factory. It then registers each
 * route attribute with addDefaultAttribute. Attributes that need lookups receive the matching
 * service for employees, route groups, customers, locations or qualifications. Some registrations
 * also pass a feature group, a theme or an attribute type, which tie the attribute to transport or
 * service-center routes or make it editor-only or view-only.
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

/**
 * routes
 */
public class RouteAttributeFactory extends ResourceAttributeFactory<Route>{
  /**
   * Feature group for transport routes; here it tags the customer and the locations before and
   * after the route.
   */
  public static final ResourceAttributeGroup transportFeature =
    new ResourceAttributeGroup(ResourceAttributeGroup.Type.Feature, "extendedTransport");
  /**
   * Feature group for service-center routes; it tags schedule, location, address, bookable
   * schedule, room, active children, qualifications and bookable intervals.
   */
  public static final ResourceAttributeGroup stationaryRouteFeature =
    new ResourceAttributeGroup(ResourceAttributeGroup.Type.Feature, "serviceCenters");

  /**
   * Set id handed to the base constructor for this attribute set.
   */
  public static final String ATTRIBUTE_SET_ID = "Route";

  public RouteAttributeFactory(ResourceAttributeFactoryController master,
                               ResourceProvider<Employee> employeeService,
                               ResourceProvider<ResourceGroup> groupService,
                               ResourceProvider<RouteGroup> routeGroupService,
                               PropertyService propertyService,
                               ResourceProvider<Customer> customerService,
                               ResourceProvider<Qualification> qualificationService,
                               ResourceProvider<Location> locationService,
                               AttributeTranslater translater) {
    super(master, groupService, propertyService, ATTRIBUTE_SET_ID, translater);

    // The stored name property is editor-only while RouteName below is view-only, so editing works
    // on the plain name and views show the decorated one; read as a regular expression, .+ matches
    // any non-empty text.
    addDefaultAttribute(new PropertyAttribute("name", false, ".+"), genericTheme, ResourceAttributeType.EDITOR_ONLY);

    addDefaultAttribute(new RouteName(),genericTheme,ResourceAttributeType.VIEW_ONLY);
    addDefaultAttribute(new RouteDayGroups());
    addDefaultAttribute(new RouteWhen());
    addDefaultAttribute(new RouteSchedule(),stationaryRouteFeature);
    addDefaultAttribute(new RouteTransportMode());
    addDefaultAttribute(new RouteDefaultEmployee(employeeService));
    addDefaultAttribute(new RouteGroups(routeGroupService));
    addDefaultAttribute(new RouteAssociatedEmployees(employeeService));

    addDefaultAttribute(new ResourceColorAttribute(),genericTheme);

    addDefaultAttribute(new RouteCustomer(customerService),transportFeature);
    addDefaultAttribute(new RouteLocation(locationService),stationaryRouteFeature);
    // View-only because its value is computed from location and customer lookups.
    addDefaultAttribute(new RouteAddress(locationService, customerService),stationaryRouteFeature, ResourceAttributeType.VIEW_ONLY);
    addDefaultAttribute(new RouteLocationBefore(),transportFeature);
    addDefaultAttribute(new RouteLocationAfter(),transportFeature);

    addDefaultAttribute(new RouteShared());
    addDefaultAttribute(new RouteStash());
    addDefaultAttribute(new RouteBookable(),stationaryRouteFeature);
    addDefaultAttribute(new RouteRoom(),stationaryRouteFeature);
    addDefaultAttribute(new RouteActiveChildren(),stationaryRouteFeature);
    addDefaultAttribute(new RouteQualifications(qualificationService),stationaryRouteFeature);
    // Plain stored property; as a regular expression, \\d* accepts digits only, including the
    // empty string.
    addDefaultAttribute(new PropertyAttribute("bookableIntervals",false,"\\d*"),stationaryRouteFeature);

  }

  @Override
  protected boolean editResourceGroups() {
    return true;
  }

}

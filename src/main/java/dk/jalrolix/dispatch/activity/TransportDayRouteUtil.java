/*
 * Transport-route helper for a whole day route that carries customer, employee, route and location
 * services besides the distance and property services of its parent. Each getInstance call builds
 * a new instance with the same services, gives it the day route header and then the visits, and
 * returns it while leaving the called instance unchanged.
 */
package dk.jalrolix.dispatch.activity;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.customer.CustomerService;
import dk.jalrolix.dispatch.dayroute.DayRoute;
import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.employee.EmployeeService;
import dk.jalrolix.dispatch.location.GeoDistanceService;
import dk.jalrolix.dispatch.location.Location;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.route.RouteService;

import java.util.Collection;

public class TransportDayRouteUtil extends TransportServiceVisitUtil {

    private final CustomerService customerService;
    private final RouteService routeService;
    private final EmployeeService employeeService;
    private final ResourceProvider<Location> locationService;

    public TransportDayRouteUtil(GeoDistanceService distanceService,
            CustomerService customerService,
            EmployeeService employeeService,
            RouteService routeService,
            PropertyService propertyService,
            ResourceProvider<Location> locationService) {
        super(distanceService, propertyService);
        this.customerService = customerService;
        this.employeeService = employeeService;
        this.routeService = routeService;
        this.locationService = locationService;
    }
    
     /**
      * Uses the header and visit collection of the given day route.
      */
     public TransportDayRouteUtil getInstance(DayRoute dr) {
        return getInstance(dr.getDayRouteHeader(), dr.getVisits());
    }

    public TransportDayRouteUtil getInstance(DayRouteHeader dayRouteHeader, Collection<? extends ServiceVisit> visits) {
        // A fresh object per call keeps each day route's header and visits apart. The header is
        // set first, then the visits, which also builds the visit comparator in
        // TransportServiceVisitUtil.setVisits.
        TransportDayRouteUtil util = new TransportDayRouteUtil(distanceService, customerService, employeeService, routeService, propertyService, locationService);
        util.setDayRouteHeader(dayRouteHeader, customerService, employeeService, routeService, locationService);
        util.setVisits(visits);
        return util;
    }
}

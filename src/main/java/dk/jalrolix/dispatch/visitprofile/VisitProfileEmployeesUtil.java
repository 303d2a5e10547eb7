/*
 * Computes visit profiles of external customers, grouped by the employee who carries out each
 * visit. When a route's default employee or a day route header's assigned employee changes, every
 * included visit on that route and day yields a -1 delta for the old employee and a +1 delta for
 * the new one. These deltas are grouped by customer id and passed through
 * VisitProfileDelta.removeCancelled. The per-visit employee normally comes from the day route
 * header for the visit's route and date. Child visits within a service-visit family are left out.
 */
package dk.jalrolix.dispatch.visitprofile;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.admin.ServiceAgreementService;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisitFamilyUtil;
import dk.jalrolix.dispatch.calendar.ServiceVisitService;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.customer.CustomerService;
import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.dayroute.DayRouteService;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.rota.Rota;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.route.RouteService;
import dk.jalrolix.dispatch.time.PartOfDay;
import dk.jalrolix.dispatch.version.TentativeFilter;

import java.time.LocalDate;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class VisitProfileEmployeesUtil extends VisitProfileUtil {
  /**
   * Used only to look up the customer type in calculateProfile.
   */
  private final CustomerService customerService;

  public VisitProfileEmployeesUtil(final CustomerService customerService,
                                   final ServiceAgreementService serviceAgreementService,
                                   final ServiceVisitService serviceVisitService,
                                   final DayRouteService dayRouteService,
                                   final Rota rota,
                                   final RouteService routeService,
                                   final PropertyService propertyService) {
    // Builds its own encoder instance.
    super(serviceAgreementService,
            serviceVisitService,
            dayRouteService,
            rota,
            routeService,
            propertyService,
            new VisitProfileEmployeesEncoder(propertyService));
    this.customerService = customerService;
  }

  @Override
  protected String getGroupingId(ServiceAgreement sa) {
    return sa.getCustomerId();
  }


  @Override
  public boolean calculateProfile(final String customerId) {
    // An unknown customer id gives false, so only existing External customers get profiles.
    final boolean isExternal = Optional.ofNullable(
                    this.customerService.getResource(customerId))
            .map(c -> c.getType() == Customer.Type.External).orElse(false);
    return isExternal;
  }

  @Override
  protected boolean include(ServiceVisit visit) {
    // The child check runs first, so a child visit is rejected before the base rules are applied.
    return !ServiceVisitFamilyUtil.isChild(visit) && super.include(visit);

  }

  @Override
  protected List<ServiceVisit> getVisits(final String profileId, final LocalDate from, final LocalDate to) {
    // Visits are looked up with the customer as source, matching profile ids being customer ids.
    return this.serviceVisitService.getResourcesBySource(Customer.class, profileId, from, to);
  }

  public Map<String, Collection<VisitProfileDelta>> getDelta(Route prev, Route updated) {
    // changesProfile in the base util decides; if it returns false, the result is an empty map.
    if (!changesProfile(prev, updated)) {
      return Map.of();
    }

    // Walks every date from today through getTo() inclusive, because datesUntil excludes its end
    // (e.g. today Mon, getTo Wed gives Mon, Tue, Wed). Only days whose header still uses the route
    // default are kept, since an explicit assignment is unaffected by a new default.
    final Map<String, Collection<VisitProfileDelta>> deltas =
            LocalDate.now().datesUntil(getTo().plusDays(1))
            .filter(d -> dayRouteService.getDayRouteHeader(updated.getId(), d).isAssignedEmployeeDefault())
                    .map(d -> getDelta(updated.getId(), d, prev.getDefaultEmployee(), updated.getDefaultEmployee()))
                    .flatMap(x -> x.entrySet().stream())
                    .collect(Collectors.groupingBy(
                            Map.Entry::getKey,
                            Collectors.collectingAndThen(
                                  Collectors.flatMapping(x -> x.getValue().stream(), Collectors.toList()),
                                  VisitProfileDelta::removeCancelled)));
    return deltas;
  }

  /**
   * Returns the employee the header had before. A new header has no previous assignment, so the
   * route's default stands in; with no route it is null.
   */
  private String getPrevEmployee(final DayRouteHeader prev, final DayRouteHeader updated) {
    final String prevEmployee;
    if (prev != null) {
      prevEmployee = prev.getAssignedEmployeeId();
    } else {
      // No previous version: fall back to the route's default employee
      prevEmployee = Optional.ofNullable(routeService.getResource(updated.getRouteId()))
              .map(Route::getDefaultEmployee)
              .orElse(null);
    }
    return prevEmployee;
  }

  public Map<String, Collection<VisitProfileDelta>> getDelta(final DayRouteHeader prev, final DayRouteHeader updated) {
    final String prevEmployee = getPrevEmployee(prev, updated);

    // Nothing changes if the assigned employee is the same
    if (Objects.equals(prevEmployee, updated.getAssignedEmployeeId())) {
      return Map.of();
    }

    final Map<String, Collection<VisitProfileDelta>> deltas =
            getDelta(updated.getRouteId(), updated.getDate(), prevEmployee, updated.getAssignedEmployeeId());
    return deltas;
  }

  public Collection<VisitProfileDelta> getDelta(
          final ServiceVisit visit,
          final String prevEmployee,
          final String updatedEmployee) {
    // Pairs a removal for the previous employee with an addition for the updated one. A side
    // returns null when the visit is excluded or has no resource groups, and that side is filtered
    // out.
    return VisitProfileDelta.removeCancelled(Stream.of(
            getDelta(visit, false, x -> prevEmployee, serviceVisitFamilyUtil),
            getDelta(visit, true, x -> updatedEmployee, serviceVisitFamilyUtil))
              .filter(Objects::nonNull)
              .collect(Collectors.toList()));
  }

  @Override
  protected VisitProfileDelta getDelta(final ServiceVisit visit,
                                       final boolean trueIfAdded,
                                       final ServiceVisitFamilyUtil serviceVisitFamilyUtil) {
    // The employee is resolved from the day route header at call time, so the result reflects the
    // current assignment for the visit's route and date.
    return getDelta(visit,
            trueIfAdded,
            v -> dayRouteService.getDayRouteHeader(v.getRouteId(), v.getDate()).getAssignedEmployeeId(),
            serviceVisitFamilyUtil);
  }

  private VisitProfileDelta getDelta(final ServiceVisit visit,
                                      final boolean trueIfAdded,
                                      final Function<ServiceVisit, String> employeeFunction,
                                      final ServiceVisitFamilyUtil serviceVisitFamilyUtil) {
    if (visit==null || !include(visit)) return null;
    final Set<String> resourceGroup = serviceVisitFamilyUtil.getResourceGroups(visit);
    if (resourceGroup.isEmpty()) {
      return null;
    }
    // A missing employee is recorded as "", so unassigned visits still count under one grouping
    // id.
    final String employeeId = Optional.ofNullable(employeeFunction.apply(visit)).orElse("");
    final PartOfDay partOfDay = getPartOfDay(visit.getRouteId(), visit.when());
    // Added visits weigh +1 and removed ones -1, so a pair for the same visit moves one count from
    // the old employee to the new one.
    return new VisitProfileDelta(resourceGroup, visit.getDate(), partOfDay, employeeId, trueIfAdded ? 1 : -1);
  }

  public Map<String, Collection<VisitProfileDelta>> getDelta(final String routeId,
                                                             final LocalDate date,
                                                             final String prevEmployee,
                                                             final String updatedEmployee) {
    // Takes every visit on the route that day, tentative ones included. It keeps those whose
    // customer gets a profile, groups them by customer id and flattens each visit's deltas into
    // one list per customer.
    final Map<String, Collection<VisitProfileDelta>> deltas = this.serviceVisitService
            .getResourcesBySource(Route.class, routeId, date, date, TentativeFilter.include)
            .stream()
            .filter(v -> calculateProfile(v.getCustomerId()))
            .collect(
                    Collectors.groupingBy(
                            ServiceVisit::getCustomerId,
                            Collectors.mapping(
                                    v -> getDelta(v, prevEmployee, updatedEmployee),
                                    Collectors.collectingAndThen(
                                            Collectors.flatMapping(
                                                    Collection::stream,
                                                    Collectors.toList()),
                                            VisitProfileDelta::removeCancelled))));
    return deltas;
  }}

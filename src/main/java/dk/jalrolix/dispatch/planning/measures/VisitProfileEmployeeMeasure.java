/*
 * Scores how much a replanning spreads or concentrates the employees who see each customer. The
 * score is the summed change in employee count across customer visit profiles. It maps each
 * original visit by id and each staffed route to its employee. It then replays every planned,
 * non-parent visit that already existed and moved to another route or day. Where the move changes
 * the employee, the delta from visitProfileUtil is applied to a modifiable profile for that
 * customer. The result compares each changed profile with the customer's starting profile.
 */
package dk.jalrolix.dispatch.planning.measures;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisitFamilyUtil;
import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.feature.FeatureConfigurationMonitor;
import dk.jalrolix.dispatch.planning.PlanningProfile;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.visitprofile.VisitProfile;
import dk.jalrolix.dispatch.visitprofile.VisitProfileDelta;
import dk.jalrolix.dispatch.visitprofile.VisitProfileModifiable;
import dk.jalrolix.dispatch.visitprofile.VisitProfileUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Measure attempting to spread relations between employees and customers i.e. we do not
 * want a single employee servicing all the customers, and no employee seeing only one customer
 * all the time.
 */
public class VisitProfileEmployeeMeasure implements PlanningMeasure<DayRouteHeader, ServiceVisit> {
  /**
   * Built once from the property service at construction; enabled() only reads it.
   */
  private FeatureConfigurationMonitor visitProfileFeature;

  /**
   * Maps a customer id to that customer's visit profile. It is called once per distinct planned
   * customer for the baseline, and again for each customer whose employee changes.
   */
  private Function<String, VisitProfile> visitProfileProvider;
  private VisitProfileUtil visitProfileUtil;

  public VisitProfileEmployeeMeasure(
      PropertyService propertyService,
      Function<String, VisitProfile> visitProfileProvider,
      VisitProfileUtil visitProfileUtil) {
    this.visitProfileFeature = VisitProfileUtil.getFeatureConfigurationMonitor(propertyService);
    this.visitProfileProvider = visitProfileProvider;
    this.visitProfileUtil = visitProfileUtil;
  }

  @Override
  public boolean enabled() {
    return this.visitProfileFeature.isEnabled();
  }

  @Override
  public int calculate(
      PlanningProfile profile,
      Collection<DayRouteHeader> dayRoutes,
      List<ServiceVisit> originalVisits,
      List<ServiceVisit> plannedVisits,
      List<ServiceVisit> stashedVisits) {

    // Find unique customers on routes where an employee is assigned
    Map<String, ServiceVisit> originalMap =
        originalVisits.stream()
            .collect(Collectors.toMap(ServiceVisit::getId, Function.identity()));
    // Only staffed routes enter this map, so a lookup for an unstaffed or unknown route yields
    // null. Null is then compared like any other employee id. Duplicate header ids make toMap
    // throw.
    Map<String, String> employeeByRoute =
        dayRoutes
            .stream()
            .filter(dr -> dr.getAssignedEmployeeId() != null)
            .collect(Collectors.toMap(DayRouteHeader::getId, DayRouteHeader::getAssignedEmployeeId));

    // Baseline profile for each distinct customer of the planned visits, taken before any delta is
    // applied.
    Map<String, VisitProfile> orgProfiles =
        plannedVisits
            .stream()
            .map(ServiceVisit::getCustomerId)
            .distinct()
            .collect(Collectors.toMap(Function.identity(), visitProfileProvider::apply));

    // One modifiable profile per customer, created lazily and only when a visit of that customer
    // actually changes employee.
    Map<String, VisitProfileModifiable> profiles = new HashMap<>();
    plannedVisits
        .stream()
        .filter(v -> !ServiceVisitFamilyUtil.isParent(v))
        .filter(v -> originalMap.get(v.getId()) != null) // ignore added
        .forEach(
            v -> {
              ServiceVisit org = originalMap.get(v.getId());

              // A visit counts as moved when its route id differs or it falls on another day.
              // Staying on the same route and day can never change the employee.
              if (!Objects.equals(org.getRouteId(), v.getRouteId())
                  || !org.when().sameDayAs(v.when())) {
                String orgEmp =
                    employeeByRoute.get(
                        DayRouteHeader.getComposedId(org.getRouteId(), org.getDate()));
                String newEmp =
                    employeeByRoute.get(
                        DayRouteHeader.getComposedId(v.getRouteId(), v.getDate()));

                // A move between two routes with the same employee, or between two unstaffed
                // routes, leaves the profile untouched.
                if (!Objects.equals(orgEmp, newEmp)) {
                  VisitProfileModifiable visitProfile =
                      profiles.computeIfAbsent(
                          v.getCustomerId(),
                          id -> new VisitProfileModifiable(visitProfileProvider.apply(id)));
                  Collection<VisitProfileDelta> deltas =
                      visitProfileUtil.getDelta(v, orgEmp, newEmp);
                  visitProfile.applyDeltas(deltas);
                }
              }
            });

    // Compute the diff relative to the original set of profiles.
    int diff =
        orgProfiles
            .entrySet()
            .stream()
            .filter(e -> profiles.get(e.getKey()) != null)
            .map(
                e ->
                    profiles.get(e.getKey()).getEmployees().size()
                        - e.getValue().getEmployees().size())
            .reduce(Integer::sum)
            .orElse(0);

    // For example, a customer seen by 3 employees before and 4 after the deltas adds 1, and one
    // going from 3 to 2 subtracts 1. Customers without a modified profile add nothing, and with
    // none changed the result is 0.
    return diff;
  }
}

/*
 * Handles a visit-compaction planning command. For each day route the command names, it loads that
 * route with tentative entries included and compacts its visits against the command's planning
 * job. It adds up the costs reported during compaction and passes one completed suggestion holding
 * every compacted visit to the consumer. All work runs synchronously before the method returns.
 */
package dk.jalrolix.dispatch.planning.handlers;

import dk.jalrolix.dispatch.planning.PlanningUtil;
import dk.jalrolix.dispatch.planning.impl.PlanningJobCalendar;
import dk.jalrolix.dispatch.activity.TransportDayRouteUtil;
import dk.jalrolix.dispatch.admin.ServiceAgreementService;
import dk.jalrolix.dispatch.calendar.RouteCalendar;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.command.Command;
import dk.jalrolix.dispatch.command.CommandService;
import dk.jalrolix.dispatch.command.CommandState;
import dk.jalrolix.dispatch.dayroute.DayRoute;
import dk.jalrolix.dispatch.dayroute.DayRouteHeaderId;
import dk.jalrolix.dispatch.dayroute.DayRouteService;
import dk.jalrolix.dispatch.planning.PlanningOperationService;
import dk.jalrolix.dispatch.planning.PlanningProfile;
import dk.jalrolix.dispatch.planning.PlanningProfileService;
import dk.jalrolix.dispatch.planning.PlanningSuggestion;
import dk.jalrolix.dispatch.planning.command.PlanningDayRouteCommand;
import dk.jalrolix.dispatch.planning.impl.RouteWhenProvider;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.rota.Rota;
import dk.jalrolix.dispatch.route.RouteService;
import dk.jalrolix.dispatch.validation.ValidationService;
import dk.jalrolix.dispatch.validation.servicevisit.ServiceVisitValidator;
import dk.jalrolix.dispatch.version.TentativeFilter;

import java.time.Instant;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.function.Consumer;
import java.util.function.Function;

public class CompactVisitsCommandHandler extends CalendarPlanningCommandHandler {

  /**
   * The same calendar is handed to the superclass constructor; here it is used to load each day
   * route by id.
   */
  private RouteCalendar routeCalendar;

  public CompactVisitsCommandHandler(Rota rota, ServiceAgreementService serviceAgreementService, RouteCalendar routeCalendar, RouteService routeService, DayRouteService dayRouteService, CommandService commandService,
      PlanningProfileService planningProfileService, TransportDayRouteUtil transportUtil, ServiceVisitValidator serviceVisitValidator, PropertyService propertyService, ValidationService validationService, PlanningOperationService planningOperationService, PlanningUtil planningUtil) {
    super(rota, routeCalendar, routeService, dayRouteService, serviceVisitValidator, planningProfileService, planningOperationService, commandService, transportUtil, propertyService, planningUtil, validationService);
    this.routeCalendar = routeCalendar;
  }

  @Override
  protected Future<Void> planVisits(Command command, PlanningProfile profile, Consumer<PlanningSuggestion> consumer) {
    // If no route ids are found, the loop is skipped and an empty suggestion is sent with a total
    // cost of 0.
    Set<DayRouteHeaderId> routeIds = PlanningDayRouteCommand.getDayRouteIdsToPlanFrom(command);
    // Start time of the run, passed on to the planning suggestion.
    Instant started = Instant.now();
    PlanningJobCalendar planningJob = getPlanningJob(command, profile);
    List<DayRoute> dayRoutes = new LinkedList<>();
    List<ServiceVisit> compactedVisits = new LinkedList<>();
    // Filled through the costL::add callback given to doCompactVisits, so it holds every cost
    // value reported across all routes.
    List<Double> costL = new LinkedList<>();
    for (DayRouteHeaderId routeId : routeIds) {
      // TentativeFilter.include loads the route with tentative entries as well as fixed ones.
      DayRoute dr = routeCalendar.getDayRoute(routeId, TentativeFilter.include);
      dayRoutes.add(dr);
      List<ServiceVisit> visits = dr.getVisits();
      compactedVisits.addAll(doCompactVisits(planningJob, dr.getDayRouteHeader(), visits, true, costL::add));
    }
    // The first figure is always 0, and the second is the summed cost with no decimals. For
    // example, costs 12.4 and 7.3 give "0 / 20".
    String s = String.format("%d / %.0f", 0, costL.stream().reduce(Double::sum).orElse(0.0));
    consumer.accept(addProperties(getPlanningSuggestion(planningJob, compactedVisits, started, s), command, CommandState.Completed));
    // The future is returned already complete because all planning has finished by this point.
    return CompletableFuture.completedFuture(null);
  }

}

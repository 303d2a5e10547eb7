/*
 * Shows the calendar visits of one route on one day as an alternative route and reloads them in
 * the background. The constructor subscribes to rota refresh events and starts a first fetch on a
 * single-thread tenant executor. Each relevant rota visit update cancels the pending fetch and
 * submits a new one. fetchAlternativeRoute clears the visits, then reloads them from the route
 * calendar for the route id and date, with tentative visits included. dispose stops the executor
 * and unsubscribes.
 */
package dk.jalrolix.dispatch.gui.dayroute.alternative;

import dk.jalrolix.dispatch.calendar.RouteCalendar;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.gui.dayroute.visit.DisplayedVisitTransportRouteUtil;
import dk.jalrolix.dispatch.location.GeoDistanceService;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.resource.ResourceByDateProvider;
import dk.jalrolix.dispatch.rota.Rota;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.util.TenantExecutors;
import dk.jalrolix.dispatch.validation.Violation;
import dk.jalrolix.dispatch.version.TentativeFilter;
import dk.jalrolix.dispatch.version.VersionRefreshResourceEvent;
import dk.au.perpos.core.events.EventHandler;

import java.time.LocalDate;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.function.BiFunction;

public class RotaRoute extends AbstractAlternativeRoute {

  private final RouteCalendar routeCalendar;
  private final ResourceByDateProvider<Violation> violationProvider;

  /**
   * Kept as a field so dispose can remove the exact handler instance it added.
   */
  private final EventHandler<VersionRefreshResourceEvent<RotaVisit>> rotaVisitHandler =
      (sender, e) -> handleIncommingRotaVisit(e.getUpdated());

  private final Rota rota;
  private final ExecutorService executor;
  /**
   * Starts already completed, so the first cancel in fetchAlternativeRouteAsync does nothing.
   */
  private Future<Void> future = CompletableFuture.completedFuture(null);
  /**
   * Maps each visit's id to a rota id, drops nulls, and reports whether any of them equals the
   * given id.
   */
  private static final BiFunction<String, List<ServiceVisit>, Boolean> visitKnown =
      (id, visits) ->
          visits.stream()
              .map(ServiceVisit::getId)
              .map(ServiceVisit::getRotaId)
              .filter(Objects::nonNull)
              .anyMatch(id::equals);

  public RotaRoute(
      String resourceId,
      LocalDate day,
      RouteCalendar routeCalendar,
      Rota rota,
      GeoDistanceService geoDistanceService,
      PropertyService propertyService,
      ResourceByDateProvider<Violation> violationProvider,
      DisplayedVisitTransportRouteUtil transportRouteUtil) {
    super(resourceId, day, geoDistanceService, propertyService, transportRouteUtil);
    this.routeCalendar = routeCalendar;
    this.violationProvider = violationProvider;
    this.rota = rota;
    this.rota.resourceUpdated().addRefreshHandler(rotaVisitHandler);
    // One thread, so fetches run one at a time in submission order; the thread name carries the
    // route id.
    this.executor =
        TenantExecutors.newSingleThreadExecutor(
            propertyService.getTenantId(), "alternativeCalendar_" + this.routeId);
    // The first load runs on the executor, so construction does not wait for the calendar.
    fetchAlternativeRouteAsync();
  }

  @Override
  public void dispose() {
    // shutdownNow interrupts a running fetch and drops queued ones; after this, further submits
    // are rejected by the executor.
    this.executor.shutdownNow();
    this.rota.resourceUpdated().removeRefreshHandler(this.rotaVisitHandler);
  }

  protected void handleIncommingRotaVisit(RotaVisit updated) {
    // Refetches when the update targets this route or matches a visit already shown, for example
    // one moved off this route.
    if (Objects.equals(updated.getRoute(), this.routeId)
        || visitKnown.apply(updated.getId(), this.getAlternativeVisits())) {
      fetchAlternativeRouteAsync();
    }
  }

  private synchronized void fetchAlternativeRouteAsync() {
    // cancel(true) interrupts a fetch that is still running; the method is synchronized so
    // concurrent events cannot interleave cancel and replace.
    this.future.cancel(true);
    this.future =
        this.executor.submit(
            () -> {
              fetchAlternativeRoute();
              return null;
            });
  }

  @Override
  public ResourceByDateProvider<Violation> getViolationProvider() {
    return this.violationProvider;
  }

  @Override
  public AlternativeRouteType getAlternativeCalendarType() {
    return AlternativeRouteType.Rota;
  }

  @Override
  public void fetchAlternativeRoute() {
    // Runs before the calendar read, so the visits are cleared even if the read throws or is
    // interrupted.
    this.clearVisits();
    // The same date is used as start and end, so only one day is read.
    List<ServiceVisit> list =
        this.routeCalendar.getResourcesBySource(
            Route.class, this.routeId, date, date, TentativeFilter.include);
    this.setAlternativeServiceVisit(list);
  }
}

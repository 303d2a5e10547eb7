/*
 * When a day route header carries a lock-to-calendar command in the requested or initiated state,
 * moves that day's rota-owned route visits into calendar ownership as one batch. It then marks the
 * command done and sets lockedToCalendar on the header. lockDayRouteVisitsToCalendar collects the
 * visit updates, and handleServiceVisit saves them together through serviceVisitService. If
 * anything throws, the command property is cleared as an error marker and lockedToCalendar is not
 * set.
 */
package dk.jalrolix.dispatch.calendar.rules;

import dk.jalrolix.dispatch.admin.ServiceAgreementService;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisitFactory;
import dk.jalrolix.dispatch.calendar.ServiceVisitFamilyUtil;
import dk.jalrolix.dispatch.calendar.ServiceVisitService;
import dk.jalrolix.dispatch.database.ResourcesStorageInterface;
import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.dayroute.DayRouteHeaderCommandUtil;
import dk.jalrolix.dispatch.resource.ResourceEventHandler;
import dk.jalrolix.dispatch.resource.ResourceUpdate;
import dk.jalrolix.dispatch.resource.rule.AbstractResourceEventRule;
import dk.jalrolix.dispatch.resource.rule.DefaultResourceEventRuleHandler;
import dk.jalrolix.dispatch.resource.rule.ResourceEventRuleHandler;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.ResourceUtil;
import dk.jalrolix.dispatch.version.TentativeFilter;
import dk.jalrolix.dispatch.version.VersionModifier;
import dk.jalrolix.dispatch.version.VersionUpdateEvent;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LockedDayRouteEventRule extends AbstractResourceEventRule {
  private final Logger log = Logger.getLogger(getClass().getName());

  /**
   * Used only to re-read a visit directly, to check its current owner.
   */
  private final ResourcesStorageInterface<ServiceVisit> storage;
  private final ServiceVisitService serviceVisitService;

  // rule event handlers
  final private ResourceEventHandler<DayRouteHeader> serviceVisithandler = (e, v) -> handleServiceVisit(v);

  public LockedDayRouteEventRule(ServiceVisitService serviceVisitService,
      ServiceAgreementService serviceAgreementService,
      ResourcesStorageInterface<ServiceVisit> storage) {
    this.storage = storage;
    this.serviceVisitService = serviceVisitService;
  }

  @Override
  public Collection<ResourceEventRuleHandler<? extends AbstractResource>> getResourceHandlers() {
    // The handler listens to DayRouteHeader updates, not service visit updates.
    return List.of(new DefaultResourceEventRuleHandler<DayRouteHeader>(DayRouteHeader.class, serviceVisithandler));
  }

  private void handleServiceVisit(VersionUpdateEvent<DayRouteHeader> e) {

    // Once the command is marked done, later header updates no longer match, so the lock runs once
    // per request.
    if (DayRouteHeaderCommandUtil.getLockToCalendarCommandUtil().isRequested(e.getUpdated()) ||
        DayRouteHeaderCommandUtil.getLockToCalendarCommandUtil().isInitiated(e.getUpdated())
    ) {
      try {
        List<ResourceUpdate<ServiceVisit>> transaction = new LinkedList<>();
        lockDayRouteVisitsToCalendar(e.getUpdated(), transaction);
        // Each update is set to propagate exceptions, so a failing write reaches the catch below
        // instead of the lock being marked done.
        transaction.forEach(t -> t.getVersionModifier().setPropagateException(true));

        serviceVisitService.setResources(transaction);
        Map<String, String> propertyUpdateMap = new TreeMap<>();
        // The done marker and lockedToCalendar are attached to the header as one property update.
        DayRouteHeaderCommandUtil.getLockToCalendarCommandUtil().setDone(propertyUpdateMap);
        propertyUpdateMap.put("lockedToCalendar", Boolean.TRUE.toString());
        e.addPropertyUpdate(propertyUpdateMap);
      } catch (Exception ex) {
        log.log(Level.SEVERE, "Could not lock dayroute, dayrouteid=" + e.getUpdated().getId(), ex);

        // mark as error
        e.addPropertyUpdate(DayRouteHeaderCommandUtil.getLockToCalendarCommandUtil().getCommandId(), null);
      }
    }
  }

  private void lockDayRouteVisitsToCalendar(DayRouteHeader drh, List<ResourceUpdate<ServiceVisit>> transaction) {
    // Fetches visits sourced from the route for exactly the header's date, tentative ones
    // included, and drops the deleted ones.
    List<ServiceVisit> visits = ResourceUtil.pruneDeleted(serviceVisitService.getResourcesBySource(Route.class, drh.getRouteId(), drh.getDate(), drh.getDate(), TentativeFilter.include));
    for (ServiceVisit v : visits) {
      // Child visits are never added to the transaction; only top-level visits are considered.
      if (ServiceVisitFamilyUtil.isChild(v)) {
        continue;
      }

      boolean move = false;
      // Only visits of Rota origin can be moved; any other origin leaves move false.
      if (v.getOrigin() == ServiceVisit.Origin.Rota) {
        switch (v.getCurrentOwner()) {
        case Rota:
          // should not happen...
          ServiceVisit directFetch = storage.getResource(v.getId(), TentativeFilter.include);
          // The route query says the rota owns the visit, but the stored copy is already
          // calendar-owned. The mismatch is logged and the visit is left alone, so the calendar
          // version is not overwritten.
          if (directFetch != null && directFetch.getCurrentOwner() == ServiceVisit.Origin.Calendar) {
            log.log(Level.SEVERE,
                "lockDayRouteVisitsToCalendar fetched RotaVisit by getVisitsByRoute also found in calendar. visitId=" + v.getId() + " dayroute=" + drh.getId()
                + " rotaVersion=" + v.getVersion().getId() + " calendarVersion=" + directFetch.getVersion().getId());
            move = false;
            break;
          }

          move = true;
          break;

        case Calendar:
          // visits that were cancelled and the reset their origin but still have the
          // origin route as planned route
          if (v.isResetToOrigin()) {
            // A calendar-owned visit is rewritten only when it has been reset to its origin.
            move = true;
          }
          break;

        default:
          break;
        }
      }
      if (move) {
        // The version modifier comes from the header's version, which ties each visit write to
        // this lock.
        VersionModifier vm = serviceVisitService.getVersionModifierFactory().getVersionModifier(v, drh.getVersion());
        // The rewritten visit takes Calendar origin and carries no property changes.
        transaction.add(ResourceUpdate.getResourceUpdate(ServiceVisitFactory.createServiceVisit(ServiceVisit.Origin.Calendar, v, Map.of()), vm));
      }
    }
  }

}

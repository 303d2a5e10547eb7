/*
 * Watches service visit updates and, when a visit newly becomes cancelled with a replacement-type
 * cancellation, stores an unplanned copy of it as its replacement. handleServiceVisit filters out
 * events that cannot trigger a copy. createUnplannedReplacementVisit detects the state change.
 * copyVisitToUnplanned builds and saves each copy through routeCalendar. For a parent visit, every
 * child is copied as well, and each child copy points at the new parent. The cancelled visit gets
 * its replacement reference through the event's property update rather than through a direct
 * write.
 */
package dk.jalrolix.dispatch.calendar.rules;

import dk.jalrolix.dispatch.admin.ServiceAgreementFamilyUtil;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisitFactory;
import dk.jalrolix.dispatch.calendar.ServiceVisitFamilyUtil;
import dk.jalrolix.dispatch.calendar.ServiceVisitService;
import dk.jalrolix.dispatch.calendar.VisitLifeCycleState;
import dk.jalrolix.dispatch.cancellation.CancellationService;
import dk.jalrolix.dispatch.cancellation.CancellationUtil;
import dk.jalrolix.dispatch.resource.ResourceEventHandler;
import dk.jalrolix.dispatch.resource.ResourceFamilyUtil;
import dk.jalrolix.dispatch.resource.rule.AbstractResourceEventRule;
import dk.jalrolix.dispatch.resource.rule.DefaultResourceEventRuleHandler;
import dk.jalrolix.dispatch.resource.rule.ResourceEventRuleHandler;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.ExternalResource;
import dk.jalrolix.dispatch.version.ResourceReference;
import dk.jalrolix.dispatch.version.ResourceReferenceUtil;
import dk.jalrolix.dispatch.version.VersionUpdateEvent;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CancelledVisitReplacementRule extends AbstractResourceEventRule {
  /**
   * Set on every copy to hold an encoded reference back to the cancelled visit it replaces.
   */
  private static final String PROPERTY_ID_REPLACES = "replacesVisit";
  /**
   * Written on the cancelled visit with a reference to its copy; if the previous version already
   * has it, no further copy is made.
   */
  private static final String PROPERTY_ID_REPLACEMENT = "replacementVisit";

  final protected Logger log = Logger.getLogger(getClass().getName());

  private ServiceVisitService routeCalendar;
  private CancellationService cancelleationService;
  private ServiceVisitFamilyUtil util;

  // rule event handlers
  final private ResourceEventHandler<ServiceVisit> serviceVisithandler = (e, v) -> handleServiceVisit(v);

  public CancelledVisitReplacementRule(ServiceVisitService routeCalendar, CancellationService cancelleationService) {
    this.routeCalendar = routeCalendar;
    this.cancelleationService = cancelleationService;
    // The family helper needs routeCalendar to look up the children of a parent visit.
    util = new ServiceVisitFamilyUtil(routeCalendar);
  }

  @Override
  public Collection<ResourceEventRuleHandler<? extends AbstractResource>> getResourceHandlers() {
    return List.of(
        new DefaultResourceEventRuleHandler<ServiceVisit>(ServiceVisit.class, serviceVisithandler));
  }

  public void handleServiceVisit(VersionUpdateEvent<ServiceVisit> e) {
    ServiceVisit prev = e.getPreviousVersion();
    ServiceVisit v = e.getUpdated();

    // A visit with no previous version has no state change to compare, so it never produces a
    // replacement.
    if (prev == null) {
      return;
    }

    // Updates that ExternalResource reports as already known by the external side are skipped and
    // logged.
    if (ExternalResource.updateKnownByExternal(prev, v)) {
      log.log(Level.INFO, "Ignores replacement visit, orgId=" + v.getId());
      return;
    }

    // Any exception is logged and swallowed, so the triggering update still goes through; the
    // property update is only attached when copying finished without throwing.
    try {
      Map<String, String> propertyUpdate = new TreeMap<>();
      createUnplannedReplacementVisit(prev, v, propertyUpdate);
      e.addPropertyUpdate(propertyUpdate);
    } catch (Exception ex) {
      log.log(Level.SEVERE, "Could not create replacemet visit", ex);
    }
  }

  private void createUnplannedReplacementVisit(ServiceVisit prev, ServiceVisit v,
      Map<String, String> propertyUpdate) {
    // Only the step into a replacement cancellation triggers a copy. Example: prev is planned and
    // v is cancelled with a replacement reason, with no replacementVisit set, so one copy is made.
    // On the next update prev is already cancelled, so nothing happens.
    boolean wasCancelledWithReplacement = VisitLifeCycleState.isCancelled(prev) && CancellationUtil.isReplacement(cancelleationService, prev);
    boolean isCancelledWithReplacement = VisitLifeCycleState.isCancelled(v) && CancellationUtil.isReplacement(cancelleationService, v);
    boolean alreadyReplaced = prev.getProperty(PROPERTY_ID_REPLACEMENT) != null;

    if (!wasCancelledWithReplacement && isCancelledWithReplacement && !alreadyReplaced) {
      if (ServiceAgreementFamilyUtil.isParent(v)) {
        // The properties are copied into a new map because copyVisitToUnplanned edits the map it
        // is given.
        String parentId = copyVisitToUnplanned(v, new TreeMap<>(v.getProperties()));
        // Only the parent records the replacement reference; the child copies are linked to the
        // new parent through their parent property instead.
        propertyUpdate.put(PROPERTY_ID_REPLACEMENT, ResourceReferenceUtil.encodeResourceReference(new ResourceReference(parentId)));
        util.getChildren(v).forEach(child -> {
          var childProperties = new TreeMap<>(child.getProperties());
          // Each child copy is re-parented to the new parent's id, not to the cancelled parent.
          ServiceVisitFamilyUtil.setParent(childProperties, parentId);
          copyVisitToUnplanned(child, childProperties);
        });
      } else {
        TreeMap<String, String> prop = new TreeMap<String, String>(v.getProperties());
        // In this branch the family type is reset before copying; the parent branch keeps it.
        ResourceFamilyUtil.resetType(prop);
        String replacementId = copyVisitToUnplanned(v, prop);
        propertyUpdate.put(PROPERTY_ID_REPLACEMENT, ResourceReferenceUtil.encodeResourceReference(new ResourceReference(replacementId)));
      }
    }
  }

  /**
   * Strips the external id and version properties, records the source route as originRoute and the
   * source id as replacesVisit, and sets the Unplanned state. It then creates a visit with a
   * random UUID on the "unplanned" route at the same when, stores it, and returns the new id.
   */
  private String copyVisitToUnplanned(ServiceVisit v, Map<String, String> properties) {
    ExternalResource.resetExternalIdAndVersionProperties(properties);
    properties.put("originRoute", v.getRouteId());
    properties.put(PROPERTY_ID_REPLACES, ResourceReferenceUtil.encodeResourceReference(new ResourceReference(v.getId())));

    VisitLifeCycleState.setState(properties, VisitLifeCycleState.Unplanned);

    String id = UUID.randomUUID().toString();
    ServiceVisit updated = ServiceVisitFactory.createServiceVisit(ServiceVisit.Origin.Calendar, id, v, "unplanned", v.when(), properties);
    // The version modifier is derived from the source visit's version.
    routeCalendar.setResource(updated, routeCalendar.getVersionModifierFactory().getVersionModifier(updated, v.getVersion()));

    log.log(Level.INFO, "Creates replacement visit, orgId=" + v.getId() + ", newId=" + id);
    return id;
  }
}

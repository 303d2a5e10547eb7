/*
 * Keeps per-customer visit profiles, grouped by employee, up to date as resources change. It
 * reuses the base rule's handlers and adds two more: one for day route headers, which fires when
 * the assigned employee changes, and one for routes, which covers changes to the default employee.
 * Both handlers ask the employees util for a map from customer id to deltas. They then request a
 * recalculation for each customer whose profile the util says should be calculated. The rule runs
 * when either the base rule or the decision support feature is enabled.
 */
package dk.jalrolix.dispatch.visitprofile;

import dk.jalrolix.dispatch.activity.ActivityLogService;
import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.admin.ServiceAgreementService;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisitService;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.customer.CustomerService;
import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.dayroute.DayRouteService;
import dk.jalrolix.dispatch.feature.FeatureConfigurationMonitor;
import dk.jalrolix.dispatch.features.DecisionSupportFeature;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.resource.ResourceEventHandler;
import dk.jalrolix.dispatch.resource.rule.DefaultResourceEventRuleHandler;
import dk.jalrolix.dispatch.resource.rule.ResourceEventRuleHandler;
import dk.jalrolix.dispatch.rota.Rota;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.route.RouteService;
import dk.jalrolix.dispatch.version.AbstractResource;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

public class VisitProfileEmployeeEventRule extends VisitProfileEventRule {

  /**
   * Read at construction, but consulted on every call to enabled(), so switching the feature takes
   * effect without rebuilding the rule.
   */
  private final FeatureConfigurationMonitor decisionSupportFeature;

  public VisitProfileEmployeeEventRule(
          final PropertyService propertyService,
          final RouteService routeService,
          final CustomerService customerService,
          final DayRouteService dayRouteService,
          final ServiceVisitService routeCalendar,
          final Rota rota,
          final ServiceAgreementService serviceAgreementService,
          final ActivityLogService activityLogService) {
    // The util, encoder and command util are built from the same services given here;
    // getProfileUtil casts profileUtil back to VisitProfileEmployeesUtil, so the util passed here
    // must stay of that type.
    super(
            propertyService,
            routeService,
            customerService,
            dayRouteService,
            routeCalendar,
            rota,
            serviceAgreementService,
            activityLogService,
            new VisitProfileEmployeesUtil(
                    customerService,
                    serviceAgreementService,
                    routeCalendar,
                    dayRouteService,
                    rota,
                    routeService,
                    propertyService),
            new VisitProfileEmployeesEncoder(propertyService),
            new VisitProfileEmployeeCommandUtil());
    this.decisionSupportFeature = DecisionSupportFeature.getFeatureConfigurationMonitor(propertyService);
  }

  @Override
  public boolean enabled() {
    // Either source is enough to turn the rule on.
    return super.enabled() || decisionSupportFeature.isEnabled();
  }

  @Override
  protected String getProfileId(AbstractResource resource) {
    // Profile ids are customer ids, so each supported resource maps to its customer; any other
    // resource type yields null.
    if (resource instanceof ServiceVisit) {
      return ((ServiceVisit) resource).getCustomerId();
    } else if (resource instanceof RotaVisit) {
      return ((RotaVisit) resource).getCustomerId();
    } else if (resource instanceof ServiceAgreement) {
      return ((ServiceAgreement) resource).getCustomerId();
    } else {
      return null;
    }
  }

  @Override
  protected Class<? extends AbstractResource> getSourceType() {
    // Customer matches the profile ids returned by getProfileId.
    return Customer.class;
  }

  private ResourceEventHandler<DayRouteHeader> dayRouteHeaderHandler = (source, event) -> {
    final DayRouteHeader updated = event.getValue().getResource();
    final DayRouteHeader prev = event.getPreviousVersion();
    // With a previous version and the same assigned employee there is nothing to move. A new
    // header (prev null) falls through, and the util then compares against the route's default
    // employee.
    if (prev!=null && Objects.equals(updated.getAssignedEmployeeId(),prev.getAssignedEmployeeId())) {
      return;
    }

    // Empty when the util finds no change, in which case nothing is recalculated.
    final Map<String, Collection<VisitProfileDelta>> deltas = this.getDelta(prev, updated);
    deltas.forEach((customerId, delta) -> {
      // Only customers the util marks for calculation, which are external customers, get a
      // recalculation request.
      if (this.getProfileUtil().calculateProfile(customerId)) {
        // The delta id is derived from the updated header, so each request is tied to the change
        // that caused it.
        this.requestProfileRecalculation(customerId, VisitProfileDelta.getDeltaId(updated), delta);
      }
    });
  };
  /**
   * No early return here; the util's changesProfile check decides whether a route update matters.
   */
  private ResourceEventHandler<Route> routeHandler = (source, event) -> {
    final Route updated = event.getValue().getResource();
    final Route prev = event.getPreviousVersion();
    final Map<String, Collection<VisitProfileDelta>> deltas = this.getDelta(prev, updated);
    deltas.forEach((customerId, delta) -> {
      if (this.getProfileUtil().calculateProfile(customerId)) {
        this.requestProfileRecalculation(customerId, VisitProfileDelta.getDeltaId(updated), delta);
      }
    });
  };

  @Override
  public Collection<ResourceEventRuleHandler<? extends AbstractResource>> getResourceHandlers() {
    // Base handlers come first, followed by the two employee-specific handlers.
    return Stream.concat(
            super.getResourceHandlers().stream(),
            Stream.of(
                    new DefaultResourceEventRuleHandler<>(DayRouteHeader.class, dayRouteHeaderHandler),
                    new DefaultResourceEventRuleHandler<>(Route.class, routeHandler))
    ).toList();
  }

  @Override
  protected VisitProfileEmployeesUtil getProfileUtil() {
    return (VisitProfileEmployeesUtil) profileUtil;
  }

  /**
   * Overloads that delegate to the util, so subclasses can override how deltas are computed.
   */
  protected Map<String, Collection<VisitProfileDelta>> getDelta(final DayRouteHeader prev, final DayRouteHeader updated) {
    return this.getProfileUtil().getDelta(prev, updated);
  }

  protected Map<String, Collection<VisitProfileDelta>> getDelta(final Route prev, final Route updated) {
    return this.getProfileUtil().getDelta(prev, updated);
  }


}

/*
 * Moves calendar-owned service visits between members of a route family so that each visit sits on
 * a route whose route-when covers it. It runs only while the service center feature is enabled. A
 * day route header update on a family route, with a changed route-when, checks that header's
 * single date. A route update with a changed route-when checks each future date that has visits,
 * except dates whose header overwrites the property. For each date, visits the header no longer
 * contains go to the first active family member that does contain them, and all moves are written
 * in one batch.
 */
package dk.jalrolix.dispatch.calendar.rules;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisitFactory;
import dk.jalrolix.dispatch.calendar.ServiceVisitService;
import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.dayroute.DayRouteService;
import dk.jalrolix.dispatch.dayroute.DayRouteUtil;
import dk.jalrolix.dispatch.dayroute.RouteDayRouteWhenProvider;
import dk.jalrolix.dispatch.feature.FeatureConfigurationMonitor;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.resource.ResourceByDate;
import dk.jalrolix.dispatch.resource.ResourceEventHandler;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.resource.ResourceUpdate;
import dk.jalrolix.dispatch.resource.rule.AbstractResourceEventRule;
import dk.jalrolix.dispatch.resource.rule.DefaultResourceEventRuleHandler;
import dk.jalrolix.dispatch.resource.rule.ResourceEventRuleHandler;
import dk.jalrolix.dispatch.rota.Rota;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.route.RouteFamilyUtil;
import dk.jalrolix.dispatch.route.RouteUtil;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.ActiveResource;
import dk.jalrolix.dispatch.version.VersionModifier;
import dk.jalrolix.dispatch.version.VersionUpdateEvent;

import java.time.LocalDate;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public class RouteFamilyRule extends AbstractResourceEventRule {

    /**
     * Both handlers drop the event source and pass only the event on to the matching private
     * method.
     */
    private final ResourceEventHandler<DayRouteHeader> dayRouteHeaderHandler = (source, event)->handleDayRouteHeader(event);
            
    private final ResourceEventHandler<Route> routeHandler = (source, event)->handleRoute(event);

    private ServiceVisitService serviceVisitService;
    private ResourceProvider<Route> routeProvider;
    private DayRouteService dayRouteHeaderService;
    private RouteDayRouteWhenProvider routeWhenProvider;
    private RouteFamilyUtil routeFamilyUtil;
    private FeatureConfigurationMonitor feature;

    public RouteFamilyRule(PropertyService propersyService, ResourceProvider<Route> routeProvider, DayRouteService dayRouteHeaderService, ServiceVisitService serviceVisitService, Rota rota) {
        this.routeProvider = routeProvider;
        this.dayRouteHeaderService = dayRouteHeaderService;
        this.routeWhenProvider = new RouteDayRouteWhenProvider();
        // Built over the same route provider, so family lookups see the same routes as
        // single-route lookups.
        this.routeFamilyUtil= new RouteFamilyUtil(routeProvider);
        // This monitor alone decides enabled().
        this.feature = RouteUtil.getServiceCenterFeatureMonitor(propersyService);
        this.serviceVisitService = serviceVisitService;
    }

    @Override
    public boolean enabled() {
        return feature.isEnabled();
    }

    @Override
    public Collection<ResourceEventRuleHandler<?extends AbstractResource>> getResourceHandlers() {
        // Registers one handler per resource type, so both route updates and day route header
        // updates reach this rule.
        return List.of(new DefaultResourceEventRuleHandler<>(Route.class, routeHandler),
                new DefaultResourceEventRuleHandler<>(DayRouteHeader.class, dayRouteHeaderHandler));
    }
    
    /**
     * Fetches the candidate route's header for the visit's own date and asks the when-provider
     * whether that header covers the visit.
     */
    private boolean contains(Route r, ServiceVisit v) {
        DayRouteHeader drh = dayRouteHeaderService.getDayRouteHeader(r.getId(), v.getDate());
        return routeWhenProvider.contains(drh, v);
    }

    private void handleDayRouteHeader(VersionUpdateEvent<DayRouteHeader> e) {
        
        DayRouteHeader drh = e.getUpdated();
        Route r = routeProvider.getResource(drh.getRouteId());
        // Acts only for family routes, and only when route-when differs between the previous and
        // updated header.
        if (RouteFamilyUtil.isFamily(r) && DayRouteUtil.changeOfRouteWhen(e.getPreviousVersion(), drh)) {
            handleDayRouteHeader(drh);
        }        
    }
    
    private void handleDayRouteHeader(DayRouteHeader drh) {
        // Equal from and to dates limit the query to this header's day, and only calendar-owned
        // visits that the header no longer contains become move candidates.
        List<ServiceVisit> move = serviceVisitService.getResourcesBySource(
                Route.class,
                drh.getRouteId(), 
                drh.getDate(), 
                drh.getDate()
            ).stream()
                .filter(v->v.getCurrentOwner() == ServiceVisit.Origin.Calendar)
                .filter(v->!routeWhenProvider.contains(drh, v))
                .toList();
        
        if (!move.isEmpty()) {
            Route current = routeProvider.getResource(drh.getRouteId());
            // Each visit maps to the first active family member, in streamAllFamilyMembers order,
            // whose header for that date contains it. Visits with no such member map to null, are
            // filtered out and stay where they are.
            List<ResourceUpdate<ServiceVisit>> updates = move.stream()
                    .map(v->routeFamilyUtil.streamAllFamilyMembers(current)
                        .filter(ActiveResource::isActive)
                        .filter(r->contains(r, v))
                        .findFirst()
                        .map(to->{
                            // The new visit keeps the original when and points at the target
                            // route's id.
                            ServiceVisit movedToRoute = ServiceVisitFactory.createServiceVisit(v, to.getId(), v.when());
                            // The version modifier is built from the original visit and the
                            // triggering header's version, so the move is tied to that header
                            // version.
                            VersionModifier vm = serviceVisitService.getVersionModifierFactory().getVersionModifier(v, drh.getVersion());

                            return ResourceUpdate.getResourceUpdate(movedToRoute, vm);
                        })
                        .orElse(null)
                    )
                    .filter(Objects::nonNull)
                    .toList();
            
            // All moves go in one setResources call, which is skipped when no visit found a
            // target.
            if (!updates.isEmpty()) {
                serviceVisitService.setResources(updates);
            }
        }
    }
    
    private void handleRoute(VersionUpdateEvent<Route> e) {
        
        Route r = e.getUpdated();
        // Uses the same gate as the header path: a family route whose route-when changed.
        if (RouteFamilyUtil.isFamily(r) && RouteUtil.changeOfRouteWhen(e.getPreviousVersion(), r)) {
            // Collects header dates from today on where the header overwrites the property,
            // because on those dates the header's own route-when applies, not the route's.
            Set<LocalDate> ignoreDates = dayRouteHeaderService.getResourcesBySource(Route.class, r.getId(), LocalDate.now(), null).stream()
                    .filter(drh->routeWhenProvider.overwritesProperty(drh)) //if dayroute overwrites property then we ignore date
                    .map(ResourceByDate::getDate)
                    .collect(Collectors.toSet());
            
            // As a set, several visits on one day give a single date, so that day is checked once.
            Set<LocalDate> checkDates = serviceVisitService.getResourcesBySource(Route.class, r.getId(), LocalDate.now(), null).stream()
                    .filter(v->!ignoreDates.contains(v.getDate()))
                    .map(ResourceByDate::getDate)
                    .collect(Collectors.toSet());
            
            // Fetches each date's current header and runs the same move logic used for header
            // updates.
            checkDates.forEach(d->handleDayRouteHeader(dayRouteHeaderService.getDayRouteHeader(r.getId(), d)));
        }        
    }
    
}

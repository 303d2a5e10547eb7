/*
 * Builds the attribute set for service visits. The constructor hands the controller, group and
 * property services, the type name "ServiceVisit" and the translater to the base factory, then
 * registers each visit attribute in the order listed. Most attributes are flagged VIEW_ONLY, one
 * property attribute is EDITOR_ONLY, and the rest use the one-argument overload with no explicit
 * type. Attributes that need to look up visits receive the by-date visit provider. The
 * route-dependent attributes are registered only when a route provider is supplied.
 */
package dk.jalrolix.dispatch.calendar.attributes;

import dk.jalrolix.dispatch.admin.DayTimeIntervalUtil;
import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.cancellation.Cancellation;
import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.resource.AttributeTranslater;
import dk.jalrolix.dispatch.resource.PropertyAttribute;
import dk.jalrolix.dispatch.resource.ResourceAttributeFactory;
import dk.jalrolix.dispatch.resource.ResourceAttributeFactoryController;
import dk.jalrolix.dispatch.resource.ResourceAttributeType;
import dk.jalrolix.dispatch.resource.ResourceByDateProvider;
import dk.jalrolix.dispatch.resource.ResourceGroup;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.time.attributes.TimeRelationConstraintAttribute;
import dk.jalrolix.dispatch.time.relation.TimeRelationUtil;

public class ServiceVisitAttributeFactory extends ResourceAttributeFactory<ServiceVisit> {

    public ServiceVisitAttributeFactory(
            ResourceAttributeFactoryController controller,
            ResourceProvider<ServiceAgreement> serviceAgreementProvider,
            ResourceProvider<Employee> employeeService,
            ResourceProvider<ResourceGroup> groupService,
            PropertyService propertyService,
            ResourceProvider<DayRouteHeader> dayRouteService,
            ResourceProvider<Route> routeService,
            ResourceByDateProvider<ServiceVisit> resourceProvider,
            ResourceProvider<Cancellation> cancellationService,
            AttributeTranslater translater,
            DayTimeIntervalUtil dayTimeIntervalUtil) {
        // The base factory is keyed by this resource type name. The base constructor has to finish
        // before any attribute can be registered against it.
        super(controller, groupService, propertyService, "ServiceVisit", translater);
        addDefaultAttribute(new VisitCustomerAddress(), ResourceAttributeType.VIEW_ONLY);
        addDefaultAttribute(new VisitCustomerName(), ResourceAttributeType.VIEW_ONLY);
        addDefaultAttribute(new VisitDate(), ResourceAttributeType.VIEW_ONLY);
        addDefaultAttribute(new VisitOriginalDate(), ResourceAttributeType.VIEW_ONLY);
        // VisitHour, VisitActualHour, VisitRequestedHour, VisitAllottedTime, VisitModeAttribute
        // and the time relation constraint are the attributes added without an explicit type.
        addDefaultAttribute(new VisitHour());
        addDefaultAttribute(new VisitActualHour(resourceProvider));
        addDefaultAttribute(new VisitActualStartTime(resourceProvider), ResourceAttributeType.VIEW_ONLY);
        addDefaultAttribute(new VisitActualEndTime(resourceProvider), ResourceAttributeType.VIEW_ONLY);
        addDefaultAttribute(new VisitActualDuration(resourceProvider), ResourceAttributeType.VIEW_ONLY);
        addDefaultAttribute(new VisitRequestedHour());
        addDefaultAttribute(new VisitRequestedStartTime(), ResourceAttributeType.VIEW_ONLY);
        addDefaultAttribute(new VisitAllottedTime());
        addDefaultAttribute(new VisitPlannedDuration(), ResourceAttributeType.VIEW_ONLY);
        addDefaultAttribute(new VisitPlannedStartTime(), ResourceAttributeType.VIEW_ONLY);
        addDefaultAttribute(new VisitPlannedEndTime(), ResourceAttributeType.VIEW_ONLY);
        // Unlike the visit-specific attributes around it, this uses the generic PropertyAttribute
        // over the stored "adhocDesc" property and limits it to editors.
        addDefaultAttribute(new PropertyAttribute("adhocDesc", false), ResourceAttributeType.EDITOR_ONLY);
        // Receives the by-date provider like the other visit-reading attributes, together with a
        // fixed numeric argument.
        addDefaultAttribute(new VisitServiceDescription(50, resourceProvider), ResourceAttributeType.VIEW_ONLY);
        addDefaultAttribute(new VisitState(propertyService, resourceProvider), ResourceAttributeType.VIEW_ONLY);
        addDefaultAttribute(new VisitCancelledReason(cancellationService), ResourceAttributeType.VIEW_ONLY);
        addDefaultAttribute(new ServiceVisitMoved(), ResourceAttributeType.VIEW_ONLY);
        addDefaultAttribute(new VisitCompositeAdHocDescription(propertyService, resourceProvider), ResourceAttributeType.VIEW_ONLY);
        addDefaultAttribute(new VisitModeAttribute(resourceProvider));
        // This is the only attribute that also needs the service agreement provider. The
        // TimeRelationUtil it receives is an anonymous subclass that adds no members.
        addDefaultAttribute(new TimeRelationConstraintAttribute(resourceProvider, new TimeRelationUtil<ServiceVisit>() {
        }, serviceAgreementProvider));

        // With no route provider, the assigned employee, route name and origin route name
        // attributes are left out. In that case employeeService and dayRouteService are not passed
        // to anything.
        if(routeService != null){
            addDefaultAttribute(new VisitAssignedEmployee(employeeService, dayRouteService, routeService), ResourceAttributeType.VIEW_ONLY);
            addDefaultAttribute(new VisitRouteName(routeService), ResourceAttributeType.VIEW_ONLY);
            addDefaultAttribute(new VisitOriginRouteName(routeService), ResourceAttributeType.VIEW_ONLY);
        }
    }

    /**
     * Reports true to the base factory for every instance, whatever providers were supplied.
     */
    @Override
    protected boolean hasExternalRessource() {
        return true;
    }
}

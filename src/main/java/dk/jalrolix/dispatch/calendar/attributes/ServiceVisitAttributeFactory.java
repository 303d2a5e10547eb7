/*
 * Builds the attribute catalogue for service visits by registering one attribute object after
 * another with the inherited factory, all inside the constructor. The superclass receives the
 * controller, group service, property service, translater and the resource name. Each injected
 * provider goes only to the attributes that need it: the visit provider feeds several attributes,
 * cancellations feed the cancelled reason, and agreements feed the time-relation attribute.
 * Employee, day-route and route providers reach only the route-dependent group, which is
 * registered conditionally. The class also reports itself as backed by an external resource.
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

/**
 * Registers every attribute a service visit can show, under the resource name "ServiceVisit".
 * Attributes added without a type (hour, actual hour, requested hour, allotted time, visit mode,
 * time relation) take whatever default addDefaultAttribute applies.
 */
public class ServiceVisitAttributeFactory extends ResourceAttributeFactory<ServiceVisit> {

	/**
	 * All registration happens here, so a factory is complete as soon as it is constructed;
	 * nothing is added later in the shown code.
	 */
	public ServiceVisitAttributeFactory(ResourceAttributeFactoryController controller,
										ResourceProvider<ServiceAgreement> serviceAgreementProvider,
										ResourceProvider<Employee> employeeService,
										ResourceProvider<ResourceGroup> groupService,
										PropertyService propertyService,
										ResourceProvider<DayRouteHeader> dayRouteService,
										ResourceProvider<Route> routeService,
										ResourceByDateProvider<ServiceVisit> resourceProvider,
										ResourceProvider<Cancellation> cancellationService,
										AttributeTranslater translater, DayTimeIntervalUtil dayTimeIntervalUtil) {
		// Java requires the super call first, so the base factory is fully set up before any
		// addDefaultAttribute call below.
		super(controller, groupService, propertyService, "ServiceVisit", translater);
		// Customer and date attributes carry no editor type and are fixed to view-only.
		this.addDefaultAttribute(new VisitCustomerAddress(), ResourceAttributeType.VIEW_ONLY);
		this.addDefaultAttribute(new VisitCustomerName(), ResourceAttributeType.VIEW_ONLY);
		this.addDefaultAttribute(new VisitDate(), ResourceAttributeType.VIEW_ONLY);
		this.addDefaultAttribute(new VisitOriginalDate(), ResourceAttributeType.VIEW_ONLY);
		// Within the actual, requested and planned groups, only the hour or allotted-time
		// attribute is left at the default type, while start, end and duration are pinned to
		// view-only.
		this.addDefaultAttribute(new VisitHour());
		this.addDefaultAttribute(new VisitActualHour());
		this.addDefaultAttribute(new VisitActualStartTime(), ResourceAttributeType.VIEW_ONLY);
		this.addDefaultAttribute(new VisitActualEndTime(), ResourceAttributeType.VIEW_ONLY);
		this.addDefaultAttribute(new VisitActualDuration(), ResourceAttributeType.VIEW_ONLY);
		this.addDefaultAttribute(new VisitRequestedHour());
		this.addDefaultAttribute(new VisitRequestedStartTime(), ResourceAttributeType.VIEW_ONLY);
		this.addDefaultAttribute(new VisitAllottedTime());
		this.addDefaultAttribute(new VisitPlannedDuration(), ResourceAttributeType.VIEW_ONLY);
		this.addDefaultAttribute(new VisitPlannedStartTime(), ResourceAttributeType.VIEW_ONLY);
		this.addDefaultAttribute(new VisitPlannedEndTime(), ResourceAttributeType.VIEW_ONLY);
		// Plain editable property behind the ad hoc text; the view shows the composite description
		// registered below instead.
		this.addDefaultAttribute(new PropertyAttribute("adhocDesc", false), ResourceAttributeType.EDITOR_ONLY);
		// This instance shares resourceProvider with the state, composite ad hoc description,
		// visit mode and time-relation attributes below.
		this.addDefaultAttribute(new VisitServiceDescription(50, resourceProvider), ResourceAttributeType.VIEW_ONLY);
		// VisitState and VisitCompositeAdHocDescription are the two attributes given both
		// propertyService and resourceProvider.
		this.addDefaultAttribute(new VisitState(propertyService, resourceProvider), ResourceAttributeType.VIEW_ONLY);
		this.addDefaultAttribute(new VisitCancelledReason(cancellationService), ResourceAttributeType.VIEW_ONLY);
		this.addDefaultAttribute(new ServiceVisitMoved(), ResourceAttributeType.VIEW_ONLY);
		this.addDefaultAttribute(new VisitCompositeAdHocDescription(propertyService, resourceProvider), ResourceAttributeType.VIEW_ONLY);//adhoc
		this.addDefaultAttribute(new VisitModeAttribute(resourceProvider));
		// The empty braces create an anonymous subclass, so ServiceVisit stays recorded as its
		// generic superclass type argument; serviceAgreementProvider is used only by this
		// attribute.
		this.addDefaultAttribute(new TimeRelationConstraintAttribute<>(resourceProvider, new TimeRelationUtil<ServiceVisit>() {
		}, serviceAgreementProvider));
		// The three route attributes call routeService without a null check, so they are only
		// registered when it is supplied. employeeService and dayRouteService are not checked
		// here.
		if (routeService != null) {
			// Only this attribute combines three providers, resolving the employee through
			// employeeService, dayRouteService and routeService together.
			this.addDefaultAttribute(new VisitAssignedEmployee(employeeService, dayRouteService, routeService), ResourceAttributeType.VIEW_ONLY);
			this.addDefaultAttribute(new VisitRouteName(routeService), ResourceAttributeType.VIEW_ONLY);
			this.addDefaultAttribute(new VisitOriginRouteName(routeService), ResourceAttributeType.VIEW_ONLY);
		}
	}
	
	@Override
	protected boolean hasExternalRessource() {
		// The result is constant, so it holds even when routeService was null and the route
		// attributes were skipped.
		return true;
	}
	
}

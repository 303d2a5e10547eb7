/*
 * Builds the attribute set for violations under the resource name "Violation". The controller,
 * group service, property service and translater go to the base factory. The constructor then
 * registers type, subtype, from, to, state and modified as default attributes. The description
 * attribute is registered only when an agreement provider is given, and it alone receives the
 * agreement, calendar, route and rota providers and the day-time interval util.
 */
package dk.jalrolix.dispatch.validation.attributes;

import dk.jalrolix.dispatch.admin.DayTimeIntervalUtil;
import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.resource.AttributeTranslater;
import dk.jalrolix.dispatch.resource.ResourceAttributeFactory;
import dk.jalrolix.dispatch.resource.ResourceAttributeFactoryController;
import dk.jalrolix.dispatch.resource.ResourceGroup;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.validation.Violation;

/**
 * The violation attribute factory registers the default attributes of violations.
 * The description attribute is only added when an admin service is given.
 */
public class ViolationAttributeFactory extends ResourceAttributeFactory<Violation> {
		
	public ViolationAttributeFactory(ResourceAttributeFactoryController controller, ResourceProvider<Violation> resourceProvider,
			ResourceProvider<ServiceAgreement> adminService,
			ResourceProvider<ServiceVisit> routeCalendar, 
			ResourceProvider<Route> routeService,
			ResourceProvider<RotaVisit> rota,
			ResourceProvider<ResourceGroup> groupService,
			PropertyService propertyService, AttributeTranslater translater,
			DayTimeIntervalUtil dayTimeIntervalUtil) {
		super(controller, groupService, propertyService, "Violation", translater);
		
		addDefaultAttribute(new ViolationType());
		addDefaultAttribute(new ViolationSubType());
		addDefaultAttribute(new ViolationFrom());
		addDefaultAttribute(new ViolationTo());
		addDefaultAttribute(new ViolationState());
		addDefaultAttribute(new ViolationModified());
		
		// Without an agreement provider no description can be resolved, so the attribute is left
		// out entirely. The calendar, route and rota providers passed along are used only inside
		// the description.
		if (adminService != null)
			addDefaultAttribute(new ViolationDescription(adminService, routeCalendar, routeService, rota, dayTimeIntervalUtil));		
	}	

}

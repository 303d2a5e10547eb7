/*
 * Builds the attribute set shown for rota visits: view-only display attributes, a time-relation
 * constraint and a visit-mode attribute, plus a route name attribute when a route service is
 * supplied. The constructor also fetches the ServiceAgreement factory from the shared controller
 * and adds rota-themed attributes to it. This works only if that factory is already registered
 * with the controller whenever both the route service and the rota provider are non-null.
 */
package dk.jalrolix.dispatch.rota.attributes;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.admin.attributes.ServiceAgreementAttributeFactory;
import dk.jalrolix.dispatch.calendar.attributes.ServiceAgreementFirstDate;
import dk.jalrolix.dispatch.calendar.attributes.ServiceAgreementNextDate;
import dk.jalrolix.dispatch.calendar.attributes.ServiceAgreementRotaAssignment;
import dk.jalrolix.dispatch.calendar.attributes.ServiceAgreementRotaAssignmentDays;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.resource.AttributeTranslater;
import dk.jalrolix.dispatch.resource.ResourceAttributeFactory;
import dk.jalrolix.dispatch.resource.ResourceAttributeFactoryController;
import dk.jalrolix.dispatch.resource.ResourceAttributeGroup;
import dk.jalrolix.dispatch.resource.ResourceAttributeType;
import dk.jalrolix.dispatch.resource.ResourceBySourceProvider;
import dk.jalrolix.dispatch.resource.ResourceGroup;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.time.attributes.TimeRelationConstraintAttribute;
import dk.jalrolix.dispatch.time.relation.TimeRelationUtil;

public class RotaVisitAttributeFactory extends ResourceAttributeFactory<RotaVisit>{

	/**
	 * A shared theme group that collects the rota attributes added to the service agreement
	 * factory, so they appear together and can be ordered against other themes.
	 */
	public static final ResourceAttributeGroup rotaTheme = new ResourceAttributeGroup(ResourceAttributeGroup.Type.Theme, "rota");

	public RotaVisitAttributeFactory(ResourceAttributeFactoryController controller,
			ResourceBySourceProvider<ServiceAgreement> serviceAgreementService,
			ResourceBySourceProvider<RotaVisit> rota, 
			ResourceProvider<ResourceGroup> groupService, PropertyService propertyService, 
			ResourceProvider<Route> routeService, AttributeTranslater translater)
	{
		// The base factory receives the group, property and translation services; only the rota,
		// agreement and route providers are handed on to individual attributes.
		super(controller, groupService, propertyService, "RotaVisit", translater);

		addDefaultAttribute(new VisitCustomerAddress(), ResourceAttributeType.VIEW_ONLY);
		addDefaultAttribute(new VisitCustomerName(), ResourceAttributeType.VIEW_ONLY);
		addDefaultAttribute(new VisitAllottedTime(), ResourceAttributeType.VIEW_ONLY);
		
		addDefaultAttribute(new VisitPlannedDuration("plannedduration"), ResourceAttributeType.VIEW_ONLY);
		addDefaultAttribute(new VisitPlannedStartTime("plannedstarttime"), ResourceAttributeType.VIEW_ONLY);		
		addDefaultAttribute(new VisitPlannedEndTime("plannedendtime"), ResourceAttributeType.VIEW_ONLY);

		addDefaultAttribute(new VisitServiceDescription("description", 50), ResourceAttributeType.VIEW_ONLY);
		// Unlike the view-only entries, this and the visit-mode attribute are added without an
		// explicit attribute type, so the base class's default type applies to them.
		addDefaultAttribute(new TimeRelationConstraintAttribute<>(rota, new TimeRelationUtil<RotaVisit>() {}, serviceAgreementService));
		addDefaultAttribute(new VisitModeAttribute(rota));
		
		addDefaultAttribute(new RotaVisitFrequency(), ResourceAttributeType.VIEW_ONLY);
		addDefaultAttribute(new RotaVisitDeviations(), ResourceAttributeType.VIEW_ONLY);
		// The route service is optional; when it is null, visits simply lack a route name
		// attribute.
		if(routeService != null)
			addDefaultAttribute(new VisitRouteName("routename", routeService));

		ResourceAttributeFactory<ServiceAgreement> saf = controller.getFactory(ServiceAgreement.class);
		// Both providers are required because the assignment attribute below needs the rota and
		// the routes together; if either is missing, the agreement factory is left untouched.
		if(routeService != null && rota != null)
		{	
			// Places the rota theme in order relative to the planning theme before its attributes
			// are added.
			saf.setGroupOrder(rotaTheme, ServiceAgreementAttributeFactory.planningTheme);
			
			saf.addDefaultAttribute(new ServiceAgreementRotaAssignment(rota, routeService, serviceAgreementService), rotaTheme, ResourceAttributeType.VIEW_ONLY);
			saf.addDefaultAttribute(new ServiceAgreementRotaAssignmentDays(rota, serviceAgreementService), rotaTheme, ResourceAttributeType.VIEW_ONLY);
			saf.addDefaultAttribute(new ServiceAgreementFirstDate(rota, serviceAgreementService), rotaTheme, ResourceAttributeType.VIEW_ONLY);
			saf.addDefaultAttribute(new ServiceAgreementNextDate(rota, serviceAgreementService), rotaTheme, ResourceAttributeType.VIEW_ONLY);
		}
	}

	/**
	 * Overrides the base hook so this factory always reports an external resource.
	 */
	@Override
	protected boolean hasExternalRessource()
	{
		return true;
	}

	
}

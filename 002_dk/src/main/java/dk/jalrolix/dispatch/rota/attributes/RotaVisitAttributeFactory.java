/*
 * Builds the attribute set for rota visits, then adds rota-derived attributes to the service
 * agreement factory held by the same controller. All the work is in the constructor. It calls
 * super first, then adds the visit attributes, then looks up and extends the service agreement
 * factory. Attributes that use routes are added only when a route service is given. The service
 * agreement extension also needs a rota provider. The service agreement factory is looked up from
 * the controller even when nothing will be added to it.
 */
package dk.jalrolix.dispatch.rota.attributes;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.admin.ServiceAgreementTimeRelationUtil;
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

/**
 * Attribute factory for RotaVisit resources, registered under the name "RotaVisit". It also adds
 * rota attributes to the service agreement factory, which is a side effect outside this class.
 */
public class RotaVisitAttributeFactory extends ResourceAttributeFactory<RotaVisit> {
    /**
     * Group that holds the rota attributes added to the service agreement factory. It is public
     * and static so that other code uses the same group instance when it refers to the rota theme.
     */
    public static final ResourceAttributeGroup rotaTheme = new ResourceAttributeGroup(ResourceAttributeGroup.Type.Theme, "rota");

    public RotaVisitAttributeFactory(ResourceAttributeFactoryController controller, ResourceBySourceProvider<ServiceAgreement> serviceAgreementService,
                                     ResourceBySourceProvider<RotaVisit> rota,
                                     ResourceProvider<ResourceGroup> groupService,
                                     PropertyService propertyService,
                                     ResourceProvider<Route> routeService,
                                     AttributeTranslater translater) {
        super(controller, groupService, propertyService, "RotaVisit", translater);
        // Each visit attribute added with VIEW_ONLY is shown to the user but cannot be edited.
        addDefaultAttribute(new VisitCustomerAddress(), ResourceAttributeType.VIEW_ONLY);
        addDefaultAttribute(new VisitCustomerName(), ResourceAttributeType.VIEW_ONLY);
        addDefaultAttribute(new VisitAllottedTime(), ResourceAttributeType.VIEW_ONLY);
        addDefaultAttribute(new VisitPlannedDuration("plannedduration"), ResourceAttributeType.VIEW_ONLY);
        addDefaultAttribute(new VisitPlannedStartTime("plannedstarttime"), ResourceAttributeType.VIEW_ONLY);
        addDefaultAttribute(new VisitPlannedEndTime("plannedendtime"), ResourceAttributeType.VIEW_ONLY);
        // The service description is cut at 50 characters. See VisitServiceDescription for how
        // text of that length or longer is shortened.
        addDefaultAttribute(new VisitServiceDescription("description", 50), ResourceAttributeType.VIEW_ONLY);
        // This attribute and the visit mode attribute are added without a ResourceAttributeType,
        // so they get whatever type that overload of addDefaultAttribute gives.
        addDefaultAttribute(new TimeRelationConstraintAttribute(serviceAgreementService, new ServiceAgreementTimeRelationUtil()));

        addDefaultAttribute(new VisitModeAttribute(rota));

        addDefaultAttribute(new RotaVisitFrequency(), ResourceAttributeType.VIEW_ONLY);
        addDefaultAttribute(new RotaVisitDeviations(), ResourceAttributeType.VIEW_ONLY);
        // VisitRouteName calls its route service on every lookup, so it is added only when a route
        // service exists.
        if (routeService != null) {
            addDefaultAttribute(new VisitRouteName("routename", routeService));
        }

        // Adds rota related attributes to the service agreement factory
        ResourceAttributeFactory<ServiceAgreement> saf = controller.getFactory(ServiceAgreement.class);
        // Each of the four rota attributes below reads from both the rota provider and the route
        // service, so both must be present.
        if (routeService != null && rota != null) {
            // Sets an order between the rota group and the planning group of the service agreement
            // factory.
            saf.setGroupOrder(rotaTheme, ServiceAgreementAttributeFactory.planningTheme);
            saf.addDefaultAttribute(new ServiceAgreementRotaAssignment(rota, routeService, serviceAgreementService),
                    rotaTheme, ResourceAttributeType.VIEW_ONLY);
            saf.addDefaultAttribute(new ServiceAgreementRotaAssignmentDays(rota, serviceAgreementService),
                    rotaTheme, ResourceAttributeType.VIEW_ONLY);
            saf.addDefaultAttribute(new ServiceAgreementFirstDate(rota, serviceAgreementService),
                    rotaTheme, ResourceAttributeType.VIEW_ONLY);
            saf.addDefaultAttribute(new ServiceAgreementNextDate(rota, serviceAgreementService),
                    rotaTheme, ResourceAttributeType.VIEW_ONLY);
        }
    }

    /**
     * Returns true for every instance of this factory, whatever the constructor received.
     */
    @Override
    protected boolean hasExternalRessource() {
        return true;
    }
}
